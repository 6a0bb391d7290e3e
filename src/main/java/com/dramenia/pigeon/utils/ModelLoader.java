package com.dramenia.pigeon.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;

//Model 表示放回的结果
//Param 表示传递的数据参数，例如刷新的页码
/**
 * 封装了一个列表页面的常用方法
 * 要求从第一页加载数据到，后面每加载一页调用loadMore
 * */
public abstract class ModelLoader<Model,Param> extends
		AsyncTaskLoader<Model> {
	private Model model;
	//下拉刷新到第几页 或者加载更多的改变数据
	private Param param;
	private ModelObserver mObserver;
	private Boolean isLoadMore = false;
	
	public ModelLoader(Context context) {
		super(context);
	}	

	public Model getModel() {
		return model;
	}
	public void setModel(Model model) {
		this.model = model;
	}
	public Param getParam() {
		return param;
	}
	public void setParam(Param param) {
	}
	/* Runs on the UI thread */
	@Override
	public void deliverResult(Model model) {
		// After a reset, a non-null result is released instead of being kept for use.
		if (isReset()) {
			if (model != null)
				onReleaseResources(model);
		}
		// Keep a reference to the old data so it doesn't get garbage collected.
		Model oldModel = this.model;
		// The previous result stays referenced until the new one has been handed on, and only then
		// is it released.
		this.model = model;
		if (isStarted()) {
			// If the Loader is currently started we can immediately deliver its
			// results.
			super.deliverResult(model);
		}
		// At this point we can release the resources associated with oldData
		// if needed; now that the new data is delivered we know that it is no
		// longer in use.
		if (oldModel != null) {
			onReleaseResources(oldModel);
		}
	}
	/**
	 * 初始化加载状态
	 * */
	@Override
	protected void onStartLoading() {
		// A cached result is delivered at once. A fresh load runs only if content changed through
		// reload or loadMore, or nothing is cached yet.
		if (model != null) {
			deliverResult(model);
		}
		if (takeContentChanged() || model == null) {
			forceLoad();
		}
	}
	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	@Override
	public void onCanceled(Model model) {
		super.onCanceled(model);
		// The cancelled result is released and the observer is unregistered, so broadcasts stop
		// triggering reloads.
		onReleaseResources(model);
		if(mObserver!=null){
			mObserver.unregisterReceiver();
		}
	}
	@Override
	protected void onReset() {
		super.onReset();
		// Stopping cancels any running load before the cached result is released and cleared.
		onStopLoading();
		if (model!= null) {
			onReleaseResources(model);
			this.model= null;
		}
	}
	/**
	 * 子类可以封装当Model没用时候的操作
	 * */
	protected void onReleaseResources(Model model) {
	}
	/**
	 * reload 刷新接口 主要用于上拉刷新加载第一页
	 * 实现类的loadInBackground方法一般要判断isReload是否刷新 如果刷新要重新设置模型并置空
	 * */
	public void reload(Param param){
		this.param=param;
		reload();
	}
	/**
	 * reload 刷新接口 主要用于上拉刷新加载第一页
	 * 实现类的loadInBackground方法一般要判断isReload是否刷新 如果刷新要重新设置模型并置空
	 * */
	public void reload(){
		// Clearing the flag makes isReload() true inside loadInBackground. onContentChanged forces
		// a load when started, or marks the change for the next start.
		isLoadMore=false;
		onContentChanged();
	}
	 /**
	  * 是否刷新
	  * */
	public Boolean isReload(){
		return !isLoadMore;
	}
	/**
	 * loadMore 加载更多的接口，主要用于加载更多的时候执行
	 * @param param 加载更多的参数 如page page=page+1回传进来。
	 * */
	public void loadMore(Param param){
		this.param=param;
		isLoadMore=true;
		onContentChanged();
	}	
	/**
	 * loadMore 加载更多的接口，主要用于加载更多的时候执行
	 * */
	public void loadMore(){
		// Sets the flag so loadInBackground can append instead of replacing the model.
		isLoadMore=true;
		onContentChanged();
	}
	/**
	 * 是否是加载更多
	 * */
	public Boolean isLoadMore(){
		return isLoadMore;
	}
	/**
	 * 注册观察器
	 * */
	public ModelLoader<Model, Param> registerObserver(ModelObserver observer){
		// The observer is given this loader first, so it can call reload when notified.
		observer.setModelLoader(this);
		mObserver=observer;
		return this;
	}
}
