/*
 * Shows a teacher's own profile with their classes and schools, and saves name and avatar changes.
 * The load finds the teacher by the user's username, stores it on the cached user and fetches that
 * teacher's classes. It then posts refreshView, which shows the class names and the distinct
 * school names and puts the teacher into modelHolder. Saving copies the form into modelHolder,
 * uploads a newly picked avatar and updates the user with that teacher. onSubmitted then returns
 * to the main tab screen after 300 ms.
 */
package com.dramenia.pigeon.activities.teacher;

import android.os.Bundle;
import android.view.View;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.ImageService;
import com.dramenia.pigeon.services.TeacherService;
import com.dramenia.pigeon.services.UserService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p/>
 * 老师的profile信息页面。<br/>
 * 修改个人信息包括：名字，头像，手机号，班级，学校。暂不修改
 */
public class UpdateProfileActivity extends ProfileActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);


    getServiceWorkerManager().load();
  }

  @Override
  protected void initActionBar() {
    customizeActionBar()
      .setTitle(getResources().getString(R.string.infomatioin))
      .setRightButtonText(getResources().getString(R.string.save))
      .setBackgroundTransparent().setRightButtonClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          save();

        }
      }).show();

  }

  @Override
  public void loadInBackground() throws Exception {
    User user = UserService.getInstance().getUser();
    TeacherService service = new TeacherService();
    // Only the first match is used; an empty search result makes get(0) throw, which fails the
    // load.
    final Teacher teacher = service.searchByMobile(user.getUsername()).get(0);
    // The teacher is stored on the cached user right away, before the screen shows it.
    UserService.getInstance().getUser().setTeacher(teacher);
    ClassService classService = new ClassService();
    final List<Clazz> clazzs = classService.findClassByTeacher(teacher);
    mHandler.post(new Runnable() {

      @Override
      public void run() {
        refreshView(teacher, clazzs);
      }

    });
  }

  private void refreshView(Teacher teacher, List<Clazz> clazzs) {
    String clazzsName = "";
    String schoolsName = "";
    // The set lists a school shared by several classes only once, in HashSet order rather than
    // class order.
    Set<String> schoolSet = new HashSet<String>();
    // With no classes, both fields stay empty and their hints say the class and school are under
    // review.
    if (clazzs.size() == 0) {
      clazzsName = "";
      schoolsName = "";
      classesNameTextView.setHint(getResources().getString(R.string.class_is_auditing));
      schoolNameTextView.setHint(getResources().getString(R.string.school_is_auditing));
    } else {
      for (Clazz clazz : clazzs) {
        // Each name is preceded by a space, so classes A and B give " A B" with a leading space.
        clazzsName += " " + clazz.getName();
        schoolSet.add(clazz.getSchool().getName());
      }
      for (String school : schoolSet) {
        schoolsName += " " + school;
      }
    }


    classesNameTextView.setText(clazzsName);
    schoolNameTextView.setText(schoolsName);
    // modelHolder keeps the teacher so that submitInBackground can set it on the user.
    modelHolder.setTeacher(teacher);
  }


  @Override
  protected void bindModelToView() {
    super.bindModelToView();
    User user = UserService.getInstance().getUser();
    nameEditText.setText(user.getName());
    nameEditText.setSelection(nameEditText.length());
    // The username is shown as the mobile number.
    mobileTextView.setText(user.getUsername());
  }

  @Override
  public void submitInBackground() throws Exception {
    // The form is copied into modelHolder before the user is updated.
    updateModelFromView();

    User user = UserService.getInstance().getUser();
    ImageService imageUpload = new ImageService();
    if (avatarFile != null) {
      String url = imageUpload.upload(avatarFile.toOnCreatePath());
      user.setAvatar(AppConfig.photoUrl + url);
    }
    user.setTeacher(modelHolder.getTeacher());
    UserService.getInstance().update(user);

  }

  @Override
  public void onSubmitted() {
    super.onSubmitted();

    // The return to the main tab screen waits 300 ms after submission.
    mHandler.postDelayed(new Runnable() {

      @Override
      public void run() {
        backToMainTabActivity();
      }
    }, 300L);

  }
}
