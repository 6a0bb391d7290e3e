/*
 * Lets a teacher rename a class passed in the intent under "clazz". onCreate reads the class and
 * starts a load, which fetches the class's teachers and posts a tip with the teacher count and the
 * class size as the parent count. Saving trims the field into the shared clazz and submits it.
 * submitInBackground sends the class with putClass and closes the screen when a class comes back;
 * otherwise it shows a failure toast. An ApplicationException shows its own message, and any other
 * error shows the failure toast and is rethrown.
 */
package com.dramenia.pigeon.activities.teacher;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.models.ApplicationException;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.ContactService;
import com.dramenia.pigeon.utils.LogDog;

import java.util.List;

/**
 * <p/>
 * 修改班级 profile 页面。
 */
public class UpdateClassProfileActivity extends BaseActivity {

  /**
   * Shared by load and submit; submit writes the new name into it before putClass sends it.
   */
  private Clazz clazz;

  private EditText classnameEditText;

  private TextView tipsText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_update_class_profile);
    clazz = (Clazz) getIntent().getSerializableExtra("clazz");
    getServiceWorkerManager().load();

    initViews();
    initActionBar();
  }

  protected void initViews() {
    classnameEditText = (EditText) findViewById(R.id.et_classname);
    classnameEditText.setText(clazz.getName());
    // The cursor is placed after the current name so the user can edit at the end.
    classnameEditText.setSelection(classnameEditText.length());

    tipsText = (TextView) findViewById(R.id.tv_tips);
  }

  protected void initActionBar() {

    customizeActionBar().setLeftButtonIcon(0).setLeftButtonText("取消").setTitle("修改班级")
      .setRightButtonText("保存")
      .setRightButtonClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          submit();
        }
      }).show();
  }

  private void submit() {
    // The name is trimmed but not checked, so an empty name is sent as is.
    clazz.setName(classnameEditText.getText().toString().trim());

    getServiceWorkerManager().submit();
  }

  @Override
  public void submitInBackground() throws Exception {
    super.submitInBackground();
    ClassService service = new ClassService();
    try {
      // A null result from putClass counts as a failure, as an exception would.
      Clazz reclazz = service.putClass(clazz);
      if (reclazz != null) {
        runOnUiThread(new Runnable() {

          @Override
          public void run() {
            backMyClassListActivity();
          }
        });
      } else {
        runOnUiThread(new Runnable() {

          @Override
          public void run() {
            showMessageToast("修改失败!");
          }
        });
      }
    } catch (Exception e) {
      // An ApplicationException is handled here: its message is logged and shown, and it is not
      // rethrown.
      if (e instanceof ApplicationException) {
        final ApplicationException exception = (ApplicationException) e;
        LogDog.i(exception.getError().getMessage());
        showMessageToast(exception.getError().getMessage());
      } else {
        runOnUiThread(new Runnable() {

          @Override
          public void run() {
            showMessageToast("修改失败!");
          }
        });
        // Other errors are rethrown to the caller of submitInBackground after the toast is queued.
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
    ContactService service = new ContactService();
    // Teachers are looked up by the class id only to count them for the tip.
    final List<Teacher> teachersList = service.findTeacherByClass(clazz.getId());
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        refreshView(teachersList);
      }
    });
  }

  private void refreshView(List<Teacher> teachersList) {
    // For 2 teachers and a class size of 30, the tip reads "...当前共有2位老师，30位家长".
    tipsText.setText("此处可修改幼儿园名称，当前共有" + teachersList.size() + "位老师，" + clazz.getSize()
        + "位家长");
  }
}
