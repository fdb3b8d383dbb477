/*
 * An outgoing message; its body is written to getOutput before send.
 */
package com.zalnoren.mprm.net.message;

import java.io.DataOutputStream;
import java.io.IOException;

public interface Message {

  public DataOutputStream getOutput();

  /**
   * With confirmation asked, waits for the peer's confirmation at most the message's timeout.
   */
  public void send() throws IOException;
}
