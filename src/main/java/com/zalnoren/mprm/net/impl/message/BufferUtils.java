/*
 * Encoding of message types in message bodies.
 */
package com.zalnoren.mprm.net.impl.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BufferUtils {

  public static void writeMessageType(DataOutputStream out, String messageType)
      throws IOException {
    // writeUTF puts a two-byte length before modified UTF-8, so readMessageType must read at
    // exactly this point of the body.
    out.writeUTF(messageType);
  }

  public static String readMessageType(DataInputStream in) throws IOException {
    return in.readUTF();
  }
}
