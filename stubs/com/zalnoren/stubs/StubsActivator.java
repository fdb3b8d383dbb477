/*
 * Stand-in activator: registers the TCP ConnectorService stand-in and the thread pool stand-in.
 */
package com.zalnoren.stubs;

import com.zalnoren.util.threadpool.ExecutorThreadPool;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.io.ConnectorService;

public class StubsActivator implements BundleActivator {

  private ExecutorThreadPool threadPool = new ExecutorThreadPool();

  public void start(BundleContext bc) {
    bc.registerService(ConnectorService.class.getName(), new TcpConnectorService(), null);
    bc.registerService(ThreadPoolManager.class.getName(), threadPool, null);
  }

  public void stop(BundleContext bc) {
    threadPool.shutdown();
  }
}
