/*
 * Stand-in transport binding of the TCP stand-in: accepts links on its own thread.
 */
package com.zalnoren.stubs;

import com.zalnoren.mprm.net.transport.TransportBinding;
import com.zalnoren.mprm.net.transport.TransportListener;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpBinding implements TransportBinding, Runnable {

  private ServerSocket serverSocket;
  private TransportListener listener;
  private Thread thread;

  public TcpBinding(ServerSocket serverSocket) {
    this.serverSocket = serverSocket;
  }

  public void setup(TransportListener listener) {
    this.listener = listener;
    thread = new Thread(this, "tcp accept " + serverSocket.getLocalPort());
    thread.start();
  }

  public void run() {
    try {
      while (true) {
        Socket socket = serverSocket.accept();
        new TcpConnection(socket, "tcp://" + socket.getInetAddress().getHostAddress() + ":"
            + socket.getPort()).setup(listener);
      }
    } catch (IOException e) {
      // closed
    }
  }

  public void close() throws IOException {
    serverSocket.close();
    // the socket stops listening only once the accept thread has left accept
    try {
      if (thread != null) thread.join();
    } catch (InterruptedException e) {
    }
  }
}
