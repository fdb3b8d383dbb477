/*
 * A link to a remote end point over which messages are created and sent.
 */
package com.zalnoren.mprm.net.message;

import java.io.IOException;

public interface Connection {

  /**
   * A message whose body the caller writes whole.
   */
  public Message createMessage(int timeout, boolean confirm);

  /**
   * A message for the remote handler of messageType; the caller writes the payload.
   */
  public Message createMessage(String messageType, int timeout, boolean confirm)
      throws IOException;

  public String getURL();

  public void close();

  public Object getConnectionContext();

  public void setConnectionContext(Object context);
}
