/*
 * Shows the signed-in user's classes in a list grouped under sticky school headers, or a no-data
 * panel with a join button when the list is empty. refreshView builds a MyClassAdapter over the
 * given classes, and the adapter binds each row and header. Its editing flag, held as the strings
 * "true", "false" or anything else, picks animated edit controls, animated normal controls or a
 * static normal row. Deleting goes from a confirmation dialog to a background task and then to
 * reloadListener. Each resume and each reload asks the service worker manager to load again, and
 * its onError, onLoading and onLoaded callbacks drive the error fragment and the loading view.
 */
package com.dramenia.pigeon.activities;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.teacher.UpdateClassProfileActivity;
import com.dramenia.pigeon.activities.teacher.UpdateSchoolProfileActivity;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.fragments.NetworkErrorFragment;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.School;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.RequestService;
import com.dramenia.pigeon.utils.LogDog;
import com.dramenia.pigeon.utils.ModelAdapter;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MyClassListActivity extends BaseActivity implements AdapterView.OnItemClickListener,NetworkErrorFragment.NetworkErrorListener{

	protected StickyListHeadersListView classListView;
	/**
	 * Starts empty and is replaced only when refreshView gets a non-empty list; getClazz returns
	 * it.
	 */
	private List<Clazz> clazzList = new ArrayList<Clazz>();
	private LinearLayout noDataLayout;
	private TextView labelTextView;
	public Button newjoinButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Logs the application's shared test field, then overwrites it with a fixed value.
		LogDog.i(PigeonApplication.getInstance().test);
		PigeonApplication.getInstance().test = "abcd";

		setContentView(R.layout.activity_my_class_list);

		// initViews must run before initListeners, because the listener is set on newjoinButton,
		// which initViews looks up.
		initViews();
		initListeners();
		initActionBar();
	}

	protected void initViews() {
		classListView = (StickyListHeadersListView) findViewById(R.id.lv_myclass);
		noDataLayout = (LinearLayout) findViewById(R.id.ll_no_data_result);
		labelTextView = (TextView) noDataLayout.findViewById(R.id.tv_no_data_label);
		newjoinButton = (Button) noDataLayout.findViewById(R.id.btn_newjoin);
		
		// The footer is inflated without a parent and added here, so each further call to
		// initViews would add another footer.
		View view = LayoutInflater.from(this).inflate(R.layout.activity_my_class_list_footer, null);
		classListView.addFooterView(view);
	}
	
	protected void initActionBar() {
		customizeActionBar().setRightButtonVisibility(View.INVISIBLE).show();
	}

	/**
	 * A null or empty list hides the action bar's right button, clears its text and shows the
	 * no-data label. Otherwise the list is stored and a new adapter is made with the
	 * three-argument constructor, so editing stays "null" and rows show no edit controls.
	 */
	protected void refreshView(List<Clazz> clazzList) {
		if (clazzList != null && !clazzList.isEmpty()) {
			noDataLayout.setVisibility(View.GONE);
			classListView.setVisibility(View.VISIBLE);
			this.clazzList = clazzList;
			for (Clazz clazz : clazzList) {
				LogDog.i(clazz.getName());
			}
			MyClassAdapter adapter = new MyClassAdapter(this, R.layout.activity_my_class_list_item, clazzList);
			classListView.setAdapter(adapter);
			classListView.setOnItemClickListener(this);
		} else {
			customizeActionBar().setRightButtonVisibility(View.INVISIBLE).setRightButtonText("").show();
			noDataLayout.setVisibility(View.VISIBLE);
			labelTextView.setText(getResources().getString(R.string.no_joined_or_waite_for_check));
			classListView.setVisibility(View.GONE);
		}
	}

	public class MyClassAdapter extends ModelAdapter<Clazz> implements StickyListHeadersAdapter {

		/**
		 * Compared with equals in bindModelToView and getHeaderView, so it must not be null. Any
		 * value other than "true" or "false" takes the static branch.
		 */
		private String editing = "null";

		public MyClassAdapter(Context context, int resId, List<Clazz> list) {
			super(context, resId, list);
		}

		public MyClassAdapter(Context context, int resId, List<Clazz> list, String editing) {
			super(context, resId, list);
			this.editing = editing;
		}

		/**
		 * Binds a Clazz model to the view.
		 */
		@Override
		protected void bindModelToView(final Clazz model, View view) {
			$(view).textView(R.id.class_name_textview).setText(model.getName());
			LogDog.i(model.getName());
			$(view).textView(R.id.teacher_name_textview).setText(getAllTeacherName(model.getTeachers()));
			// The new-join badge is counted only when the app's package name equals the teacher
			// package string. Otherwise both badge views keep the visibility set by the layout or
			// an earlier bind.
			if (PigeonApplication.getInstance().getPackageName().equals("com.dramenia.pigeon.Teacher")) {
				newJoinCount(view, model);
			}

			if (editing.equals("true")) {
				showEditViews(view, model);
			} else if(editing.equals("false")){
				hideEditViews(view, model);
			} else { // editing.equals("null")
				view.findViewById(R.id.iv_delete).setVisibility(View.GONE);
				view.findViewById(R.id.btn_modify).setVisibility(View.GONE);
				view.findViewById(R.id.iv_ic_detail).setVisibility(View.VISIBLE);
			}

			// Both lambdas capture this row's model, so the delete and modify buttons act on the
			// class shown in the row.
			$(view).imageView(R.id.iv_delete).setOnClickListener(v -> {
				deleteClass(model);
			});

			$(view).button(R.id.btn_modify).setOnClickListener(v -> {
				startUpdateClassActivity(model);
			});
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			// A new header is inflated on every call; convertView is not reused.
			View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_my_class_list_header, null);
			TextView titletextview = (TextView) header.findViewById(R.id.tv_title);
			TextView modifytextview = (TextView) header.findViewById(R.id.tv_modify);
			// The header's modify label appears, with a fade, only in editing mode "true".
			if (editing.equals("true")) {
				Animation animation = AnimationUtils.loadAnimation(MyClassListActivity.this, R.anim.alpha);
				modifytextview.startAnimation(animation);
				modifytextview.setVisibility(View.VISIBLE);
			} else {
				modifytextview.setVisibility(View.GONE);
			}

			if (getItem(position).getSchool() != null) {
				titletextview.setText(getItem(position).getSchool().getName());
				titletextview.setVisibility(View.VISIBLE);
			} else {
				titletextview.setVisibility(View.GONE);
			}

			modifytextview.setOnClickListener(v -> {
				startUpdateSchoolActivity(getItem(position).getSchool());
			});

			return header;
		}

		@Override
		public long getHeaderId(int position) {
			// Rows whose schools have the same id share one header. Rows with no school all get id
			// 0. For example, rows in schools 3, 3 and none give ids 3, 3 and 0, so the list shows
			// two headers, provided rows of the same school sit next to each other in the list.
			return (getItem(position).getSchool() != null) ? getItem(position).getSchool().getId() : 0;
		}
	}
	
	private void newJoinCount(View view,Clazz model){
		// The count map is read right after the request. When it has no entry for this class id,
		// centerCount stays 0 and both badge views are hidden.
		RequestService.getInstance().getCountByClass(model);
		int centerCount=0;
		if(RequestService.getInstance().classCounts.containsKey(model.getId()))
			centerCount = RequestService.getInstance().classCounts.get(model.getId());
		
		view.findViewById(R.id.tv__number).setVisibility(centerCount > 0 ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.tv__newjoin).setVisibility(centerCount > 0 ? View.VISIBLE : View.GONE);
		TextView centerTextView = (TextView) view.findViewById(R.id.tv__number);
		// A count of 3 shows "3" with both badge views visible.
		centerTextView.setText("" + centerCount);
	}

	/**
	 * Returns null for a null or empty list. Otherwise each name is followed by a space and a null
	 * name counts as empty, so names "A" and null give "A  ".
	 */
	private String getAllTeacherName(List<Teacher> teachers) {
		String teacherName = null;
		if (teachers != null && teachers.isEmpty() == false) {
			StringBuilder temp = new StringBuilder("");
			for (Teacher teacher : teachers) {
				temp.append(teacher.getName() == null ? "" : teacher.getName()).append(" ");
			}
			teacherName = temp.toString();
		}
		return teacherName;
	}

	public List<Clazz> getClazz() {
		return clazzList;
	}

	protected void initListeners() {

		// The no-data panel's button calls startPickSchoolActivity, a protected hook that
		// subclasses can override.
		newjoinButton.setOnClickListener(v -> {
			startPickSchoolActivity();
		});
	}

	protected void startPickClassActivity() {

	}

	protected void startPickSchoolActivity() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so changes made on the update screens show once this screen
		// returns.
		getServiceWorkerManager().load();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void back() {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	

	/**
	 * Fades the delete icon in over 300 ms and slides the row from -20 to 1 and the modify button
	 * from 100 to 0 over 200 ms. It then hides the detail arrow and the new-join badge.
	 */
	private void showEditViews(View view, Clazz model) {
		ObjectAnimator deleteinvisible = ObjectAnimator.ofFloat(view.findViewById(R.id.iv_delete), "alpha", 0F, 1F);
		deleteinvisible.setDuration(300);
		deleteinvisible.start();

		ObjectAnimator topbgrv = ObjectAnimator.ofFloat(view.findViewById(R.id.item_myclass), "translationX", -20F, 1F);
		topbgrv.setDuration(200);
		topbgrv.start();
		
		ObjectAnimator modifyinvisible = ObjectAnimator.ofFloat(view.findViewById(R.id.btn_modify), "translationX", 100F, 0F);
		modifyinvisible.setDuration(200);
		modifyinvisible.start();

		view.findViewById(R.id.iv_delete).setVisibility(View.VISIBLE);
		view.findViewById(R.id.btn_modify).setVisibility(View.VISIBLE);

		view.findViewById(R.id.iv_ic_detail).setVisibility(View.GONE);
		view.findViewById(R.id.tv__number).setVisibility(View.GONE);
		view.findViewById(R.id.tv__newjoin).setVisibility(View.GONE);
	}

	private void hideEditViews(View view, Clazz model) {

		ObjectAnimator snumberVisible = ObjectAnimator.ofFloat(view.findViewById(R.id.tv__number), "alpha", 0F, 1F);
		snumberVisible.setDuration(300);
		snumberVisible.start();

		ObjectAnimator snewVisible = ObjectAnimator.ofFloat(view.findViewById(R.id.tv__newjoin), "alpha", 0F, 1F);
		snewVisible.setDuration(300);
		snewVisible.start();

		ObjectAnimator delinvisible = ObjectAnimator.ofFloat(view.findViewById(R.id.iv_delete), "alpha", 1F, 0F);
		delinvisible.setDuration(300);
		delinvisible.start();

		ObjectAnimator scrvisible = ObjectAnimator.ofFloat(view.findViewById(R.id.iv_ic_detail), "alpha", 0F, 1F);
		scrvisible.setDuration(300);
		scrvisible.start();

		ObjectAnimator topbgrv = ObjectAnimator.ofFloat(view.findViewById(R.id.item_myclass), "translationX", 20F, -100F);
		topbgrv.setDuration(200);
		topbgrv.start();

		ObjectAnimator snumbertras = ObjectAnimator.ofFloat(view.findViewById(R.id.tv__number), "translationX", 0F, 5F);
		snumbertras.setDuration(200);
		snumbertras.start();

		ObjectAnimator snewtras = ObjectAnimator.ofFloat(view.findViewById(R.id.tv__newjoin), "translationX", 0F, 5F);
		snewtras.setDuration(200);
		snewtras.start();

		ObjectAnimator modifyinvisible = ObjectAnimator.ofFloat(view.findViewById(R.id.btn_modify), "translationX", 0F, 100F);
		modifyinvisible.setDuration(200);
		modifyinvisible.start();

		// The badge is made visible here without regard to its count; the call below hides it
		// again when the count is 0.
		view.findViewById(R.id.btn_modify).setVisibility(View.GONE);
		view.findViewById(R.id.tv__number).setVisibility(View.VISIBLE);
		view.findViewById(R.id.tv__newjoin).setVisibility(View.VISIBLE);
		view.findViewById(R.id.iv_ic_detail).setVisibility(View.VISIBLE);

		if (PigeonApplication.getInstance().getPackageName().equals("com.dramenia.pigeon.Teacher")) {
			newJoinCount(view, model);
		}

	}

	private void deleteClass(final Clazz clazz) {
		// Confirmation dialog: a title, a message that begins with the class name, and cancel and
		// confirm labels, with the listener below passed to handle the dialog's click.
		showMessageDialog("\u786e\u8ba4\u5220\u9664\u73ed\u7ea7\uff1f", clazz.getName() + "\u5185\u6240\u6709\u8001\u5e08\u548c\u5bb6\u957f\u5c06\u88ab\u79fb\u9664", "\u53d6\u6d88", "\u5220\u9664", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	            // clickDelete goes false as soon as a delete starts. A second confirmation while
	            // the task is still running shows a progress toast instead of starting another
	            // delete. onPostExecute sets it back to true on success and on failure.
	            if (clickDelete == true) {
		            doDeleteClass(clazz.getId());
		            clickDelete = false ;
	            } else {
	                showMessageToast("\u6b63\u5728\u5220\u9664\u73ed\u7ea7...");
		        }
	        }
	    });
	}
	
	/**
	 * Boxed Boolean, so the comparison with true unboxes it. It starts as true so the first delete
	 * can go ahead.
	 */
	private Boolean clickDelete = true;
	private void doDeleteClass(Integer id) {

	    AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
	        @Override
	        protected Boolean doInBackground(Void... params) {
				ClassService classService = new ClassService();
				Boolean success = false;
				try {
					// Any exception counts as failure, so onPostExecute always gets a non-null
					// result to unbox.
					success = classService.delete(id);
				} catch (Exception e) {
					success = false ;
					e.printStackTrace();
				}
				return success;
	        }
	        @Override
	        protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				if(success) {
		            showMessageToast("\u5220\u9664\u6210\u529f");
		            clickDelete = true ;
					// On success, reloading removes any network error fragment and loads the list
					// again.
					reloadListener();
				} else {
		            showMessageToast("\u5220\u9664\u5931\u8d25");
		            clickDelete = true ;
				}
	        }
	        
	    };
	    asyncTask.execute();

	}

	private void startUpdateClassActivity(Clazz clazz) {
		Intent intent = new Intent(this, UpdateClassProfileActivity.class);
		intent.putExtra("clazz", clazz);
		startActivity(intent);
		// Called after startActivity, so the new screen slides in with translate_totop; 0 means
		// this screen gets no exit animation.
		overridePendingTransition(R.anim.translate_totop, 0);
	}

	private void startUpdateSchoolActivity(School school) {
		Intent intent = new Intent(this, UpdateSchoolProfileActivity.class);
		intent.putExtra("school", school);
		startActivity(intent);
		overridePendingTransition(R.anim.translate_totop, 0);
	}

	public void myClassShowMessageDialog(String msg) {
		showMessageDialog(msg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				return;
			}
		});
	}

	@Override
	public void onError(Exception e) {
		super.onError(e);
		// The error fragment goes into rl_network_error_container. Its reload request comes back
		// through reloadListener, from NetworkErrorListener.
		showNetworkErrorFragment(e, R.id.rl_network_error_container);
	}

	@Override
	public void reloadListener() {
		removeNetworkErrorFragment(R.id.rl_network_error_container);
		getServiceWorkerManager().load();
	}
	
	@Override
	public void onLoading() {
		showLoadingView();
	}

	@Override
	public void onLoaded() {
		hideLoadingView();
	}

}
