/*
 * Shows a full-width popup, as soon as it is constructed, for choosing which notices to list. It
 * offers a "mine" text view, an "all" header row, and one row per Clazz. After inflation,
 * initViews must run first because initListeners and initData use the views it assigns. The active
 * choice in sort is shown in black and is matched against two literal labels or against a class id
 * as text. A pick calls the matching Listener method when a listener is set, then dismisses the
 * popup.
 */
package com.dramenia.pigeon.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.utils.LogDog;
import com.dramenia.pigeon.utils.ModelAdapter;

import java.util.List;

/**
 * 
 * @Description: [通知分类的PopWindow]
 */
public class PostSortPopWindow extends PopupWindow {
	/**
	 * Initialize context.
	 */
	private Context context;
	/**
	 * View
	 */
	private View view;

	/**
	 * Classification of the listView.
	 */
	private ListView listView;

	/**
	 * List of class.
	 */
	private List<Clazz> clazzList;

	/**
	 * linearLayout
	 */
	private LinearLayout contentLinearLayout;

	/**
	 * Mine TextView.
	 */
	private TextView myPostTextView;

	/**
	 * ModelAdapter.
	 */
	private ModelAdapter<Clazz> adapter;
	/**
	 * String sort.
	 */
	private String sort;

	/**
	 * Initialize listener.
	 */
	private Listener listener;

	/**
	 * Initialize PopWindow.
	 */
	@SuppressLint("InflateParams")
	public PostSortPopWindow(Context context, View v,
			List<Clazz> clazzList, String sort) {
		this.context = context;
		this.clazzList = clazzList;
		this.sort = sort;
		// Inflated without a parent, so the root's layout params are dropped; the popup's own
		// width and height below govern its size.
		view = View.inflate(context,
				R.layout.activity_post_sort_popwindow_list, null);
		initViews();
		initListeners();
		initData();
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可获取焦点
		this.setFocusable(true);
		// With the non-null background set below, this lets an outside touch or the back key close
		// the popup.
		this.setOutsideTouchable(true);
		// 设置弹出窗体的View
		this.setContentView(view);
		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		this.setBackgroundDrawable(dw);
		// Shown during construction, 132 pixels below the top of v's window, so a listener can
		// only be attached after the popup is visible; until then a pick just dismisses it.
		this.showAtLocation(v, Gravity.TOP, 0, 132);
		this.update();
	}

	/**
	 * Initialize views.
	 */
	private void initViews() {
		LinearLayout linearLayout_content = (LinearLayout) view
				.findViewById(R.id.ll_content);
		listView = (ListView) view.findViewById(R.id.lv_listview);

		// 设置popwindow高度，最多显示9个分类
		ViewGroup.LayoutParams lp = listView.getLayoutParams();
		// Above nine classes the list is pinned at 632 pixels and scrolls. For example, 12 classes
		// get 632, while 5 keep the layout's own height. A null clazzList throws here.
		if (clazzList.size() > 9) {
			lp.height = 632;
			listView.setLayoutParams(lp);
		}

		contentLinearLayout = (LinearLayout) view
				.findViewById(R.id.ll_content);
		// 加载动画
		Animation shakeAnim = AnimationUtils.loadAnimation(context,
				R.anim.alpha);
		contentLinearLayout.startAnimation(shakeAnim);

		myPostTextView = (TextView) view.findViewById(R.id.tv_mypost);
		// sort must be non-null; only this exact literal highlights the mine entry.
		if (sort.equals("我的通知")) {
			LogDog.i(sort);
			myPostTextView
					.setBackgroundColor(context.getResources()
							.getColor(R.color.black));
		}
		View headerView = LayoutInflater.from(context).inflate(
				R.layout.activity_post_sort_popwindow_list_item, null);

		if (sort.equals("全部通知")) {
			headerView.findViewById(R.id.ll_item_view).setBackgroundColor(
					context.getResources().getColor(R.color.black));
		}

		// Added before setAdapter, which older ListView versions require. The header becomes
		// position 0, so row p shows clazzList at p - 1.
		listView.addHeaderView(headerView);

	}

	/**
	 * Initialize listeners.
	 */
	private void initListeners() {
		// 点击整个popwindow或者按返回键dismiss
		contentLinearLayout.setOnClickListener((v) -> {
			hidePopwindow();
		});

		// 我的发布
		myPostTextView.setOnClickListener((v) -> {
			myPostClickListener();
		});
	}

	/**
	 * 
	 * [隐藏PopWindow]
	 */
	private void hidePopwindow() {
		this.dismiss();
	}

	/**
	 * Initialize data.
	 */
	private void initData() {
		adapter = new ModelAdapter<Clazz>(context,
				R.layout.activity_post_sort_popwindow_list_item, clazzList) {
			@Override
			protected void bindModelToView(Clazz clazz, View view) {
				// The else branch resets recycled rows so that a reused highlighted row does not
				// stay black. A class is highlighted when sort equals its id as a string.
				if (sort.equals(clazz.getId().toString())) {
					view.findViewById(R.id.ll_item_view).setBackgroundColor(
							context.getResources().getColor(R.color.black));
				} else {
					view.findViewById(R.id.ll_item_view).setBackgroundColor(
							Color.TRANSPARENT);

				}
				$(view).textView(R.id.tv_class_name).setText(clazz.getName());
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// The header-wrapping adapter returned here gives null for the header row, so null
				// selects the all-notices branch.
				Clazz clazz = (Clazz) adapter.getAdapter().getItem(position);
				LogDog.i(position);
				if (clazz == null) { // All classes
					allPostClickListener();
				} else {
					setPostSortClickListener(clazz);
				}
			}
		});
	}

	/**
	 * To get listener.
	 */
	public Listener getListener() {
		return listener;
	}

	/**
	 * To set the listener.
	 * 
	 * @param listener
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Interface definition.
	 * 
	 */
	public interface Listener {
		/** Mine. */
		void MyPostListener();

		/** All classes. */
		void AllPostListener();

		/** Click the classification. */
		void PostClassification(Clazz clazz);
	}

	/**
	 * The three handlers notify the listener only if one is set, and dismiss the popup regardless.
	 */
	private void myPostClickListener() {
		if (listener != null) {
			listener.MyPostListener();
		}
		this.dismiss();
	}

	private void allPostClickListener() {
		if (listener != null) {
			listener.AllPostListener();
		}
		this.dismiss();

	}

	private void setPostSortClickListener(Clazz clazz) {
		if (listener != null) {
			listener.PostClassification(clazz);
		}
		this.dismiss();
	}

}
