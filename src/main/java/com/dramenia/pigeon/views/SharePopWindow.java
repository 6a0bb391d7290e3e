/*
 * Builds a full-screen popup from layout_share_pop_window and shows it at the bottom of the parent
 * while it is being constructed. Callers then attach handlers to the two share rows through
 * chained setters. The cancel text and the ll_outside view both close the window.
 */
package com.dramenia.pigeon.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dramenia.pigeon.R;

public class SharePopWindow  extends PopupWindow{
	private PopupWindow mPopupWindow;
	private LinearLayout mRootLayout;
	private LinearLayout shareToWxFriendLinearLayout,shareToWxTimelineLinearLayout,outsideLinearLayout;
	private RadioGroup.LayoutParams mLayoutParams;
	private TextView cancelTextView;
	private View mParent;
	
	/**
	 * The window is already on screen when the constructor returns, so share listeners are
	 * attached afterwards to a visible window.
	 */
	public SharePopWindow(Context context, View parent){
        mParent = parent;
        
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootLayout = (LinearLayout) inflator.inflate(R.layout.layout_share_pop_window, null);
        // initView must run before initListeners, which uses cancelTextView and
        // outsideLinearLayout as soon as initView has looked them up.
        initView();
        initListeners();
        
        setWidth(RadioGroup.LayoutParams.MATCH_PARENT);
        setHeight(RadioGroup.LayoutParams.MATCH_PARENT);
        // Focusable lets the window take focus from the activity below while it is shown.
        setFocusable(true);
        setOutsideTouchable(true);
        
        setContentView(mRootLayout);
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        update();
    }
	
	private void initView() {
		shareToWxFriendLinearLayout = (LinearLayout) mRootLayout.findViewById(R.id.ll_wx_friend);
		shareToWxTimelineLinearLayout = (LinearLayout) mRootLayout.findViewById(R.id.ll_wx_timeline);
		cancelTextView = (TextView) mRootLayout.findViewById(R.id.tv_cancel);
		outsideLinearLayout = (LinearLayout) mRootLayout.findViewById(R.id.ll_outside);
	}
	
	/**
	 * Returns this so both share listeners can be set in one chained expression.
	 */
	public SharePopWindow setShareToWxFriendClickListener(View.OnClickListener listener) {
		shareToWxFriendLinearLayout.setOnClickListener(listener);
		return this;
	}
	
	public SharePopWindow setShareToWxTimelineClickListener(View.OnClickListener listener) {
		shareToWxTimelineLinearLayout.setOnClickListener(listener);
		return this;
	}
	
	private void initListeners() {
		// Tapping either the cancel text or the ll_outside view closes the window.
		cancelTextView.setOnClickListener(v -> dismiss());
		outsideLinearLayout.setOnClickListener(v -> dismiss());
	}
}
