/*
 * Message-level communication service: binds transports to receive connections, opens and reuses
 * connections, and dispatches incoming messages to local handlers by message type.
 */
package com.zalnoren.mprm.net.message;

import java.io.IOException;

public interface CommunicationService {

  public Binding bind(String url) throws IOException;

  public Binding getBinding(String transportType);

  public void close();

  public Connection openConnection(String url) throws IOException;

  public Connection getConnection(String url) throws IOException;

  public void registerControlHandler(MessageHandler handler);

  public void registerMessageHandler(MessageHandler handler, String[] messageTypes);

  public void unregisterMessageHandler(MessageHandler handler);
}
