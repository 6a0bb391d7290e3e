/*
 * Builds popup windows through small factories: getWindowFactory picks a dialog or toast factory,
 * the dialog factory picks one of three builders by DialogBuilderType, and the caller fills in the
 * builder's text and buttons before show creates and displays the dialog. Each text setter falls
 * back to a preset constant when given null or an empty string. The inner classes are not static,
 * so they all share the Context given to the outer constructor. Calls go in the order
 * setDialogBuilderType, getBuilder, setters, then show.
 */
package com.dramenia.pigeon.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.widget.Toast;

public class NotificationWindow {
	/**
	 * Used by every builder for the AlertDialog.Builder or ProgressDialog it makes, and by the
	 * settings click to start an activity.
	 */
	private Context mContext;
	private static final String BUTTON_POSITIVE_SETTING = "设置";
	private static final String BUTTON_POSITIVE_DEFAULT = "确定";
	private static final String BUTTON_NEGATIVE_DEFAULT = "取消";
	private static final String TITLE_PROMPT_DEFAULT = "提示";
	private static final String TITLE_ERROR_DEFAULT = "警告";
	private static final String MESSAGE_LOADING_DEFAULT = "正在加载中，请稍后...";
	private static final String MESSAGE_NET_ERROR_DEFAULT = "手机没有网络,请检查是否打开网络";
	private static final String MESSAGE_DATA_ERROR_DEFAULT = "网络请求失败，参数或者网络有错误";

	// 生成窗口的种类，类型包括：Toast、Dialog等
	public enum WindowFactoryType {
		dialog, toast
	}

	/**
	 * 网络请求的弹窗有很多种类，这里包括如下： networkErrorDialog:网络错误的窗口
	 * dataErrorDialog：数据请求参数的出错（message、title、取消按钮要写死）
	 * loadingDialog：网络加载
	 * */
	public enum DialogBuilderType {
		networkErrorDialog, dataErrorDialog, loadingDialog
	}

	// 初始化Context
	public NotificationWindow(Context context) {
		mContext = context;
	}

	/**
	 * 根据类型生产不同工厂
	 * 
	 * @param windowFactoryType
	 *            表示哪种工厂
	 */
	public IWindowFactory getWindowFactory(WindowFactoryType windowFactoryType) {
		if (windowFactoryType == WindowFactoryType.dialog) {
			return new DialogFactory();
		} else if (windowFactoryType == WindowFactoryType.toast) {
			return new ToastFactory();
		}
		// Reached only when the argument is null, since both enum values are handled above.
		return null;
	}

	public interface IWindowFactory<T> {
		/**
		 * 获得所对应的弹窗，由弹窗工厂制造
		 * 
		 * @return 返回一个弹窗的builder
		 * */
		public IWindowBuilder<T> getBuilder();

		/**
		 * 弹窗的显示
		 * */
		public void show();

	}

	public interface IWindowBuilder<T> {
		/**
		 * 创建弹窗
		 * */
		public T create();
	}

	/**
	 * 创建dialog的build
	 */
	public abstract class IDialogBuilder implements IWindowBuilder {
		@Override
		public abstract Dialog create();
	}

	/**
	 * dialog的工厂类
	 * */
	public class DialogFactory implements IWindowFactory {
		/**
		 * Set only by getBuilder, so show needs getBuilder called first; with no type set it stays
		 * null.
		 */
		private IDialogBuilder builder;
		// 创建对话框的类型
		private DialogBuilderType dialogBuilderType;

		/**
		 * 设置Dialog builder的类型，种类有限, networkErrorDialog:网络错误的窗口 dataErrorDialog：数据请求参数的出错（message、title、取消按钮要写死）
		 * loadingDialog：网络加载
		 * */
		public DialogFactory setDialogBuilderType(DialogBuilderType dialogBuilderType) {
			this.dialogBuilderType = dialogBuilderType;
			return this;
		}

		@Override
		public void show() {
			// Calls create again on each show; the alert builders make a new Dialog each time,
			// while the loading builder hands back its one ProgressDialog.
			builder.create().show();
		}

		@Override
		public IDialogBuilder getBuilder() {
			// Each call makes a fresh builder, so settings made on a builder from an earlier call
			// are not carried over.
			if (dialogBuilderType == DialogBuilderType.dataErrorDialog) {
				builder = new DataErrorDialogBuilder();
			}
			if (dialogBuilderType == DialogBuilderType.networkErrorDialog) {
				builder = new NetworkErrorDialogBuilder();
			}
			if (dialogBuilderType == DialogBuilderType.loadingDialog) {
				builder = new LoadingDialogBuilder();
			}
			return builder;
		}
	}

	/**
	 * 用于创建Dialog
	 * */
	public class DataErrorDialogBuilder extends IDialogBuilder {
		private AlertDialog.Builder dialogBuild;

		public DataErrorDialogBuilder() {
			dialogBuild = new AlertDialog.Builder(mContext);
		}

		/**
		 * 设置message
		 * */
		public DataErrorDialogBuilder setMessage(String content) {
			// setMessage(null) and setMessage("") both end in MESSAGE_DATA_ERROR_DEFAULT; any
			// other text, even a single space, is shown as given.
			if (content != null && !content.equals("")) {
				dialogBuild.setMessage(content);
			} else {
				dialogBuild.setMessage(MESSAGE_DATA_ERROR_DEFAULT);
			}
			return this;
		}

