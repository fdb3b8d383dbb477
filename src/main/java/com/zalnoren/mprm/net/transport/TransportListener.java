/*
 * Receives the data and the close of transport connections.
 */
package com.zalnoren.mprm.net.transport;

public interface TransportListener {

  /**
   * Reasons passed to connectionClosed.
   */
  public static final int CLOSED_HERE = 0;

  public static final int CLOSED_BY_PEER = 1;

  public static final int FAILED = 2;

  /**
   * b2 continues b1, or is null.
   */
  public void dataReceived(TransportConnection connection, Buffer b1, Buffer b2);

  public void connectionClosed(TransportConnection connection, int reason,
      String error);
}
