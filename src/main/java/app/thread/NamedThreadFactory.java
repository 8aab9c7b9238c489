/*
 * Builds threads through the platform default factory, wraps each task in a PriorityRunnable with
 * a second argument of 0, and gives every thread the same fixed name.
 */
package app.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.google.common.base.Preconditions;

public class NamedThreadFactory implements ThreadFactory {

  private final String threadName;
  private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

  public NamedThreadFactory(String threadName) {
    Preconditions.checkNotNull(threadName, "Name must not be null");
    this.threadName = threadName;
  }

  @Override
  public final Thread newThread(final Runnable r) {
    final Thread newThread = defaultFactory.newThread(new PriorityRunnable(r, 0));
    // Every thread from this factory gets this name, so names alone cannot tell them apart.
    newThread.setName(threadName);
    return newThread;
  }

}
