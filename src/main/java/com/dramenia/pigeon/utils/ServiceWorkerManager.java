/*
 * Runs a listener's background work on an AsyncTask and reports its stages to the listener: load
 * and submit first call onLoading or onSubmitting on the calling thread, then run loadInBackground
 * or submitInBackground off that thread. An exception goes to onError through the Handler, and
 * onLoaded or onSubmitted is posted afterwards whether or not the work failed.
 */
package com.dramenia.pigeon.utils;

import android.os.AsyncTask;
import android.os.Handler;

/**
 * 封装一个常用的网络请求操作 把加载逻辑和结果，提交逻辑和结果分开
 */
public class ServiceWorkerManager {
	private Listener listener;
	/**
	 * Bound to the looper of the thread that builds the manager, so posted callbacks run there.
	 */
	private Handler mHandler = new Handler();

	public ServiceWorkerManager(Listener listener) {
		this.listener = listener;
	}

	/**
	 * 执行数据请求操作
	 */
	public void load() {
		listener.onLoading();
		// A new task per call, since an AsyncTask instance can be executed only once.
		new LoadModelController().doExecute();
	}

	/**
	 * 执行提交操作
	 */
	public void submit() {
		listener.onSubmitting();
		new SubmitModelController().doExecute();
	}

	public interface Listener extends BaseObserver {
		// 发生错误
		void onError(Exception e);

		// 加载界面
		void onLoading();

		// 加载完成
		void onLoaded();

		// 提交界面
		void onSubmitting();

		// 提交完成
		void onSubmitted();

		// 具体处理
		void submitInBackground() throws Exception;

		// 具体处理
		void loadInBackground() throws Exception;
	}

	protected abstract class NetWorkController extends
			AsyncTask<Void, Integer, Void> {
		public synchronized void doExecute() {
			execute();
		}
	}

	protected class SubmitModelController extends NetWorkController {

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				listener.submitInBackground();
			} catch (final Exception e) {
				// Queued from the worker thread before onPostExecute runs, so onError is handled
				// before onSubmitted.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(e);
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					listener.onSubmitted();
				}
			});
		}
	}

	protected class LoadModelController extends NetWorkController {

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				listener.loadInBackground();
			} catch (final Exception e) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onError(e);
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onLoaded();
				}
			});
			super.onPostExecute(result);
		}
	}
}
