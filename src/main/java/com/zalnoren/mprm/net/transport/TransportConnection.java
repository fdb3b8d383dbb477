/*
 * One transport link; received data and its close go to the listener given in setup.
 */
package com.zalnoren.mprm.net.transport;

import java.io.IOException;

public interface TransportConnection extends javax.microedition.io.Connection {

  public void setup(TransportListener listener) throws IOException;

  public void send(byte[] data, int offset, int length) throws IOException;

  public String getURL();

  public Object getConnectionContext();

  public void setConnectionContext(Object context);
}
