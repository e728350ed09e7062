package com.lorlano.async;

import android.os.AsyncTask;

/**
 * Wraps an AsyncTask so it can be restarted: each start() replaces the previous inner task. P is
 * the progress type and R is the result type.
 */
public abstract class Task<P, R> {

	public void start() {
		// A run still in flight is cancelled with interruption, so its callbacks go to onCancelled
		// rather than onSuccess or onException.
		if (mAsyncTask != null)
			mAsyncTask.cancel(true);
		mAsyncTask = new InternalAsyncTask();
		mAsyncTask.execute();
	}

	public boolean stop() {
		return stop(true);
	}

	/**
	 * Returns false if the task was never started or was already stopped. The reference is
	 * cleared, so isRunning() reports false afterwards.
	 */
	public boolean stop(boolean interruptIfStillRunning) {
		boolean stopped;
		if (mAsyncTask != null) {
			stopped = mAsyncTask.cancel(interruptIfStillRunning);
			mAsyncTask = null;
		} else {
			stopped = false;
		}
		return stopped;
	}

	public boolean isRunning() {
		// PENDING and FINISHED both count as not running.
		return mAsyncTask != null && mAsyncTask.getStatus() == AsyncTask.Status.RUNNING;
	}

	/**
	 * Progress from a run that was stopped or replaced by a later start() is dropped.
	 */
	public void publishProgress(P progress) {
		InternalAsyncTask asyncTask = mAsyncTask;
		if (asyncTask != null && asyncTask.mWorker == Thread.currentThread())
			asyncTask.publish(progress);
	}

	/**
	 * Called from the UI thread before the task launches.
	 */
	protected void onPreExecute() {
	}

	/**
	 * Called from the UI thread when the task completes.
	 */
	protected void onPostExecute() {
	}

	/**
	 * Called from the UI thread if the task completed successfully, with I/O having finished and the result returned
	 * without error.
	 */
	protected void onSuccess(R result) {
	}

	/**
	 * Called from the UI thread when an exception occurs during execution, with the exception that occurred, for
	 * subclasses to handle as they see fit.
	 */
	protected void onException(Exception e) {
	}

	/**
	 * Called from the UI thread with publishProgress calls
	 */
	protected void onProgressUpdate(P progress) {
	}

	/**
	 * Called from the UI thread if this task was cancelled.
	 */
	protected void onCancelled() {
	}

	/**
	 * Performs some background work.
	 */
	protected abstract R doInBackground() throws Exception;

	private class InternalAsyncTask extends AsyncTask<Void, P, Result<R>> {

		/**
		 * The thread running this task's work, so publishProgress knows which run is calling.
		 */
		private Thread mWorker;

		@Override
		protected Result<R> doInBackground(Void... params) {
			mWorker = Thread.currentThread();
			Result<R> result = new Result<R>();
			try {
				// Any exception from the subclass work is carried back in the Result and delivered
				// on the UI thread.
				result.result = Task.this.doInBackground();
			} catch (Exception e) {
				result.exception = e;
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			Task.this.onPreExecute();
		}

		@Override
		protected void onPostExecute(Result<R> result) {
			try {
				if (result != null) {
					if (result.exception == null)
						Task.this.onSuccess(result.result);
					else
						Task.this.onException(result.exception);
				}
			} finally {
				// Runs even when onSuccess or onException throws.
				Task.this.onPostExecute();
			}
		}

		@Override
		protected void onProgressUpdate(P... values) {
			// Only the first value is forwarded; publish always passes exactly one.
			Task.this.onProgressUpdate(values[0]);
		}

		@Override
		protected void onCancelled() {
			Task.this.onCancelled();
		}

		private void publish(P progress) {
			publishProgress(progress);
		}

	}

	private static class Result<R> {

		private R result;
		private Exception exception;

	}

	private volatile InternalAsyncTask mAsyncTask;

}
