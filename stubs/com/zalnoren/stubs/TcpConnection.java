/*
 * Stand-in transport connection of the TCP stand-in: reads on its own thread and reports the
 * close once.
 */
package com.zalnoren.stubs;

import com.zalnoren.mprm.net.transport.Buffer;
import com.zalnoren.mprm.net.transport.TransportConnection;
import com.zalnoren.mprm.net.transport.TransportListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TcpConnection implements TransportConnection, Runnable {

  private Socket socket;
  private String url;
  private OutputStream out;
  private TransportListener listener;
  private Object connectionContext;
  private boolean closed;

  public TcpConnection(Socket socket, String url) throws IOException {
    this.socket = socket;
    this.url = url;
    this.out = socket.getOutputStream();
  }

  public void setup(TransportListener listener) {
    this.listener = listener;
    new Thread(this, "tcp read " + url).start();
  }

  public void run() {
    byte[] buf = new byte[4096];
    try {
      InputStream in = socket.getInputStream();
      int n;
      while ((n = in.read(buf)) != -1) {
        listener.dataReceived(this, new Buffer(buf, 0, n), null);
      }
      closed(TransportListener.CLOSED_BY_PEER, null);
    } catch (IOException e) {
      closed(TransportListener.FAILED, e.getMessage());
    }
  }

  private void closed(int reason, String error) {
    synchronized (this) {
      if (closed) {
        return;
      }
      closed = true;
    }
    try {
      socket.close();
    } catch (IOException e) {
    }
    if (listener != null) {
      listener.connectionClosed(this, reason, error);
    }
  }

  public void send(byte[] data, int offset, int length) throws IOException {
    synchronized (out) {
      out.write(data, offset, length);
      out.flush();
    }
  }

  public String getURL() {
    return url;
  }

  public Object getConnectionContext() {
    return connectionContext;
  }

  public void setConnectionContext(Object connectionContext) {
    this.connectionContext = connectionContext;
  }

  public void close() {
    closed(TransportListener.CLOSED_HERE, null);
  }
}
