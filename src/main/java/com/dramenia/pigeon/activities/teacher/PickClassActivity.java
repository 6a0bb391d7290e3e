/*
 * Teacher variant of the class picker with a create-class entry. initViews reveals the create
 * section and shows the teacher tip instead of the parent one. Tapping the entry forwards the
 * incoming request to CreateClassActivity with a new class named after the current search text.
 */
package com.dramenia.pigeon.activities.teacher;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.PickClassBaseActivity;
import com.dramenia.pigeon.models.ClassRequest;
import com.dramenia.pigeon.models.Clazz;

public class PickClassActivity extends PickClassBaseActivity {

	private TextView createClassTextView;
	private LinearLayout createClassLinearLayout;
	private TextView parentCreateClassTextView;
	private TextView teacherCreateClassTextView;

	@Override
	protected void initViews() {
		super.initViews();

		createClassTextView = (TextView) findViewById(R.id.tv_create_class);
		createClassLinearLayout = (LinearLayout) findViewById(R.id.ll_create_class);
		createClassLinearLayout.setVisibility(View.VISIBLE);

		parentCreateClassTextView = (TextView) findViewById(R.id.tv_parent_create_class_tips);
		teacherCreateClassTextView = (TextView) findViewById(R.id.tv_teacher_create_class_tips);
		parentCreateClassTextView.setVisibility(View.GONE);
		teacherCreateClassTextView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initListeners() {
		// createClassTextView is only assigned in initViews, so initViews has to run before this.
		super.initListeners();

		createClassTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCreateClassActivity();
			}
		});
	}

	private void startCreateClassActivity() {
		Intent intent = new Intent();
		intent.setClass(this, CreateClassActivity.class);
		// The request from this screen's own intent is forwarded with the class attached; e.g.
		// after searching 'Class 3', create sends a request whose class is named 'Class 3'.
		ClassRequest request = (ClassRequest) getIntent().getSerializableExtra(
				"request");
		Clazz clazz = new Clazz();
		clazz.setName(searchEditText.getText().toString());
		request.setClazz(clazz);
		intent.putExtra("request", request);
		startActivity(intent);
	}

}
