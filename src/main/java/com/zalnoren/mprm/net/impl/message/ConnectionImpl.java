/*
 * The message layer of one transport connection. Each message is one frame: int length of what
 * follows, int message id, boolean confirm, then the body, whose first byte is its kind. Frames
 * may arrive split or joined; the incomplete rest is kept until more data arrives. A message of
 * a type with no local handler is answered with a handler unregistered event; a confirmed message
 * is confirmed with its id once its handler has run.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.transport.Buffer;
import com.zalnoren.mprm.net.transport.TransportConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance serves both directions: send runs on the callers' threads and waits on
 * confirmations, while dataReceived runs on the transport's thread.
 */
public class ConnectionImpl implements Connection {

  /**
   * Kinds written as the first byte of a message body; 3 and 4 are the handler registration
   * events that EndPointImpl writes.
   */
  static final int MESSAGE = 1;

  static final int CONFIRMATION = 2;

  static final int HANDLER_REGISTERED = 3;

  static final int HANDLER_UNREGISTERED = 4;

  /**
   * The id is fixed at creation, so ids follow creation order, not send order; nothing leaves
   * until send.
   */
  class MessageImpl implements Message {

    private int id;
    private String messageType;
    private int timeout;
    private boolean confirm;
    private ByteArrayOutputStream body = new ByteArrayOutputStream();
    private DataOutputStream output = new DataOutputStream(body);

    MessageImpl(int id, String messageType, int timeout, boolean confirm) {
      this.id = id;
      this.messageType = messageType;
      this.timeout = timeout;
      this.confirm = confirm;
    }

    public DataOutputStream getOutput() {
      return output;
    }

    public void send() throws IOException {
      ConnectionImpl.this.send(this);
    }
  }

  /* package */TransportConnection transportConnection;
  private EndPointImpl endPoint;
  private boolean outgoing;
  private Object connectionContext;
  /**
   * Starts at 0 and is never reset; past Integer.MAX_VALUE it wraps to negative ids.
   */
  private int nextId;
  private boolean closed;
  /**
   * Received bytes of an incomplete frame.
   */
  private byte[] rest = new byte[0];
  /**
   * Keys are the ids of sent messages waiting for confirmation, values whether it came.
   */
  private Hashtable confirmations = new Hashtable();
  /**
   * Message types the peer has reported to have no handler for.
   */
  private Vector unavailableTypes = new Vector();
  /**
   * The vectors of EndPointImpl's remote handler listeners that hold this connection.
   */
  private Vector remoteHandlerListeners = new Vector();

  public ConnectionImpl(TransportConnection transportConnection,
      EndPointImpl endPoint, boolean outgoing) {
    this.transportConnection = transportConnection;
    this.endPoint = endPoint;
    this.outgoing = outgoing;
    // Links the transport connection back to this message connection so its callbacks can be
    // routed here.
    transportConnection.setConnectionContext(this);
  }

  public Message createMessage(int timeout, boolean confirm) {
    // No kind byte is written, so the caller writes the whole body itself, as the
    // HANDLER_UNREGISTERED reply and confirmations do.
    return new MessageImpl(nextId(), null, timeout, confirm);
  }

  public Message createMessage(String messageType, int timeout, boolean confirm)
      throws IOException {
    MessageImpl message = new MessageImpl(nextId(), messageType, timeout, confirm);
    // The kind and type come first so that the caller's payload follows them.
    message.output.write(MESSAGE);
    BufferUtils.writeMessageType(message.output, messageType);
    return message;
  }

  private synchronized int nextId() {
    return nextId++;
  }

  void send(MessageImpl message) throws IOException {
    // Only typed messages are checked, so raw replies and confirmations still go out after the
    // peer has rejected a type.
    if (message.messageType != null
        && unavailableTypes.contains(message.messageType)) {
      throw new IOException("No handler for message type " + message.messageType
          + " at " + getURL());
    }

    // The 9 extra bytes are 4 for the length field, 4 for the id and 1 for the confirm flag.
    ByteArrayOutputStream frame = new ByteArrayOutputStream(message.body.size() + 9);
    DataOutputStream out = new DataOutputStream(frame);
    // The length counts the id and flag but not itself: a 6-byte body gives 11, and the frame is
    // 15 bytes.
    out.writeInt(message.body.size() + 5);
    out.writeInt(message.id);
    out.writeBoolean(message.confirm);
    message.body.writeTo(out);
    byte[] data = frame.toByteArray();
    if (endPoint.log.isDebugOn()) {
      endPoint.log.debugArray(this + " sends", data);
    }

    Integer id = new Integer(message.id);
    // The entry is made before the transport send, because handleFrame only marks ids already
    // present; a confirmation that beat the wait would otherwise be lost.
    if (message.confirm) {
      confirmations.put(id, Boolean.FALSE);
    }
    try {
      transportConnection.send(data, 0, data.length);
      if (!message.confirm) {
        return;
      }
      long end = System.currentTimeMillis() + message.timeout;
      synchronized (confirmations) {
        // The loop re-checks after each wake-up, since notifyAll also wakes senders waiting for
        // other ids and a close ends every wait.
        while (confirmations.get(id) == Boolean.FALSE && !closed) {
          long wait = end - System.currentTimeMillis();
          // A timeout of 0 waits without limit, until the confirmation or the close.
          if (message.timeout == 0) {
            wait = 0;
          } else if (wait <= 0) {
            break;
          }
          confirmations.wait(wait);
        }
        // FALSE still here means the wait ran out or the connection closed; the message says
        // which.
        if (confirmations.get(id) != Boolean.TRUE) {
          throw new IOException((closed ? "Connection closed" : "Timed out")
              + " before message " + message.id + " was confirmed by " + getURL());
        }
      }
    } catch (InterruptedException e) {
      throw new InterruptedIOException(e.toString());
    } finally {
      // Runs on every path, including a failed transport send, so a late confirmation finds no key
      // and is only ignored.
      confirmations.remove(id);
    }
  }

