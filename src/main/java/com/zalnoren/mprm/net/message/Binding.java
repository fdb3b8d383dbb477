/*
 * A transport bound to receive incoming connections.
 */
package com.zalnoren.mprm.net.message;

public interface Binding {

  public String getURL();

  public void close();
}
