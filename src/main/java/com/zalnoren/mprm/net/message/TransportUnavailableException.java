/*
 * Thrown when no transport serves a URL, or it serves one of the wrong kind.
 */
package com.zalnoren.mprm.net.message;

import java.io.IOException;

public class TransportUnavailableException extends IOException {

  public TransportUnavailableException(String message) {
    super(message);
  }
}
