/*
 * Stores a Navigator passed in the intent extra "navigator" on the application. If this activity
 * is alone in its task, it also opens the login screen in a fresh task, and in every case it
 * finishes at once without staying on screen.
 */
package com.dramenia.pigeon.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.navigators.Navigator;
import com.dramenia.pigeon.utils.LogDog;

public class NavigatorActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogDog.i("---------Start NavigatorActivity-------------");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigator);

		// Null when the extra is absent, in which case the application keeps its current
		// navigator.
		Navigator navigator = (Navigator) getIntent().getSerializableExtra("navigator");

		if (navigator != null) {
			PigeonApplication.getInstance().setNavigator(navigator);
		}

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Activity count of the top running task. A count of 1 means finishing would leave nothing
		// behind, so login is started with the package name as its category, clearing the task.
		int activityNum = am.getRunningTasks(1).get(0).numActivities;
		if(activityNum==1){
			Intent intent = new Intent("com.dramenia.pigeon.login.activity");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addCategory(getPackageName());
			startActivity(intent);
		}

		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogDog.i("-----------Finish NavigatorActivity------------");
	}
}
