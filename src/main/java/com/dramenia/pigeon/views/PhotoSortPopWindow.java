/*
 * Shows a full-width drop-down popup that lets the user choose how photos are filtered. The popup
 * appears as soon as it is constructed. It offers a fixed "my photos" text view, an "all photos"
 * header row, and one row per Clazz. The constructor inflates the layout, then runs initViews,
 * initListeners and initData in that order, because each uses views found by the one before it.
 * The current choice, passed in as sort, is painted black; it is matched against the two fixed
 * labels or against a class id as text. Each pick calls the matching Listener method when one is
 * set, then dismisses the popup.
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
 * @Description: [照片分类的PopWindow]
 */
public class PhotoSortPopWindow extends PopupWindow {
	/**
	 * Used as the mine label and also compared with sort, so a caller selects this entry by
	 * passing exactly this string.
	 */
	private static final String MYPHOTO = "我的照片";
	private static final String ALLPHOTO = "全部照片";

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
	private TextView myphoto;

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
	public PhotoSortPopWindow(Context context, View v,
			List<Clazz> clazzList, String sort) {
		this.context = context;
		this.clazzList = clazzList;
		this.sort = sort;
		// Inflated with no parent, so the layout's root params are ignored and the width and
		// height set on the popup below decide its size.
		view = View.inflate(context,
				R.layout.activity_post_sort_popwindow_list, null);
		// Order matters: initListeners reads contentLinearLayout and myphoto, and initData reads
		// listView, all of which are assigned in initViews.
		initViews();
		initListeners();
		initData();
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可获取焦点
		this.setFocusable(true);
		// Together with the non-null background set below, this lets a touch outside the popup or
		// the back key dismiss it.
		this.setOutsideTouchable(true);
		// 设置弹出窗体的View
		this.setContentView(view);
		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		this.setBackgroundDrawable(dw);
		// Shown during construction, 132 pixels below the top of v's window, so setListener can
		// only be called once the popup is already visible; a pick made before that only dismisses
		// it.
		this.showAtLocation(v, Gravity.TOP, 0, 132);
		this.update();
	}

	/**
	 * Initialize views.
	 */
	private void initViews() {
		listView = (ListView) view.findViewById(R.id.lv_listview);
		// 设置popwindow高度，最多显示9个分类
		ViewGroup.LayoutParams lp = listView.getLayoutParams();
		// More than nine classes fixes the list at 632 pixels so that it scrolls. For example, 10
		// classes get 632, while 9 keep the layout's own height. A null clazzList throws here.
		if (clazzList.size() > 9) {
			lp.height = 632;
			listView.setLayoutParams(lp);
		}
		contentLinearLayout = (LinearLayout) view
				.findViewById(R.id.ll_content);

		myphoto = (TextView) view.findViewById(R.id.tv_mypost);
		myphoto.setText(MYPHOTO);
		// sort must be non-null; when it does not match, the default background stays.
		if (sort.equals(MYPHOTO)) {
			myphoto.setBackgroundColor(context.getResources().getColor(
					R.color.black));
		}

		// 加载动画
		Animation shakeAnim = AnimationUtils.loadAnimation(context,
				R.anim.alpha);
		contentLinearLayout.startAnimation(shakeAnim);
		View headerView = LayoutInflater.from(context).inflate(
				R.layout.activity_post_sort_popwindow_list_item, null);
		TextView headtextView = (TextView) headerView
				.findViewById(R.id.tv_class_name);
		headtextView.setText(ALLPHOTO);
		if (sort.equals(ALLPHOTO)) {
			headerView.findViewById(R.id.ll_item_view)
					.setBackgroundColor(
							context.getResources().getColor(R.color.black));
		}
		// The header takes position 0, so in onItemClick row p maps to clazzList at p - 1. It is
		// added before setAdapter, which older ListView versions require.
		listView.addHeaderView(headerView);
	}

	/**
	 * Initialize listeners.
	 */
	private void initListeners() {
		// 点击整个popwindow或者按返回键dismiss
		contentLinearLayout.setOnClickListener((v) -> {
			dismiss();
		});

		// 我的照片
		myphoto.setOnClickListener((v) -> {
			myPhotoClickListener();
		});
	}
	/**
	 * Initialize data.
	 */
	private void initData() {
		adapter = new ModelAdapter<Clazz>(context,
				R.layout.activity_post_sort_popwindow_list_item, clazzList) {
			@Override
			protected void bindModelToView(Clazz clazz, View view) {
				// Rows are recycled, so every bind sets the background either way; without the
				// else branch, a reused highlighted row would stay black. The id is compared as
				// text, so for a class pick sort holds the id's string form.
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
				// getAdapter returns the header-wrapping adapter, which yields null for the header
				// row, so null here means the all-photos row.
				Clazz clazz = (Clazz) adapter.getAdapter().getItem(position);
				LogDog.i(position);
				if (clazz == null) { // All classes
					allPhotoClickListener();
				} else {
					setPhotoClassificationClickListener(clazz);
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
		void MyPhotoListener();

		/** All classes. */
		void AllPhotoListener();

		/** Click the classification. */
		void PhotoClassification(Clazz clazz);
	}

	/**
	 * Each of these three handlers notifies the listener only when one is set, and dismisses the
	 * popup in every case.
	 */
	private void myPhotoClickListener() {
		if (listener != null) {
			listener.MyPhotoListener();
		}
		this.dismiss();
	}

	private void allPhotoClickListener() {
		if (listener != null) {
			listener.AllPhotoListener();
		}
		this.dismiss();

	}

	private void setPhotoClassificationClickListener(Clazz clazz) {
		if (listener != null) {
			listener.PhotoClassification(clazz);
		}
		this.dismiss();
	}

}