		/**
		 * 设置title
		 * */
		public DataErrorDialogBuilder setTitle(String content) {
			if (content != null && !content.equals("")) {
				dialogBuild.setTitle(content);
			} else {
				dialogBuild.setTitle(TITLE_ERROR_DEFAULT);
			}
			return this;
		}

		/**
		 * 设置取消按钮设置
		 * */
		public DataErrorDialogBuilder setNegativeButton(String negativeTitle, DialogInterface.OnClickListener listener) {
			if (negativeTitle != null && !negativeTitle.equals("")) {
				// The listener is passed through in both branches; only the label falls back to
				// the default.
				dialogBuild.setNegativeButton(negativeTitle, listener);
			} else {
				dialogBuild.setNegativeButton(BUTTON_NEGATIVE_DEFAULT, listener);
			}
			return this;
		}

		/**
		 * 设置取positiv按钮
		 * */
		public DataErrorDialogBuilder setPositiveButton(String positiveTitle, DialogInterface.OnClickListener listener) {
			if (positiveTitle != null && !positiveTitle.equals("")) {
				dialogBuild.setPositiveButton(positiveTitle, listener);
			} else {
				dialogBuild.setPositiveButton(BUTTON_POSITIVE_DEFAULT, listener);
			}
			return this;
		}

		@Override
		public Dialog create() {
			return dialogBuild.create();
		}
	}

	/**
	 * 创建网络错误对话弹窗
	 * */
	public class NetworkErrorDialogBuilder extends IDialogBuilder {
		private AlertDialog.Builder dialogBuild;

		public NetworkErrorDialogBuilder() {
			dialogBuild = new AlertDialog.Builder(mContext);
		}

		public NetworkErrorDialogBuilder setMessage(String content) {
			if (content != null && !content.equals("")) {
				dialogBuild.setMessage(content);
			} else {
				dialogBuild.setMessage(MESSAGE_NET_ERROR_DEFAULT);
			}
			return this;
		}

		public NetworkErrorDialogBuilder setTitle(String content) {
			if (content != null && !content.equals("")) {
				dialogBuild.setTitle(content);
			} else {
				dialogBuild.setTitle(TITLE_PROMPT_DEFAULT);
			}
			return this;
		}

		public NetworkErrorDialogBuilder setNegativeButton(String negativeTitle, DialogInterface.OnClickListener listener) {
			if (negativeTitle != null && !negativeTitle.equals("")) {
				dialogBuild.setNegativeButton(negativeTitle, listener);
			} else {
				dialogBuild.setNegativeButton(BUTTON_NEGATIVE_DEFAULT, listener);
			}
			return this;
		}

		public NetworkErrorDialogBuilder setPositiveButton(String positiveTitle, DialogInterface.OnClickListener listener) {
			if (positiveTitle != null && !positiveTitle.equals("")) {
				dialogBuild.setPositiveButton(positiveTitle, listener);
			} else {
				// With no title and no listener the button gets the settings label and opens
				// wireless settings; a caller's listener replaces that action but keeps the
				// settings label.
				if (listener == null) {
					dialogBuild.setPositiveButton(BUTTON_POSITIVE_SETTING, new SettingDialogOnClick());
				} else {
					dialogBuild.setPositiveButton(BUTTON_POSITIVE_SETTING, listener);
				}
			}
			return this;
		}

		@Override
		public Dialog create() {
			return dialogBuild.create();
		}

		/**
		 * 用于点击直接跳转到网络设置页面
		 * */
		private class SettingDialogOnClick implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				// Needed because mContext may not be an Activity, and starting an activity from a
				// non-Activity context without this flag throws.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		}

	}

	/**
	 * 创建正在加载弹窗对话框
	 * */
	public class LoadingDialogBuilder extends IDialogBuilder {
		private ProgressDialog progressDialog;

		public LoadingDialogBuilder() {
			progressDialog = new ProgressDialog(mContext);
			// Both default to false here, so the loading dialog closes only from code unless the
			// setters below change them.
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
		}

		public LoadingDialogBuilder setMessage(String message) {
			if (message != null && !message.equals("")) {
				progressDialog.setMessage(message);
			} else {
				progressDialog.setMessage(MESSAGE_LOADING_DEFAULT);
			}
			return this;
		}

		public LoadingDialogBuilder setCanceledOnTouchOutside(boolean cancel) {
			progressDialog.setCanceledOnTouchOutside(cancel);
			return this;
		}

		/**
		 * 设置是否可以取消，默认为false
		 * */
		public LoadingDialogBuilder setCancelable(boolean flag) {
			progressDialog.setCancelable(flag);
			return this;
		}

		@Override
		public Dialog create() {
			// Built once in the constructor, so each create returns the same instance with
			// whatever the setters changed beforehand.
			return progressDialog;
		}
	}

	public class ToastFactory implements IWindowFactory {
		ToastBuilder windowBuilder;

		@Override
		public IWindowBuilder getBuilder() {
			// A new ToastBuilder replaces the previous one on each call.
			windowBuilder = new ToastBuilder();
			return windowBuilder;
		}

		@Override
		public void show() {
			// Uses the builder from the latest getBuilder call, so getBuilder must run first.
			windowBuilder.create().show();
		}

		public class ToastBuilder implements IWindowBuilder {
			private Toast toast;
			private LayoutInflater inflate;

			@Override
			public Toast create() {
				return null;
			}

		}
	}

}
