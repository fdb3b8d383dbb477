/*
 * Stand-in thread pool: hands jobs to a java.util.concurrent executor.
 */
package com.zalnoren.util.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorThreadPool implements ThreadPoolManager {

  private ExecutorService executor = Executors.newCachedThreadPool();

  public void execute(Runnable job, String name) {
    executor.execute(job);
  }

  public void shutdown() {
    executor.shutdown();
  }
}
