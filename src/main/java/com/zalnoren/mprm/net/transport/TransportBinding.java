/*
 * A transport that accepts incoming links; each reports to the listener given in setup.
 */
package com.zalnoren.mprm.net.transport;

import java.io.IOException;

public interface TransportBinding extends javax.microedition.io.Connection {

  public void setup(TransportListener listener) throws IOException;
}
