/*
 * Implemented by a control or message handler that wants to know of closed connections.
 */
package com.zalnoren.mprm.net.message;

public interface CloseListener {

  public void connectionClosed(Connection connection, int reason);
}
