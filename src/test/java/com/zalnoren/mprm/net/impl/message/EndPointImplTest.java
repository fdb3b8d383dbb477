/*
 * Two end points started with the context of a real Felix framework, the stand-ins of stubs/
 * registered, talking over loopback TCP.
 */
package com.zalnoren.mprm.net.impl.message;

import static org.junit.Assert.*;

import com.zalnoren.mprm.net.message.*;
import com.zalnoren.mprm.net.transport.Buffer;
import com.zalnoren.stubs.StubsActivator;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * Each test gets a fresh framework and two end points sharing one context; the server binds a port
 * chosen just before.
 */
public class EndPointImplTest {

  /**
   * Messages and closes land in one queue as strings, so a test can check the order of events.
   */
  static class Recorder implements MessageHandler, CloseListener {
    LinkedBlockingQueue events = new LinkedBlockingQueue();

    public void handleMessage(Connection connection, String messageType,
        DataInputStream input) throws IOException {
      events.add(messageType + ":" + input.readUTF());
    }

    public void connectionClosed(Connection connection, int reason) {
      events.add("closed:" + reason);
    }

    Object next() throws InterruptedException {
      // Returns null after 5 seconds, so a missing event fails the assertEquals instead of hanging
      // the test.
      return events.poll(5, TimeUnit.SECONDS);
    }
  }

  private Felix framework;
  private BundleContext bc;
  private EndPointImpl server = new EndPointImpl();
  private EndPointImpl client = new EndPointImpl();
  private Recorder recorder = new Recorder();
  private int port;
  private String url;

  @Before
  public void setUp() throws Exception {
    Map config = new HashMap();
    config.put(Constants.FRAMEWORK_STORAGE, "target/test-felix-cache");
    // The cache is cleaned on first init, so bundles from earlier runs do not carry over.
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    framework = new Felix(config);
    framework.start();
    bc = framework.getBundleContext();
    new StubsActivator().start(bc);
    server.start(bc);
    client.start(bc);
    port = freePort();
    server.bind("tcp://:" + port);
    url = "tcp://localhost:" + port;
  }

  @After
  public void tearDown() throws Exception {
    server.close();
    client.close();
    framework.stop();
    framework.waitForStop(5000);
  }

  private static int freePort() throws IOException {
    // Port 0 lets the OS choose a free port; the socket is closed so the server can bind that
    // port.
    ServerSocket socket = new ServerSocket(0);
    socket.close();
    return socket.getLocalPort();
  }

  private static void send(Connection c, String type, int timeout, boolean confirm)
      throws IOException {
    Message message = c.createMessage(type, timeout, confirm);
    // Every sent payload is "x", so the recorder logs "type:x".
    message.getOutput().writeUTF("x");
    message.send();
  }

  /** Sends until the send throws (fails) or goes through (!fails), as the peer's events arrive. */
  private static void awaitSend(Connection c, String type, boolean fails) throws Exception {
    // Tries up to 100 times, 50 ms apart (about 5 s), because registration events reach the peer
    // asynchronously.
    for (int i = 0; i < 100; i++, Thread.sleep(50)) {
      try {
        send(c, type, 0, false);
        if (!fails) return;
      } catch (IOException e) {
        if (fails) return;
      }
    }
    fail("send of " + type + " never " + (fails ? "failed" : "went through"));
  }

  @Test
  public void messageReachesHandlerRegisteredByCall() throws Exception {
    server.registerMessageHandler(recorder, new String[] { "a" });
    send(client.openConnection(url), "a", 0, false);
    assertEquals("a:x", recorder.next());
  }

  @Test
  public void handlerServicesByTypeProperty() throws Exception {
    // This handler has no type property; it is expected to receive none of the messages below.
    bc.registerService(MessageHandler.class.getName(), new Recorder(), null);
    Hashtable props = new Hashtable();
    props.put("mprm.message.type", "s");
    ServiceRegistration single = bc.registerService(MessageHandler.class.getName(), recorder, props);
    // Both a single string and a string array work as the type property.
    props.put("mprm.message.type", new String[] { "t1", "t2" });
    bc.registerService(MessageHandler.class.getName(), recorder, props);
    Connection c = client.openConnection(url);
    send(c, "s", 0, false);
    assertEquals("s:x", recorder.next());
    send(c, "t2", 0, false);
    assertEquals("t2:x", recorder.next());
    single.unregister();
    // Unregistering the "s" service makes the server report the type, so the client's sends of "s"
    // start to throw.
    awaitSend(c, "s", true);
  }

