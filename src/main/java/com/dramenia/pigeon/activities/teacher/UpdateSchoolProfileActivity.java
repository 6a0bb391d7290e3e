/*
 * Lets the user rename the School object passed in the "school" intent extra. onCreate reads that
 * object, starts a background load, then builds the name field and the action bar, whose Save
 * button copies the trimmed text into the same School instance and asks the service worker manager
 * to submit. loadInBackground fetches schools for the school's id and shows how many came back in
 * the tips text. submitInBackground sends the School through SchoolService.putSchool and closes
 * the screen on a non-null reply.
 */
package com.dramenia.pigeon.activities.teacher;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.models.ApplicationException;
import com.dramenia.pigeon.models.School;
import com.dramenia.pigeon.services.SchoolService;
import com.dramenia.pigeon.utils.LogDog;

import java.util.List;

public class UpdateSchoolProfileActivity extends BaseActivity {
	private School school;

	private EditText schoolEditText;

	private TextView tipsText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_school_profile);

		// Must be set before initViews, which dereferences it to prefill the name, and before the
		// background work that sends or queries it.
		school = (School) getIntent().getSerializableExtra("school");
		getServiceWorkerManager().load();
		initViews();
		initActionBar();
	}

	protected void initActionBar() {
		customizeActionBar()
			.setLeftButtonIcon(0)
			.setLeftButtonText("取消")
			.setTitle("修改学校")
			.setRightButtonText("保存")
			.setRightButtonClickListener((View v) -> submit())
			.show();
	}

	protected void initViews() {
		schoolEditText = (EditText) this.findViewById(R.id.et_school_name);
		schoolEditText.setText(school.getName());
		// Places the cursor after the prefilled name.
		schoolEditText.setSelection(schoolEditText.length());
		tipsText = (TextView) this.findViewById(R.id.tv_tips);
	}

	private void submit() {
		// The edited name is written into the shared School instance, so submitInBackground sends
		// it without a separate copy.
		school.setName(schoolEditText.getText().toString().trim());
		getServiceWorkerManager().submit();
	}

	@Override
	public void submitInBackground() throws Exception {
		super.submitInBackground();
		SchoolService service = new SchoolService();
		try {
			// A non-null reply counts as success and closes the screen; null shows the failure
			// toast.
			if (service.putSchool(school) != null) {
				runOnUiThread(() -> backMyClassListActivity());
			} else {
				runOnUiThread(() -> showMessageToast("修改失败!"));
			}
		} catch (Exception e) {
			// An ApplicationException is only logged and swallowed, so the user sees no toast; any
			// other exception shows the toast and is rethrown.
			if (e instanceof ApplicationException) {
				ApplicationException ex = (ApplicationException) e;
				LogDog.i(ex.getError().getMessage());
			} else {
				runOnUiThread(() -> showMessageToast("修改失败!"));
				throw e;
			}
		}
	}

	private void backMyClassListActivity() {
		finish();
	}

	@Override
	public void loadInBackground() throws Exception {
		super.loadInBackground();
		SchoolService service = new SchoolService();
		try {
			List<School> schools = service.findSchoolByClass(school.getId());
			runOnUiThread(() -> refreshView(schools));
		} catch (Exception e) {
			if (e instanceof ApplicationException) {
				ApplicationException ex = (ApplicationException) e;
				LogDog.i(ex.getError().getMessage());
			} else {
				throw e;
			}
		}
	}

	private void refreshView(List<School> schools) {
		// The count is the size of the returned list, e.g. three items give "…共有3个班级".
		tipsText.setText("此处可修改幼儿园名称，当前共有" + schools.size() + "个班级");
	}
}
