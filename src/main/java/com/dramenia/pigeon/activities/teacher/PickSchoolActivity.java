/*
 * Teacher school picker that adds a create-school entry to the inherited search screen. The create
 * link and the inherited create button both open CreateSchoolActivity. Each carries the incoming
 * request with a new School named after the current search text.
 */
package com.dramenia.pigeon.activities.teacher;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.PickSchoolBaseActivity;
import com.dramenia.pigeon.models.ClassRequest;
import com.dramenia.pigeon.models.School;

/**
 * Pick School Activity
 * 
 * for Teacher
 * 
 */
public class PickSchoolActivity extends PickSchoolBaseActivity {

	private TextView createSchoolTextView;
	private LinearLayout createSchoolLinearLayout;
	private TextView createSchoolTipsTextView;

	@Override
	protected void initViews() {
		super.initViews();
		createSchoolTextView = (TextView) findViewById(R.id.tv_create_school);
		createSchoolLinearLayout = (LinearLayout) findViewById(R.id.ll_create_school);
		createSchoolLinearLayout.setVisibility(View.VISIBLE);
		createSchoolTipsTextView = (TextView) findViewById(R.id.tv_create_school_tips);
		createSchoolTipsTextView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initListeners() {
		// Both listeners rely on initViews having run, because createSchoolTextView is assigned
		// there.
		super.initListeners();
		createSchoolTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCreateSchoolActivity();
			}
		});
		// The inherited create button gets the same action, so both entry points build the request
		// the same way.
		createSchoolButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCreateSchoolActivity();
			}
		});
	}

	/**
	 * 启动创建学校的Activity
	 */
	private void startCreateSchoolActivity() {
		Intent intent = new Intent(this, CreateSchoolActivity.class);
		ClassRequest classRequest = (ClassRequest) getIntent()
				.getSerializableExtra("request");
		School school = new School();
		// A fresh School is built on each tap: searching 'No. 5 School' gives a school with just
		// that name set here.
		school.setName(searchEditText.getText().toString());
		classRequest.setSchool(school);
		intent.putExtra("request", classRequest);
		startActivity(intent);
	}

}