  @Test
  public void confirmedSendWaitsForHandlerOrTimesOut() throws Exception {
    server.registerMessageHandler(recorder, new String[] { "a" });
    Connection c = client.openConnection(url);
    send(c, "a", 5000, true);
    // A confirmed send returns only after the handler has run, so poll needs no wait.
    assertEquals("a:x", recorder.events.poll());
    try {
      // "none" has no handler, so the confirmation never comes and the 300 ms wait ends with
      // "Timed out".
      send(c, "none", 300, true);
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage().startsWith("Timed out"));
    }
  }

  @Test
  public void handlerRegistrationEventsReachThePeer() throws Exception {
    Connection c = client.openConnection(url);
    // The first sends succeed but draw an unregistered reply; the loop runs until the client
    // refuses "b".
    awaitSend(c, "b", true);
    server.registerMessageHandler(recorder, new String[] { "b" });
    awaitSend(c, "b", false);
    assertEquals("b:x", recorder.next());
    server.unregisterMessageHandler(recorder);
    awaitSend(c, "b", true);
  }

  @Test
  public void bindingsByScheme() throws Exception {
    Binding binding = server.getBinding("tcp");
    // The binding's URL repeats the bound URL after "?url=".
    assertEquals("tcp://:" + port + "?url=tcp://:" + port, binding.getURL());
    assertNull(server.getBinding(null));
    assertNull(server.getBinding(""));
    assertNull(server.getBinding("udp"));
    // Binding a URL that is already bound returns the existing binding.
    assertSame(binding, server.bind("tcp://:" + port));
    binding.close();
    assertNull(server.getBinding("tcp"));
    try {
      // With the binding closed, nothing listens on the port, so opening a connection throws.
      client.openConnection(url);
      fail();
    } catch (IOException e) {
    }
  }

  @Test
  public void unknownSchemeAndWrongKindOfURL() throws Exception {
    // Pair 0 uses an unknown scheme; pair 1 binds a URL with a host and opens one without a host,
    // the wrong kind for each call.
    String[] binds = { "udp://:" + freePort(), url };
    String[] opens = { "udp://localhost:" + port, "tcp://:" + freePort() };
    for (int i = 0; i < 2; i++) {
      try {
        client.bind(binds[i]);
        fail(binds[i]);
      } catch (TransportUnavailableException e) {
      }
      try {
        client.openConnection(opens[i]);
        fail(opens[i]);
      } catch (TransportUnavailableException e) {
      }
    }
  }

  @Test
  public void getConnectionReusesUntilClosed() throws Exception {
    Connection c = client.getConnection(url);
    assertSame(c, client.getConnection(url));
    c.close();
    assertNotSame(c, client.getConnection(url));
  }

  @Test
  public void natSubstitutesTheHost() throws Exception {
    server.registerMessageHandler(recorder, new String[] { "a" });
    // Spaces around the pairs are trimmed, so mprm-nat-test maps to localhost and the connection
    // URL shows localhost.
    System.setProperty("mprm.nat", "other=127.0.0.2, mprm-nat-test=localhost");
    try {
      Connection c = client.openConnection("tcp://mprm-nat-test:" + port);
      assertEquals(url + "?url=" + url, c.getURL());
      send(c, "a", 0, false);
      assertEquals("a:x", recorder.next());
    } finally {
      // System properties are shared by the JVM, so the table is cleared to keep it out of the
      // other tests.
      System.clearProperty("mprm.nat");
    }
  }

  @Test
  public void closeEventsOnBothSides() throws Exception {
    Recorder control = new Recorder();
    client.registerControlHandler(control);
    server.registerMessageHandler(recorder, new String[] { "a" });
    Connection c = client.openConnection(url);
    send(c, "a", 0, false);
    assertEquals("a:x", recorder.next());
    c.close();
    // The side that closed reports reason 0, closed here; the peer's close listener gets 1, closed
    // by the peer.
    assertEquals("closed:0", control.next());
    assertEquals("closed:1", recorder.next());
  }

  @Test
  public void stopClosesEverything() throws Exception {
    Recorder control = new Recorder();
    client.registerControlHandler(control);
    server.registerMessageHandler(recorder, new String[] { "a" });
    send(client.openConnection(url), "a", 0, false);
    assertEquals("a:x", recorder.next());
    server.stop(bc);
    // Stopping the server closes its connections: the client sees closed by the peer, the server's
    // handler sees closed here.
    assertEquals("closed:1", control.next());
    assertEquals("closed:0", recorder.next());
    assertNull(server.getBinding("tcp"));
    assertEquals(1, bc.getServiceReferences(CommunicationService.class.getName(), null).length);
  }

  @Test
  public void registeredThreadPoolRunsTheJobs() throws Exception {
    final Vector names = new Vector();
    Hashtable props = new Hashtable();
    props.put(Constants.SERVICE_RANKING, new Integer(10));
    bc.registerService(ThreadPoolManager.class.getName(), new ThreadPoolManager() {
      public void execute(Runnable job, String name) {
        names.addElement(name);
        // The job runs on the caller's thread, and the name it was queued under is recorded.
        job.run();
      }
    }, props);
    server.registerMessageHandler(recorder, new String[] { "a" });
    send(client.openConnection(url), "a", 0, false);
    assertEquals("a:x", recorder.next());
    assertEquals("Message Dispatcher", names.elementAt(0));
  }

  @Test
  public void framesSplitAndJoinedAcrossReads() throws Exception {
    client.registerMessageHandler(recorder, new String[] { "f" });
    ConnectionImpl c = (ConnectionImpl) client.openConnection(url);
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(data);
    for (int i = 0; i < 2; i++) {
      // 12 = 4 id + 1 flag + 1 kind + 3 for "f" + 3 for the digit, so each frame is 16 bytes.
      out.writeInt(12);
      out.writeInt(i);
      out.writeBoolean(false);
      out.write(ConnectionImpl.MESSAGE);
      out.writeUTF("f");
      out.writeUTF("" + i);
    }
    byte[] d = data.toByteArray();
    // These bytes go straight into the client's transport listener, bypassing the socket; only 3
    // bytes of the length field arrive first.
    client.dataReceived(c.transportConnection, new Buffer(d, 0, 3), null);
    // The remaining 29 bytes come split across two buffers, finishing the first frame and carrying
    // all of the second.
    client.dataReceived(c.transportConnection, new Buffer(d, 3, 10), new Buffer(d, 13, d.length - 13));
    // Compared as sets because the pool may run the two jobs in either order.
    assertEquals(new HashSet(Arrays.asList(new Object[] { "f:0", "f:1" })),
        new HashSet(Arrays.asList(new Object[] { recorder.next(), recorder.next() })));
  }
}
