/*
 * Runs a Loader's work on an AsyncTask: onStart on the UI thread first, load in the background,
 * then execute with the result, or error if load threw.
 */
package com.dramenia.pigeon.services;

import android.os.AsyncTask;

public class BaseService {
	
	protected class Task<T> extends AsyncTask<T, Void, T> {
		
		private Loader<T> loader;
		private Exception exception;
		
		/**
		 * Records the exception before cancelling so that onCancelled can tell a load failure from
		 * a plain cancel and report it.
		 */
		private void cancel(Exception e) {
			exception = e;
			cancel(true);
		}
		
		public void push(Loader<T> loader) {
			this.loader = loader;
		}

		public Task(Loader<T> loader) {
			this.loader = loader;
		}
		
		@Override
		protected void onPreExecute() {
			loader.onStart();
		}
		
		@Override
		protected T doInBackground(T... params) {
			T result = null;
			try {
				result = loader.load();
			} catch (Exception e) {
				cancel(e);
			}
			return result;
		}
		
		@Override
		protected void onCancelled(T result) {
			if (exception != null) {
				loader.error(exception);
			}
		}
		
		@Override
		protected void onPostExecute(T result) {
			loader.execute(result);
		}
		
	}
	
	protected interface Loader<T> {
		
		public void onStart();
		
		public T load() throws Exception;
		
		public void execute(T result);
		
		public void error(Exception ex);
		
	}

}
