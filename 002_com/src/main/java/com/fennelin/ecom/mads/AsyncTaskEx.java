package com.fennelin.ecom.mads;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Runs doInBackground on a pool thread and onPostExecute on the main thread, unless cancelled.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {

	/**
	 * Daemon threads keep pending tasks from holding the process open. The cached pool adds a
	 * thread for each concurrent task.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "AsyncTaskEx");
			thread.setDaemon(true);
			return thread;
		}
	});

	private volatile boolean cancelled = false;
	private Future<?> future;

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	public final AsyncTaskEx<Params, Progress, Result> execute(final Params... params) {
		// Results go back through the main looper, so onPostExecute runs on the main thread
		// whichever thread called execute.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		future = EXECUTOR.submit(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Cancellation is checked at delivery time, so a task cancelled after
						// doInBackground finished still gets no onPostExecute.
						if (!cancelled) {
							onPostExecute(result);
						}
					}
				});
			}
		});
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		// Returns false if execute was never called.
		return null != future && future.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return cancelled;
	}
}
