/*
 * Shows a teacher profile form pre-filled with a class request passed in the intent, and submits
 * that teacher for the chosen class. bindModelToView reads the "request" extra, attaches its
 * school to its class, stores the class in modelHolder and shows both names. On save,
 * submitInBackground uploads a newly picked avatar, copies the form into modelHolder and submits a
 * TeacherRequest built from it. It then stores the returned teacher on the current user and posts
 * the success screen through mHandler.
 */
package com.dramenia.pigeon.activities.teacher;

import android.os.Bundle;
import android.view.View;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.ClassRequest;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.School;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.TeacherRequest;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ImageService;
import com.dramenia.pigeon.services.UserService;

/**
 * <p/>
 * 个人注册 个人信息页面(带参数)。
 * 已经带有部分个人信息，以及选择好的班级信息，可进行增加个人信息。
 * 上传个人信息到服务器， 等待管理员认证。
 */
public class SubmitRequestWithProfileActivity extends ProfileActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void initActionBar() {
    customizeActionBar().setLeftButtonVisibility(View.VISIBLE)
      .setTitle(getResources().getString(R.string.infomatioin)).setLeftButtonVisibility(View.GONE)
      .setRightButtonText(getResources().getString(R.string.save)).setBackgroundTransparent()
      .setRightButtonClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          save();
        }
      }).show();
  }

  @Override
  protected void bindModelToView() {
    super.bindModelToView();
    // Expects the "request" extra to hold a ClassRequest with both class and school set; if either
    // is missing, the following lines throw.
    ClassRequest request = (ClassRequest) getIntent().getSerializableExtra("request");
    Clazz clazz = request.getClazz();
    School school = request.getSchool();
    // The school is attached to the class so that the class kept in modelHolder carries it into
    // the later TeacherRequest.
    clazz.setSchool(school);
    modelHolder.setClazz(clazz);
    classesNameTextView.setText(clazz.getName());
    schoolNameTextView.setText(school.getName());
  }

  @Override
  public void submitInBackground() throws Exception {
    ImageService imageUpload = new ImageService();
    User user = UserService.getInstance().getUser();
    // The avatar is uploaded only when a new image was picked, and the returned path is prefixed
    // with AppConfig.photoUrl to form the stored address.
    if (avatarFile != null) {
      String url = imageUpload.upload(avatarFile.toOnCreatePath());
      user.setAvatar(AppConfig.photoUrl + url);
    }

    // The form must be copied into modelHolder before the request reads the teacher and class from
    // it.
    updateModelFromView();
    TeacherRequest teacherRequest = new TeacherRequest();
    teacherRequest.setTeacher(modelHolder.getTeacher());
    teacherRequest.setClazz(modelHolder.getClazz());
    teacherRequest.submit();
    // The teacher is read back after submit, so the user stores whatever submit left in the
    // request.
    Teacher teacher = teacherRequest.getTeacher();
    user.setTeacher(teacher);
    UserService.getInstance().update(user);
    // Navigation to the success screen is posted only after the user update has returned.
    mHandler.post(new Runnable() {

      @Override
      public void run() {
        startRequestSuccessActivity();
      }
    });
  }
}
