/*
 * Stand-in for the thread pool service that the end point uses when one is registered; only the
 * call the end point makes.
 */
package com.zalnoren.util.threadpool;

public interface ThreadPoolManager {

  public void execute(Runnable job, String name);
}
