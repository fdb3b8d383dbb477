/*
 * Bundle activator that offers a message-level communication service over transport connections
 * opened through the OSGi ConnectorService. It keeps bound transports keyed by URL, the open
 * outgoing and incoming connections, and one local message handler per message type; handlers are
 * registered directly or found as services carrying the "mprm.message.type" property. Incoming
 * data goes to the ConnectionImpl attached to the transport connection, which is created on first
 * data for incoming links. Adding or removing a local handler sends a registration message to
 * remote connections recorded as listeners for that type. Close events run on a thread pool
 * service when one is available, else on a new thread; methods that use the bundle context need
 * start to have run first.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.TransportUnavailableException;
import com.zalnoren.mprm.net.transport.Buffer;
import com.zalnoren.mprm.net.transport.TransportBinding;
import com.zalnoren.mprm.net.transport.TransportConnection;
import com.zalnoren.mprm.net.transport.TransportListener;
import com.zalnoren.mprm.net.transport.URLParser;
import com.zalnoren.mprm.util.nat.NAT;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.io.ConnectorService;

public class EndPointImpl implements CommunicationService, BundleActivator,
    TransportListener, ServiceListener {

  /**
   * Carries the close arguments so that listeners are notified on a pool or new thread rather than
   * on the caller's thread.
   */
  class ConnectionClosedEventJob implements Runnable {

    private EndPointImpl endPoint;
    private Connection connection;
    private int reason;

    public ConnectionClosedEventJob(EndPointImpl endPoint,
        Connection connection, int reason) {
      this.endPoint = endPoint;
      this.connection = connection;
      this.reason = reason;
    }

    public void run() {
      endPoint.fireCloseEvent0(connection, reason);
    }
  }

  public static final String MESSAGE_CATEGORY = "GM.NET.MESSAGE";

  private static final String MESSAGE_JOB_NAME = "Message Dispatcher";

  /**
   * Event codes written as the first byte of a handler registration message sent to remote
   * listeners.
   */
  private static final int CLIENT_HANDLER_REGISTERED = 3;

  private static final int CLIENT_HANDLER_UNREGISTERED = 4;

  /**
   * Notified of connection closes before any message handler.
   */
  public MessageHandler controlHandler;

  /**
   * Keys are URLs after bind has appended the url parameter.
   */
  protected Hashtable bindings = new Hashtable(10);
  /**
   * Keys are URLs after NAT substitution and the appended url parameter, as rewritten in
   * rewriteURL.
   */
  protected Hashtable urlConnectionMap = new Hashtable();
  /**
   * Holds both locally opened and incoming connections; every access to it synchronizes on the set
   * itself.
   */
  protected HashSet connections = new HashSet();
  /**
   * One handler per message type; a later registration for a type replaces the earlier handler.
   */
  private Hashtable messageHandlers = new Hashtable();
  private BundleContext bc;
  private ServiceRegistration reg;
  protected ThreadPoolManager threadPool;
  /**
   * This hashtable holds as keys message types and as values Vectors of
   * connections with whom this endPoint has communicated. The remote side
   * probably has registered listeners to messages with this type. And we need
   * to inform the remote side about any registrations and unregistrations from
   * local message handlers (for example if we register new handler for this
   * message type). So the connections in these Vectors are the connections that
   * are notified about handlers for the corresponding messageType.
   */
  private Hashtable remoteHandlerListeners = new Hashtable(7);

  public Log log;

  /**
   * Used when the framework activates the bundle; the log and bundle context are set in start.
   */
  public EndPointImpl() {

  }

  /**
   * The log is built with a null bundle context; if both reflective attempts fail, the trace is
   * printed and log stays null.
   */
  public EndPointImpl(ThreadPoolManager tpm) {
    this.threadPool = tpm;
    try {
      log = Log.getLog(null, MESSAGE_CATEGORY, "message");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void start(BundleContext bc) throws Exception {
    this.bc = bc;

    log = Log.getLog(bc, MESSAGE_CATEGORY, "message");
    try {
      StringBuffer sb = new StringBuffer();
      // Builds "(|(objectClass=<MessageHandler name>)(objectClass=<ThreadPoolManager name>))" so
      // one listener sees both kinds of service.
      sb.append("(|(objectClass=")
          .append(MessageHandler.class.getName()).append(")");
      sb.append('(').append(Constants.OBJECTCLASS).append('=');
      sb.append(ThreadPoolManager.class.getName()).append("))");

      // The listener is added before existing services are queried, so a registration made between
      // the two steps is not missed.
      bc.addServiceListener(this, sb.toString());

      getThreadPool();

      // Handlers already registered are replayed as REGISTERED events so they go through the same
      // path as new ones.
      ServiceReference[] refs = bc.getServiceReferences(
          MessageHandler.class.getName(), null);
      if (refs != null) {
        for (int i = 0; i < refs.length; i++) {
          serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, refs[i]));
        }
      }
    } catch (InvalidSyntaxException e) {
      log.error(e.toString(), e);
    }
    // The service is published last, after handlers and the thread pool are in place.
    this.reg = bc.registerService(CommunicationService.class.getName(), this, null);
  }

  public void stop(BundleContext bc) {
    // Unregistering first stops new clients from obtaining the service before bindings and
    // connections are closed.
    this.reg.unregister();
    close();
  }

  public com.zalnoren.mprm.net.message.Binding bind(String url)
      throws IOException {
    int index = url.indexOf('?');
    url = url + ((index == -1) ? "?url=" + url : "&url=" + url.substring(0, index));

    // Lookup, open and store all run under the bindings lock, so concurrent binds of one URL open
    // the transport only once.
    synchronized (bindings) {
      BindingImpl binding = (BindingImpl) bindings.get(url);
      // A stored binding that is no longer bound is replaced by a freshly opened one.
      if (binding != null && binding.isBound()) {
        return binding;
      }

      javax.microedition.io.Connection c = null;
      try {
        c = getConnector().open(url);
      } catch (ConnectionNotFoundException e) {
        // Only ConnectionNotFoundException is mapped; other IOExceptions from open propagate
        // unchanged.
        throw new TransportUnavailableException(e.getMessage());
      }

      if (!(c instanceof TransportBinding)) {
        try {
          c.close();
        } catch (Exception e) {
        }
        throw new TransportUnavailableException("Incorrect url: " + url
            + ". The returned Connection is not instance of TransportBinding.");
      }

      TransportBinding tb = (TransportBinding) c;
      try {
        // setup registers this endpoint as the transport listener; if it fails, the transport is
        // closed and the original exception is rethrown.
        tb.setup(this);
      } catch (IOException e) {
        try {
          tb.close();
        } catch (IOException ioe) {
        }
        throw e;
      }

      binding = new BindingImpl(this, tb, url);
      bindings.put(url, binding);

      return binding;
    }
  }

  public com.zalnoren.mprm.net.message.Binding getBinding(String transportType) {
    // Null or empty types match nothing.
    if (transportType == null || transportType.length() == 0) {
      return null;
    }
    transportType = transportType + ":";

    synchronized (bindings) {
      // Matches by scheme prefix, e.g. "tcp" matches keys starting "tcp:"; if several match, the
      // first in Hashtable enumeration order is returned.
      for (Enumeration bs = bindings.keys(); bs.hasMoreElements();) {
        String url = (String) bs.nextElement();
        if (url.startsWith(transportType)) {
          return (com.zalnoren.mprm.net.message.Binding) bindings.get(url);
        }
      }
    }

    return null;
  }

  protected void removeBinding(BindingImpl binding) {
    bindings.remove(binding.getURL());
  }

  public void close() {
    // A copy is enumerated so that the table may change while bindings are closing.
    Hashtable bindings = (Hashtable) this.bindings.clone();

    for (Enumeration bs = bindings.elements(); bs.hasMoreElements();) {
      BindingImpl binding = (BindingImpl) bs.nextElement();
      binding.close();
    }
    this.bindings.clear();

    HashSet connections;
    // The set is copied and cleared under the lock, and connections are closed outside it, because
    // connectionClosed also locks this set.
    synchronized (this.connections) {
      connections = (HashSet) this.connections.clone();
      this.connections.clear();
      urlConnectionMap.clear();
    }

    for (Iterator i = connections.iterator(); i.hasNext();) {
      Connection connection = (Connection) i.next();
      connection.close();
    }
  }

  public com.zalnoren.mprm.net.message.Connection openConnection(String url)
      throws IOException {
    url = rewriteURL(url);

    javax.microedition.io.Connection c = null;
    try {
      c = getConnector().open(url); // it is expected to return TransportBinding or TransportConnection
    } catch (ConnectionNotFoundException e) {
      throw new TransportUnavailableException(e.getMessage());
    }

    // Always opens a new transport; reuse of an existing connection happens only in getConnection.
    if (!(c instanceof TransportConnection)) {
      try {
        c.close();
      } catch (Exception e) {
      }
      throw new TransportUnavailableException("Incorrect url: " + url
          + ". The returned Connection is not instance of TransportConnection.");
    }

    TransportConnection tc = (TransportConnection) c;
    // Created before setup, with true here versus false for connections created in dataReceived.
    Connection connection = new ConnectionImpl(tc, this, true);

    try {
      tc.setup(this);
    } catch (IOException e) {
      try {
        tc.close();
      } catch (IOException ioe) {
      }
      throw e;
    }

    // The connection is recorded only after setup succeeds, so a failed open leaves no entry.
    urlConnectionMap.put(url, connection);
    synchronized (this.connections) {
      connections.add(connection);
    }
    return connection;
  }

  /**
   * Rewrites the URL as openConnection opens it and urlConnectionMap keys it.
   */
  private String rewriteURL(String url) {
    String addr = URLParser.getHost(url);
    if (addr != null) {
      // perform NAT substitution
      String natAddr = NAT.substituteAddress(addr);
      if (natAddr != null) {
        int pos = url.indexOf(addr);
        url = url.substring(0, pos) + natAddr + url.substring(pos + addr.length());
      }
    }

    int index = url.indexOf('?');
    // Appended after NAT substitution, so the url parameter carries the substituted host; same
    // rewriting as in bind.
    url = url + ((index == -1) ? "?url=" + url : "&url=" + url.substring(0, index));
    return url;
  }

  public com.zalnoren.mprm.net.message.Connection getConnection(String url)
      throws IOException {
    // Reuses the connection opened for this URL as rewritten; otherwise a new connection is opened.
    Connection connection = (Connection) urlConnectionMap.get(rewriteURL(url));
    if (connection == null) {
      connection = openConnection(url);
    }

    return connection;
  }

  public void registerControlHandler(MessageHandler handler) {
    this.controlHandler = handler;
  }

  public void registerMessageHandler(MessageHandler handler, String[] messageTypes) {
    for (int i = 0; i < messageTypes.length; i++) {
      // Each type replaces its previous handler and notifies remote listeners of that type.
      messageHandlers.put(messageTypes[i], handler);
      sendHandlerRegistrationEvent(messageTypes[i], CLIENT_HANDLER_REGISTERED);
    }
  }

  public void unregisterMessageHandler(MessageHandler handler) {
    Vector messageTypesToUnregister = new Vector();

    // Matching types are collected under the lock and removed afterwards, so the table is not
    // modified while its keys are enumerated.
    synchronized (messageHandlers) {
      for (Enumeration elements = messageHandlers.keys(); elements.hasMoreElements();) {
        Object messageType = elements.nextElement();
        if (handler == messageHandlers.get(messageType)) {
          messageTypesToUnregister.addElement(messageType);
        }
      }
    }

    for (int i = 0; i < messageTypesToUnregister.size(); i++) {
      messageHandlers.remove(messageTypesToUnregister.elementAt(i));
      sendHandlerRegistrationEvent((String) messageTypesToUnregister
          .elementAt(i), CLIENT_HANDLER_UNREGISTERED);
    }
  }

  private void unregisterMessageHandler(String messageType,
      MessageHandler messageHandler) {
    // Removes the entry only if this same handler instance is still registered, so a handler that
    // has since been replaced for the type is left alone.
    synchronized (messageHandlers) {
      Object registeredHandler = messageHandlers.get(messageType);
      if (messageHandler != registeredHandler) {
        return; // this handler is not registered for this type
      }

      messageHandlers.remove(messageType);
    }
    sendHandlerRegistrationEvent(messageType, CLIENT_HANDLER_UNREGISTERED);
  }

  public void serviceChanged(ServiceEvent event) {
    ServiceReference ref = event.getServiceReference();
    int type = event.getType();

    // getService is called for every event; only a registered handler keeps its reference, the
    // others are released below.
    Object service = bc.getService(ref);

    if (service instanceof MessageHandler) {
      MessageHandler messageHandler = (MessageHandler) service;
      Object messageType = ref.getProperty("mprm.message.type");
      // The property must be a String or a String[]; any other value is logged and the service
      // ignored.
      if (messageType == null
          || !(messageType instanceof String || messageType instanceof String[])) {
        log.debug("Invalid Message Handler " + messageHandler + "- missing "
            + "mprm.message.type" + " service property.");
        bc.ungetService(ref);
        return;
      }

      if (type == ServiceEvent.REGISTERED) {
        if (messageType instanceof String) {
          messageHandlers.put(messageType, messageHandler);
          sendHandlerRegistrationEvent((String) messageType,
              CLIENT_HANDLER_REGISTERED);
        } else {
          registerMessageHandler(messageHandler, (String[]) messageType);
        }
      } else if (type == ServiceEvent.UNREGISTERING) {
        if (messageType instanceof String) {
          unregisterMessageHandler((String) messageType, messageHandler);
        } else { // String[]
          String[] messageTypes = (String[]) messageType;
          for (int i = 0; i < messageTypes.length; i++) {
            unregisterMessageHandler(messageTypes[i], messageHandler);
          }
        }
      }
      if (type != ServiceEvent.REGISTERED) {
        bc.ungetService(ref);
      }
    } else if (service instanceof ThreadPoolManager) {
      bc.ungetService(ref); // getThreadPool takes its own reference
      if (type == ServiceEvent.REGISTERED) {
        // Re-fetches whichever reference the framework returns for the type, which is not
        // necessarily the service in this event.
        getThreadPool();
      } else if (type == ServiceEvent.UNREGISTERING) {
        // The pool is cleared only when the departing service is the one in use.
        if (service.equals(threadPool)) {
          this.threadPool = null;
        }
      }
    }
  }

  public void connectionClosed(TransportConnection tc, int reason,
      String error) {
    ConnectionImpl c = (ConnectionImpl) tc.getConnectionContext();
    // A transport without an attached ConnectionImpl has nothing to clean up.
    if (c == null) {
      return;
    }

    // Removed from both maps before the connection is told it closed.
    urlConnectionMap.remove(c.getURL());
    synchronized (this.connections) {
      connections.remove(c);
    }
    c.closed(reason, error);
  }

  public void dataReceived(TransportConnection tc, Buffer b1, Buffer b2) {
    try {
      ConnectionImpl c = null;
      // Locking the transport connection serializes the check-and-create, so concurrent first data
      // on one link yields a single ConnectionImpl.
      synchronized (tc) {
        c = (ConnectionImpl) tc.getConnectionContext();
        if (c == null) {
          c = new ConnectionImpl(tc, this, false);
          synchronized (this.connections) {
            connections.add(c);
          }
        }
      }
      c.dataReceived(b1, b2);
    } catch (IOException e) {
      // Read errors are logged and not propagated to the transport.
      log.error(e.toString(), e);
    }
  }

  public MessageHandler getHandler(String messageType) {
    return (MessageHandler) messageHandlers.get(messageType);
  }

  public void fireCloseEvent(Connection connection, int reason) {
    // Listeners run asynchronously through execute rather than on the caller's thread.
    execute(new ConnectionClosedEventJob(this, connection, reason));
  }

  private void fireCloseEvent0(Connection connection, int reason) {
    if (controlHandler instanceof CloseListener) {
      try {
        ((CloseListener) controlHandler).connectionClosed(connection, reason);
      } catch (Throwable e) {
        log.error(e.toString(), e);
      }
    }

    try {
      // Enumerates values per type, so a handler registered for several types is notified once per
      // type.
      for (Enumeration elements = messageHandlers.elements(); elements
          .hasMoreElements();) {
        MessageHandler messageHandler = (MessageHandler) elements
            .nextElement();
        if (messageHandler instanceof CloseListener) {
          // Each listener's failure is logged so the remaining listeners are still notified; the
          // outer catch covers failures of the enumeration itself.
          try {
            ((CloseListener) messageHandler).connectionClosed(connection, reason);
          } catch (Throwable e) {
            log.error(e.toString(), e);
          }
        }
      }
    } catch (Exception e) {
      // empty
    }
    // The context is cleared after all listeners have run.
    connection.setConnectionContext(null);
  }

  protected ConnectorService getConnector() throws IOException {
    ServiceReference ref = bc.getServiceReference(ConnectorService.class.getName());
    // Throws IOException when no ConnectorService is registered; bind and openConnection depend on
    // this.
    if (ref == null) {
      throw new IOException("ConnectorService is not available!");
    }

    ConnectorService cs = (ConnectorService) bc.getService(ref);
    return cs;
  }

  /**
   * Executes job of known type using thread pool or if there is no thread pool
   * service creates new thread.
   */
  public void execute(Runnable r) {
    // Read into a local so that a concurrent clear in serviceChanged cannot take effect between
    // the null check and the call.
    ThreadPoolManager tpm = this.threadPool;
    if (tpm != null) {
      tpm.execute(r, MESSAGE_JOB_NAME);
    } else {
      // start and forget create new thread
      log.warning("Starting a new thread!", null);
      new Thread(r, MESSAGE_JOB_NAME).start();
    }
  }

  public void executeConfirmationJob(Runnable r) {
    // Takes the same path as every other job: thread pool if present, else a new thread.
    execute(r);
  }

  /* package */void addHandlerListener(String messageType,
      ConnectionImpl connection) {
    // The check and the insert run under the lock so a connection is added at most once per type.
    synchronized (remoteHandlerListeners) {
      Vector handlerListeners = (Vector) remoteHandlerListeners.get(messageType);
      if (handlerListeners == null) {
        handlerListeners = new Vector(3);
        remoteHandlerListeners.put(messageType, handlerListeners);
      } else if (handlerListeners.contains(connection)) {
        return;
      }

      // The connection is handed the same Vector it joins.
      connection.addRemoteHandlerListener(handlerListeners);
      handlerListeners.addElement(connection);
    }
  }

  /* package */void removeHandlerListener(String messageType,
      ConnectionImpl connection) {
    synchronized (remoteHandlerListeners) {
      Vector handlerListeners = (Vector) remoteHandlerListeners.get(messageType);
      if (handlerListeners == null) {
        return;
      }

      // The connection is detached only if it was actually in the list; empty lists stay in the
      // table.
      if (handlerListeners.removeElement(connection)) {
        connection.removeRemoteHandlerListener(handlerListeners);
      }
    }
  }

  private void sendHandlerRegistrationEvent(String messageType, int eventType) {
    // The copy is iterated so listeners may be added or removed meanwhile.
    Vector handlerListeners = (Vector) remoteHandlerListeners.get(messageType);
    if (handlerListeners == null) {
      return; // no listeners
    }
    handlerListeners = (Vector) handlerListeners.clone();

    for (int i = 0; i < handlerListeners.size(); i++) {
      try {
        Connection c = (Connection) handlerListeners.elementAt(i);
        Message message = c.createMessage(0, false);
        DataOutputStream out = message.getOutput();
        // write(int) sends the low byte, i.e. 3 for registration or 4 for removal, followed by the
        // encoded message type.
        out.write(eventType); // handler registration or remove
        BufferUtils.writeMessageType(out, messageType);
        message.send();
      } catch (Exception e) {
        // A failure on one connection is logged and the rest are still notified.
        log.error(e.toString(), e);
      }
    }
  }

  protected void getThreadPool() {
    ServiceReference ref = bc.getServiceReference(ThreadPoolManager.class.getName());
    // If no reference is found, the current pool, possibly null, is kept.
    if (ref != null) {
      threadPool = (ThreadPoolManager) bc.getService(ref);
    }
  }
}
