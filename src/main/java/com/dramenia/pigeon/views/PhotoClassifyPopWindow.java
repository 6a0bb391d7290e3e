/*
 * A drop-down popup for choosing which photos to show: a "my photos" row, an "all photos" list
 * header, and one row per Clazz. The constructor inflates the layout, wires the views, listeners
 * and adapter, then shows itself at once near the top of parent. The current selection string
 * classify is matched against row labels or Clazz ids to highlight a row. Each choice calls the
 * optional Listener and then dismisses. Tapping the surrounding content area dismisses with no
 * callback.
 */
package com.dramenia.pigeon.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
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
 * 照片的分类选取器
 */
public class PhotoClassifyPopWindow extends PopupWindow
{
	private View view;
	private Context context;
	private ListView listView;
	private TextView myphoto;
	private LinearLayout contentLinearLayout;
	private ModelAdapter<Clazz> adapter;
	private List<Clazz> clazzList;
	private Listener listener;
	private static final String MYPHOTO = "我的照片";
	private static final String ALLPHOTO = "全部照片";
	private String classify;

	public PhotoClassifyPopWindow(Context context, View parent, List<Clazz> clazzs, String classify)
	{
		this.context = context;
		clazzList = clazzs;
		this.classify = classify;
		// initViews must run first, because the listener and data setup use the views it finds.
		view = View.inflate(context, R.layout.activity_post_classify_popwindow_list, null);
		initViews();
		initListeners();
		initData();

		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setContentView(view);
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The popup shows itself at the top, 132 px down. The listener is read at click time, so
		// calling setListener after construction still takes effect.
		this.showAtLocation(parent, Gravity.TOP, 0, 132);
		this.update();
	}

	private void initViews()
	{
		listView = (ListView) view.findViewById(R.id.lv_listview);
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// With more than 9 classes, the list is capped at 632 raw pixels. Otherwise it keeps its
		// layout height.
		if (clazzList.size()>9)
		{ 
			params.height = 632;
			listView.setLayoutParams(params); 
		}
		contentLinearLayout = (LinearLayout) view.findViewById(R.id.ll_content);
		myphoto = (TextView) view.findViewById(R.id.tv_mypost);
		myphoto.setText(MYPHOTO);
		// classify must be non-null here and in the adapter, since equals is called on it.
		if (classify.equals(MYPHOTO))
		{
			myphoto.setBackgroundColor(context.getResources().getColor(R.color.font_secondary));
		}
		Animation alpha = AnimationUtils.loadAnimation(context, R.anim.alpha);
		contentLinearLayout.startAnimation(alpha);
		// This local view shadows the field and reuses the list-item layout for the "all photos"
		// header.
		View view = LayoutInflater.from(context).inflate(R.layout.activity_post_classify_popwindow_list_item, null);
		((TextView) view.findViewById(R.id.tv_class_name)).setText(ALLPHOTO);
		if (classify.equals(ALLPHOTO))
		{
			view.findViewById(R.id.ll_item_view).  setBackgroundColor(context.getResources().getColor(R.color.font_secondary));
		}
		// The header is added before setAdapter in initData, which older ListView versions
		// require.
		listView.addHeaderView(view);
	}

	private void initListeners()
	{
		// Taps on the content area outside the rows close the popup without notifying the
		// listener.
		contentLinearLayout.setOnClickListener((v) -> dismiss());
		myphoto.setOnClickListener((v) -> onMyPhotoClick());
	}

	private void initData()
	{
		adapter =new ModelAdapter<Clazz>(context, R.layout.activity_post_classify_popwindow_list_item, clazzList)
		{
			@Override
			protected void bindModelToView(Clazz model, View view)
			{
				// The highlight or transparent background is set in both branches, so a recycled
				// row never keeps an earlier highlight.
				if (classify.equals(model.getId().toString()))
				{
					view.findViewById(R.id.ll_item_view).setBackgroundColor(context.getResources().getColor(R.color.font_secondary));
				}else {
					view.findViewById(R.id.ll_item_view).setBackgroundColor(Color.TRANSPARENT);
				}
				$(view).textView(R.id.tv_class_name).setText(model.getName());
			}
		};

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions include the header, so position 0 is the "all photos" header. That
				// header was added without data, so getItem returns null and the null branch is
				// taken.
				Clazz clazzs = (Clazz) parent.getAdapter().getItem(position);
				LogDog.i(position);
				if (clazzs == null)
				{
					onAllPhotoClick();
				}
				else
				{
					onPhotoClassClick(clazzs);
				}
			}
		});
	}

	public Listener getListener()
	{
		return listener;
	}

	public void setListener(Listener l)
	{
		this.listener = l;
	}

	private void onMyPhotoClick()
	{
		if (listener != null)
		{
			listener.onMyPhoto();
		}
		dismiss();
	}

	private void onAllPhotoClick()
	{
		if (listener != null)
		{
			listener.onAllPhoto();
		}
		dismiss();
	}

	private void onPhotoClassClick(Clazz clazz)
	{
		if (listener != null)
		{
			listener.onPhotoClass(clazz);
		}
		dismiss();
	}

	/**
	 * Receives the chosen filter: all photos, my photos, or one class. Exactly one method is
	 * called per choice, just before dismissal.
	 */
	public interface Listener
	{
		void onAllPhoto();

		void onMyPhoto();

		void onPhotoClass(Clazz clazz);
	}
}
