/*
 * Stand-in ConnectorService with a small TCP transport on sockets, scheme "tcp":
 * "tcp://:PORT" binds PORT, "tcp://HOST:PORT" connects; the query is ignored.
 */
package com.zalnoren.stubs;

import com.zalnoren.mprm.net.transport.URLParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

import org.osgi.service.io.ConnectorService;

public class TcpConnectorService implements ConnectorService {

  public Connection open(String name) throws IOException {
    if (!name.startsWith("tcp://")) {
      throw new ConnectionNotFoundException("No transport for " + name);
    }
    String host = URLParser.getHost(name);
    int start = name.indexOf(':', 6) + 1;
    int end = start;
    while (end < name.length() && Character.isDigit(name.charAt(end))) {
      end++;
    }
    int port = Integer.parseInt(name.substring(start, end));
    if (host == null) {
      return new TcpBinding(new ServerSocket(port));
    }
    return new TcpConnection(new Socket(host, port), name);
  }

  /**
   * Mode and timeouts are ignored here, unlike OSGi ConnectorService, which passes them on.
   */
  public Connection open(String name, int mode) throws IOException {
    return open(name);
  }

  public Connection open(String name, int mode, boolean timeouts) throws IOException {
    return open(name);
  }

  /**
   * These four openers always throw here; the OSGi service opens the connection and returns its
   * stream.
   */
  public InputStream openInputStream(String name) throws IOException {
    throw new IOException("Not supported");
  }

  public DataInputStream openDataInputStream(String name) throws IOException {
    throw new IOException("Not supported");
  }

  public OutputStream openOutputStream(String name) throws IOException {
    throw new IOException("Not supported");
  }

  public DataOutputStream openDataOutputStream(String name) throws IOException {
    throw new IOException("Not supported");
  }
}
