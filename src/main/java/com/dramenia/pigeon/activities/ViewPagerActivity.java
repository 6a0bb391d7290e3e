/*
 * Shows swipeable intro slides the first time each app version runs, then hands off to
 * LauncherActivity. onCreate compares the version saved in shared preferences with the current
 * one. When they differ, it fills the pager with the teacher or parent slide set, chosen by
 * package name; otherwise it launches straight away. startLaunchActivity records the current
 * version, so later starts skip the slides until the version changes.
 */
package com.dramenia.pigeon.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.config.Constants;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerActivity extends Activity {

	private ViewPager viewPager;
	private ImageView imageView;
	private int[] imageResId;
	private List<ImageView> imageViews;
	/**
	 * Used as the shared preferences file name.
	 */
	private String VERSION = "verion";
	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_pager);
		sharedPreferences = getSharedPreferences(VERSION, MODE_PRIVATE);
		initViews();
		// With nothing saved yet, the default "0" is compared, so a fresh install sees the slides
		// unless the app version is itself "0".
		String version = sharedPreferences.getString("versionCode", "0");
		if (!version.equals(Constants.getAppVersion())) {
			if (PigeonApplication.getInstance().getPackageName().equals("com.dramenia.pigeon.Teacher")) {
				initTeacherData();
			} else {
				initParentData();
			}

		}else{
			startLaunchActivity();
		}


	}

	private void initViews() {
		viewPager = (ViewPager) findViewById(R.id.pager);
	}


	private void initTeacherData() {
		// The length of imageResId drives the adapter's page count, here four.
		imageResId = new int[]{R.drawable.slide1, R.drawable.slide2, R.drawable.slide3, R.drawable.slide4};
		imageViews = new ArrayList<ImageView>();
		for (int i = 0; i < imageResId.length; i++) {
			imageView = new ImageView(this);
			imageView.setImageResource(imageResId[i]);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageViews.add(imageView);
		}
		viewPager.setAdapter(new MyAdapter());
		// After the loop, imageView refers to the last slide, so only the final page launches the
		// app when tapped. Setting its image again repeats what the loop already did.
		imageView.setImageResource(imageResId[3]);
		imageView.setOnClickListener((v) -> startLaunchActivity());
	}


	private void initParentData() {
		imageResId = new int[]{R.drawable.p_slide1, R.drawable.p_slide2, R.drawable.p_slide3};
		imageViews = new ArrayList<ImageView>();
		for (int i = 0; i < imageResId.length; i++) {
			imageView = new ImageView(this);
			imageView.setImageResource(imageResId[i]);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageViews.add(imageView);
		}
		viewPager.setAdapter(new MyAdapter());
		imageView.setImageResource(imageResId[2]);
		imageView.setOnClickListener((v) -> startLaunchActivity());

	}

	private void startLaunchActivity() {
		Intent intent = new Intent(ViewPagerActivity.this, LauncherActivity.class);
		startActivity(intent);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("versionCode", Constants.getAppVersion());// 第二次登陆时=app版本号
		// commit writes synchronously, so the version is saved before finish closes this screen.
		editor.commit();
		finish();
	}


	private class MyAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imageResId.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
			// Pages are the prebuilt ImageViews. They are added on demand and removed in
			// destroyItem, but never recreated.
			return imageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

	}

}
