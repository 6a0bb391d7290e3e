/*
 * Lists the classes of the current teacher and offers a link to join another class. onCreate binds
 * the views and listeners and then starts a load. loadInBackground fetches the classes and
 * searches for teachers by the user's username, then posts refreshView. refreshView fills the list
 * and keeps the found teacher as the tag of the join link. Tapping a class opens its contacts
 * screen, and tapping the join link starts the pick-school screen with a TeacherRequest built from
 * that tag. A failed load shows a network error fragment whose reload removes it and loads again.
 */
package com.dramenia.pigeon.activities.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.activities.ClassContactsActivity;
import com.dramenia.pigeon.fragments.NetworkErrorFragment;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.TeacherRequest;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.TeacherService;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.LogDog;
import com.dramenia.pigeon.utils.ModelAdapter;
import com.dramenia.pigeon.views.ScrollViewInfoListView;

import java.util.List;

/**
 * <p/>
 * 教师选择班级页面
 */
public class TeacherRequestActivity extends BaseActivity
                                    implements AdapterView.OnItemClickListener,
                                               NetworkErrorFragment.NetworkErrorListener {

  /**
   * Filled by refreshView once the load returns; each row shows one class name.
   */
  private ScrollViewInfoListView classListView;

  /**
   * Its tag holds the teacher found by the load and is read when the link is clicked.
   */
  private TextView addNewClassTextView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_teacher_request);
    initViews();
    initListeners();
    // Views and listeners are set up before the load starts, so the posted refreshView finds them
    // assigned.
    getServiceWorkerManager().load();
    initActionBar();
  }

  protected void initActionBar() {

    customizeActionBar().setRightButtonVisibility(View.INVISIBLE).show();

  }

  @Override
  public void loadInBackground() throws Exception {
    super.loadInBackground();
    ClassService service = new ClassService();
    final List<Clazz> clazzList = service.findClassByTeacher();

    LogDog.i(clazzList);
    TeacherService teacherService = new TeacherService();
    // The username is used as the mobile number for the teacher search.
    final List<Teacher> teacherList =
        teacherService.searchByMobile(UserService.getInstance().getUser().getUsername());
    mHandler.post(new Runnable() {

      @Override
      public void run() {
        // Only the first match is used; with none the teacher stays null, as before the load.
        refreshView(clazzList, teacherList.isEmpty() ? null : teacherList.get(0));
      }
    });
  }

  private void refreshView(List<Clazz> clazzList, Teacher teacher) {
    // Each row binds only the class name into the list item layout.
    ListAdapter classAdapter =
        new ModelAdapter<Clazz>(this, R.layout.activity_my_class_list_item, clazzList) {
          @Override
          protected void bindModelToView(Clazz clazz, View view) {
            $(view).textView(R.id.class_name_textview).setText(clazz.getName());
          }
        };
    classListView.setAdapter(classAdapter);
    classListView.setOnItemClickListener(this);
    // The teacher is kept on the view itself, so startPickSchoolActivity can read it from the
    // clicked view.
    addNewClassTextView.setTag(teacher);
  }

  protected void initViews() {
    classListView = (ScrollViewInfoListView) findViewById(R.id.lv_myclass);
    addNewClassTextView = (TextView) findViewById(R.id.tv_joinclass);
  }

  protected void initListeners() {
    addNewClassTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        startPickSchoolActivity(view);
      }
    });
  }

  /**
   * Until the first load finishes, or when no teacher has the user's mobile, the tag is null, so a
   * click then passes a null teacher to the pick-school screen.
   */
  private void startPickSchoolActivity(View v) {
    Intent intent = new Intent();
    // The screen is started by action with the package name as category, so it resolves to an
    // activity whose intent filter declares both.
    intent.setAction("com.dramenia.pigeon.PickSchoolActivity");
    intent.addCategory(getPackageName());
    TeacherRequest request = new TeacherRequest();
    request.setTeacher((Teacher) v.getTag());
    // Only the teacher is set here; the pick-school screen receives the request under the
    // "request" key.
    intent.putExtra("request", request);
    startActivity(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    // The class comes from the adapter at the tapped position, which is the same list refreshView
    // supplied.
    Clazz clazz = (Clazz) adapterView.getAdapter().getItem(i);
    Intent intent = new Intent(this, ClassContactsActivity.class);
    intent.putExtra("clazz", clazz);
    startActivity(intent);
  }

  @Override
  public void onError(Exception exception) {
    super.onError(exception);
    // The error fragment is placed in the container, and its reload callback is reloadListener
    // below.
    showNetworkErrorFragment(exception, R.id.rl_network_error_container);
  }

  @Override
  public void reloadListener() {
    // The error fragment is removed before the load restarts, so it does not stay on screen during
    // the new attempt.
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
