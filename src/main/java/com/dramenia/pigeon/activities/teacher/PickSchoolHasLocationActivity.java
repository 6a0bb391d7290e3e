/*
 * Teacher school picker that recommends schools near the device's position. initListeners starts
 * location updates. Each fix is kept in a field and in the screen's shared School, and then an
 * inherited background load is started. loadInBackground looks up schools for the latest fix and
 * posts the list to the UI thread. Text changes re-apply that list, and the create entries send
 * the shared School, with fix and typed name, to CreateSchoolActivity inside the forwarded
 * request.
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
import com.dramenia.pigeon.services.MapService;
import com.dramenia.pigeon.services.SchoolService;
import com.dramenia.pigeon.utils.LogDog;
import com.dramenia.pigeon.utils.ModelAdapter;

import java.util.List;

/**
 * Pick School Activity
 * 
 * for Teacher
 * 
 */
public class PickSchoolHasLocationActivity extends PickSchoolBaseActivity {

	private TextView createSchoolTextView;
	private LinearLayout createSchoolLinearLayout;
	private TextView createSchoolTipsTextView;

	private MapService.ProxyToLocationManager proxyLocationManager;
	/**
	 * Null until the first fix arrives; the school query receives it as it stands.
	 */
	private MapService.Location location;
	/**
	 * Shared for the screen's life: each fix is written into it and the typed name is added on
	 * create, so a school created after a fix carries both.
	 */
	private School school = new School();
	private List<School> schools;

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
		super.initListeners();
		createSchoolTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCreateSchoolActivity();
			}
		});
		createSchoolButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCreateSchoolActivity();
			}
		});
		// The manager is only created here, so onDestroy relies on initListeners having run.
		proxyLocationManager = MapService.getInstance()
				.getProxyLocationManager(this);
		proxyLocationManager
				.setOnLocationReceiveListener(new MapService.OnLocationReceivedListener() {

					@Override
					public void onLocationReceived(MapService.Location results) {
						location = results;
						// A later fix overwrites the earlier one, both here and in the shared
						// school, and reloads the list.
						school.setLocation(results);
						getServiceWorkerManager().load();
					}
				});
		proxyLocationManager.startLocation();
	}

	@Override
	public void loadInBackground() throws Exception {
		dismissLoadingDialog();
		SchoolService schoolService = new SchoolService();
		schools = schoolService.findSchoolByLocation(location);
		// Views may only be changed on the UI thread, so the result is posted there rather than
		// applied directly.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshView();
			}
		});
	}

	/**
	 * An empty or missing result leaves the list and the recommend label as they were.
	 */
	private void refreshView() {
		// schools stays null until the location has been received
		if (schools != null && schools.size() != 0) {
			schoolsListView
					.setAdapter(new ModelAdapter<School>(
							PickSchoolHasLocationActivity.this,
							R.layout.activity_pick_school_list_item, schools) {

						@Override
						protected void bindModelToView(School model, View view) {
							$(view).textView(R.id.tv_class_name).setText(
									model.getName());
							$(view).textView(R.id.tv_address).setText(
									model.getAddress());
							$(view).textView(R.id.tv_distance).setText(
									model.getDistance());
						}
					});
			recommendTextView.setVisibility(View.VISIBLE);
			schoolsListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void afterTextChanged() {
		super.afterTextChanged();
		// Re-applies the location list after the base class has handled the text change.
		refreshView();
	}

	/**
	 * 启动创建学校的Activity
	 */
	private void startCreateSchoolActivity() {
		Intent intent = new Intent(this, CreateSchoolActivity.class);
		ClassRequest classRequest = (ClassRequest) getIntent()
				.getSerializableExtra("request");
		school.setName(searchEditText.getText().toString());
		classRequest.setSchool(school);
		LogDog.i(school.getCity());
		intent.putExtra("request", classRequest);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		proxyLocationManager.onDestroy();
		super.onDestroy();
	}
}
