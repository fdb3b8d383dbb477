/*
 * Handles incoming messages of the types it is registered for.
 */
package com.zalnoren.mprm.net.message;

import java.io.DataInputStream;
import java.io.IOException;

public interface MessageHandler {

  public void handleMessage(Connection connection, String messageType,
      DataInputStream input) throws IOException;
}
