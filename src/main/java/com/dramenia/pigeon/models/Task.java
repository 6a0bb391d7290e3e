package com.dramenia.pigeon.models;

import android.os.AsyncTask;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.config.Constants;
import com.dramenia.pigeon.services.PhotoService;
import com.dramenia.pigeon.services.QiniuUploadService;
import com.dramenia.pigeon.services.TaskExecutor;
import com.dramenia.pigeon.utils.LogDog;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

public class Task extends Model  {
	
	private String imageUrl;
	private Status status;
	private TaskHandler taskHandler;
	private double progress;
	private Photo photo;
	private String photoUploadToken;
	
	private TaskExecutor taskExecutor;
	
	/**
	 * 生成url
	 * @return
	 */
	private String generateUrlPath(){
		// Makes the upload key from the prefix, the current time in ms and a random part, so that
		// photos uploaded together (in the same millisecond) get keys of their own.
		return Constants.photoSavePath+System.currentTimeMillis()+UUID.randomUUID();
	}
	
	public Task(){}
	
	/**
	 * 初始化时把url路径传进来，创建时传进来token
	 * @param url 路径
	 * @param photoUploadToken 上传token
	 */
	public Task(String url,String photoUploadToken){
		this.setImageUrl(url);
		this.setStatus(Status.PENDING);
		this.photoUploadToken = photoUploadToken;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public double getProgress() {
		return progress;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}

	public TaskHandler getTaskHandler() {
		return taskHandler;
	}

	public void setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
	}

	public Photo getPhoto() {
		return photo;
	}

	public void setPhoto(Photo photo) {
		this.photo = photo;
	}

	/**
	 * 开始
	 */
	public void start() {
		// Sets ONGOING before notifying the handler, so handlers see the new state.
		status = Status.ONGOING;
		if(this.taskHandler != null){
			this.taskHandler.onStarted(this);
		}
		this.uploadFile(this);
	}

	/**
	 * 失败
	 */
	public void failed(Exception e) {
		status = Status.FAILED;
		if(this.taskHandler != null){
			this.taskHandler.onFailure(e,this);
		}
		// Needs executeOnExecutor to have run first, or taskExecutor is null here.
		this.taskExecutor.onFailTaskExecutor(this);
	}
	
	/**
	 * 成功
	 * @param photo 照片
	 */
	public void succeed(Photo photo) {
		status = Status.SUCCEEDED;
		// Tells the executor before the handler, so the next queued task can start first.
		this.taskExecutor.onSucceedTaskExecutor(this);
		if(this.taskHandler != null){
			this.taskHandler.onSuccess(this,photo);
		}
	}

	/**
	 * 进度
	 * @param progress 进度值
	 */
	public void progress(double progress) {
		this.setProgress(progress);
		if(this.taskHandler != null){
			this.taskHandler.onProgress(this,progress);
		}
	}

	/**
	 * 取消
	 */
	public void cancelled() {
		status = Status.CANCELLED;
		this.taskExecutor.onCancelledTaskExecutor(this);
		if(this.taskHandler != null){
			this.taskHandler.onCancelled(this);
		}
	}

	/**
	 * 重置
	 */
	public void reset() {
		status = Status.PENDING;
		progress = 0;
		this.taskExecutor.onResetTaskExecutor(this);
		if(this.taskHandler != null){
			this.taskHandler.onReset(this);
		}
	}

	/**
	 * 执行任务
	 * @param taskExecutor 执行器
	 */
	public void executeOnExecutor(TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
		// The task is queued first, then the executor is asked to run queued tasks.
		this.taskExecutor.offer(this);
		this.taskExecutor.submitTask();
	}

	public enum Status {
		PENDING, SUSPEND, SUCCEEDED, FAILED, CANCELLED, ONGOING, CREATING
	}
	
	//*******************************************************
	/**
	 * 上传到七牛
	 * @param task
	 */
	private void uploadFile(final Task task) {
		String key = generateUrlPath();
		File data = new File(getImageUrl());
		// The task is passed in so the upload service can report progress on it.
		new QiniuUploadService(data, key, photoUploadToken, task, new UpCompletionHandler() {
			@Override
			public void complete(String key, ResponseInfo info, JSONObject response) {
				future(key, response);
			}
		});//服务开始
	}
	
	/**
	 * 事件完成后的工作，创建照片
	 * @param key 编号
	 * @param response 响应
	 */
	private void future(String key, JSONObject response) {

		// A null response means the upload failed, and failed() is called with no exception.
		if (response == null) {
			// 上传失败
			this.failed(null);
		} else {
			// 上传成功设置状态为以创建照片进行中
			LogDog.t();
			// CREATING marks that the upload succeeded and the photo record is now being created.
			this.status = Status.CREATING;
			createPhoto(key, this);// 七牛上传成功以后开始创建照片
		}
	}
	
	/**
	 * 创建照片
	 * @param key 编号
	 * @param task   任务
	 */
	private void createPhoto(final String key,final Task task) {
		new AsyncTask<Void, Void, Photo>() {
			@Override
			protected Photo doInBackground(Void... params) {
				PhotoService photoService = new PhotoService();
				Photo p = new Photo();
				// The stored photo url is the configured photoUrl with the upload key appended.
				p.setImagerUrl(AppConfig.photoUrl + key);
				p.setMessage(task.getPhoto()==null? "" : task.getPhoto().getMessage());
				LogDog.i(p.getMessage());
				try {
					return photoService.create(p);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Photo photo) {
				super.onPostExecute(photo);
				// A null result covers both a create error and a service that returned nothing; the
				// task fails once, here on the main thread.
				if(photo == null){
					//创建失败
					failed(null);
				}else{
					//创建成功
					succeed(photo);
				}
			}
		}.execute();
	}
}
