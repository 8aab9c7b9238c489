package app.thread;

import android.os.Process;

/**
 * Runs a task at the given Linux thread priority (see {@link Process#setThreadPriority(int)}),
 * set on the running thread just before the task starts.
 */
public class PriorityRunnable implements Runnable {

  private final Runnable runnable;
  private final int priority;

  public PriorityRunnable(Runnable runnable, int priority) {
    this.runnable = runnable;
    this.priority = priority;
  }

  @Override
  public void run() {
    Process.setThreadPriority(priority);
    runnable.run();
  }
}