  /**
   * Synchronized because rest is read and replaced here; the leftover bytes come first, then b1,
   * then b2.
   */
  public synchronized void dataReceived(Buffer b1, Buffer b2) throws IOException {
    ByteArrayOutputStream joined = new ByteArrayOutputStream();
    joined.write(rest);
    joined.write(b1.data, b1.offset, b1.length);
    if (b2 != null) {
      joined.write(b2.data, b2.offset, b2.length);
    }
    byte[] data = joined.toByteArray();

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    int pos = 0;
    // With 3 bytes kept from a 32-byte pair of 16-byte frames and 29 new bytes arriving, both
    // frames are cut here and nothing is left over.
    while (data.length - pos >= 4) {
      int length = in.readInt();
      // pos is not advanced, so the length field stays in rest and is read again once more bytes
      // arrive.
      if (data.length - pos - 4 < length) {
        break;
      }
      byte[] frame = new byte[length];
      in.readFully(frame);
      pos += 4 + length;
      // This runs under the connection's lock; handlers themselves are handed to the end point's
      // executor below.
      handleFrame(frame);
    }
    rest = new byte[data.length - pos];
    System.arraycopy(data, pos, rest, 0, rest.length);
  }

  private void handleFrame(byte[] frame) throws IOException {
    if (endPoint.log.isDebugOn()) {
      endPoint.log.debugArray(this + " received", frame);
    }
    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
    // The length field is already stripped, so the frame starts with the id, then the flag, then
    // the kind byte.
    final int id = in.readInt();
    final boolean confirm = in.readBoolean();
    int kind = in.read();

    // A confirmation carries only the id of the message it confirms; an id nobody waits for still
    // wakes the waiters, who then see their own entries unchanged.
    if (kind == CONFIRMATION) {
      synchronized (confirmations) {
        Integer key = new Integer(id);
        if (confirmations.containsKey(key)) {
          confirmations.put(key, Boolean.TRUE);
        }
        confirmations.notifyAll();
      }
      return;
    }

    final String messageType = BufferUtils.readMessageType(in);
    if (kind == HANDLER_REGISTERED) {
      // The peer now has a handler, so sends of this type are allowed again.
      unavailableTypes.removeElement(messageType);
      return;
    }
    if (kind == HANDLER_UNREGISTERED) {
      if (!unavailableTypes.contains(messageType)) {
        unavailableTypes.addElement(messageType);
      }
      return;
    }

    // Done before the lookup, even when no handler exists, so this connection is known to the end
    // point for the type.
    endPoint.addHandlerListener(messageType, this);
    final MessageHandler handler = endPoint.getHandler(messageType);
    // The reply goes out but the message itself is never confirmed, so a confirmed send of an
    // unhandled type times out at the sender.
    if (handler == null) {
      Message message = createMessage(0, false);
      message.getOutput().write(HANDLER_UNREGISTERED);
      BufferUtils.writeMessageType(message.getOutput(), messageType);
      message.send();
      return;
    }

    Runnable job = new Runnable() {
      public void run() {
        try {
          // in is positioned after the type, so the handler reads only the payload.
          handler.handleMessage(ConnectionImpl.this, messageType, in);
        } catch (Throwable e) {
          endPoint.log.error(e.toString(), e);
        }
        if (confirm) {
          try {
            // This reuses the received id and has no type, so it skips the unavailable-type check
            // and asks for no confirmation itself.
            MessageImpl confirmation = new MessageImpl(id, null, 0, false);
            confirmation.output.write(CONFIRMATION);
            confirmation.send();
          } catch (IOException e) {
            endPoint.log.error(e.toString(), e);
          }
        }
      }
    };
    if (confirm) {
      endPoint.executeConfirmationJob(job);
    } else {
      endPoint.execute(job);
    }
  }

  /* package */void addRemoteHandlerListener(Vector handlerListeners) {
    remoteHandlerListeners.addElement(handlerListeners);
  }

  /* package */void removeRemoteHandlerListener(Vector handlerListeners) {
    remoteHandlerListeners.removeElement(handlerListeners);
  }

  /**
   * Reached through EndPointImpl.connectionClosed when the transport reports the close.
   */
  /* package */void closed(int reason, String error) {
    if (error != null) {
      endPoint.log.error(this + " closed: " + error, null);
    }
    // This connection is removed from each listener vector that holds it, so later registration
    // events no longer target it.
    for (int i = 0; i < remoteHandlerListeners.size(); i++) {
      ((Vector) remoteHandlerListeners.elementAt(i)).removeElement(this);
    }
    remoteHandlerListeners.removeAllElements();
    // closed is set under the confirmations lock so every waiting send wakes and fails with
    // "Connection closed".
    synchronized (confirmations) {
      closed = true;
      confirmations.notifyAll();
    }
    endPoint.fireCloseEvent(this, reason);
  }

  public String getURL() {
    return transportConnection.getURL();
  }

  public void close() {
    try {
      // Only the transport is closed here; the cleanup in closed follows when the transport
      // reports the close.
      transportConnection.close();
    } catch (IOException e) {
      endPoint.log.error(e.toString(), e);
    }
  }

  public Object getConnectionContext() {
    return connectionContext;
  }

  public void setConnectionContext(Object connectionContext) {
    this.connectionContext = connectionContext;
  }

  public String toString() {
    // Labels the debug lines of send and handleFrame.
    return (outgoing ? "outgoing" : "incoming") + " connection " + getURL();
  }
}
