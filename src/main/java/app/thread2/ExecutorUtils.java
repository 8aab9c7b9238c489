/*
 * Runs Callables off the caller's thread and returns their results either through a Handler or by
 * blocking with a timeout. createThreadPool builds a single-worker pool whose thread sets its
 * Android priority when it starts. executeWithCallback wraps the work in CallableTask, which posts
 * the result to MainThreadHelper's handler.
 */
package app.thread2;

import android.os.Handler;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class ExecutorUtils {


	static ThreadPoolExecutor createThreadPool(String threadName, int priority, int keepAliveMs) {
		PriorityThreadFactory threadFactory = new PriorityThreadFactory(threadName, priority);
		// With zero core threads, an unbounded queue and a maximum of one, a worker starts only
		// when a task is queued and none is running, so tasks run one at a time in submission
		// order. allowCoreThreadTimeOut needs keepAliveMs above zero or it throws
		// IllegalArgumentException.
		ThreadPoolExecutor executor =  new ThreadPoolExecutor(0, 1, keepAliveMs, TimeUnit.MILLISECONDS,
															  new LinkedBlockingDeque<>(), threadFactory);
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}


	static <T> void executeWithCallback(Executor threadPool, Callable<T> callable, Consumer<T> completion) {
		Handler handler = MainThreadHelper.mainHandler();
		CallableTask<T> task = new CallableTask<>(handler, callable, completion);
		threadPool.execute(task);
	}


	static <T> T submitWithTimeout(ExecutorService threadPool, Callable<T> callable, int timeoutMs) throws InterruptedException {
		Future<T> future = threadPool.submit(callable);
		try {
			return future.get(timeoutMs, TimeUnit.MILLISECONDS);
		}
		catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
		catch (InterruptedException e) {
			throw e;
		}
		catch (TimeoutException e) {
			// A timeout is reported as InterruptedException; the Future is not cancelled, so the
			// Callable can keep running.
			throw new InterruptedException("timeout");	// 代わりの例外
		}
	}



	private static class CallableTask <T> implements Runnable {
		private Callable<T> callable;
		private Consumer<T> callback;
		private Handler handler;


		CallableTask(Handler handler, Callable<T> callable, Consumer<T> callback) {
			this.callable = callable;
			this.callback = callback;
			this.handler = handler;
		}


		/**
		 * An exception is swallowed and null is delivered, so the callback cannot tell a failure
		 * from a Callable that returned null.
		 */
		public void run() {
			T value = null;
			try {
				value = callable.call();
			}
			catch (Exception e) {
				// 失敗時は null を渡す
			}
			final T result = value;

			handler.post(new Runnable() {
				public void run() {
					callback.accept(result);
				}
			});
		}

	}





	private static class PriorityThreadFactory implements ThreadFactory {
		private String threadName;
		private int priority;


		PriorityThreadFactory(String threadName, int priority) {
			this.threadName = threadName;
			this.priority = priority;
		}


		@Override
		public Thread newThread(Runnable r) {
			return new PriorityThread(r, threadName, priority);
		}


		private static class PriorityThread extends Thread {
			private final int priority;


			PriorityThread(Runnable target, String name, int priority) {
				super(target, name);
				this.priority = priority;
			}


			/**
			 * setThreadPriority without a thread id applies to the calling thread, so it must run
			 * here on the new thread.
			 */
			public void run() {
				android.os.Process.setThreadPriority(priority);
				super.run();
			}

		}

	}



}
