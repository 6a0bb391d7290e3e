/*
 * Teacher profile screen for joining a class. It fills the view from the class request in the
 * intent. In the background it uploads any chosen avatar and creates the class with the current
 * teacher as its only teacher. It then stores the returned teacher on the user and opens the class
 * contacts screen on the handler. Unlike its parent, it opens no request-success screen.
 */
package com.dramenia.pigeon.activities.teacher;

import android.os.Bundle;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.ClassRequest;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.TeacherRequest;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.ImageService;
import com.dramenia.pigeon.services.UserService;

import java.util.ArrayList;

public class JoinClassProfileActivity extends ProfileActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void bindModelToView() {
        super.bindModelToView();
        ClassRequest classRequest = (ClassRequest) getIntent().getSerializableExtra("request");
        Clazz clazz = classRequest.getClazz();
        // Copies the request's school onto the class, so the model holder and the school-name view
        // both read it through the class.
        clazz.setSchool(classRequest.getSchool());
        modelHolder.setClazz(clazz);
        classesNameTextView.setText(clazz.getName());
        schoolNameTextView.setText(clazz.getSchool().getName());
    }

    @Override
    protected void startRequestSuccessActivity() {
        //override for not start RequestSuccessActivity
    }

    @Override
    public void submitInBackground() throws Exception {
        // Runs before modelHolder.getTeacher() is read below, so the teacher placed in the new
        // class reflects the edited form.
        updateModelFromView();

        ImageService imageUpload = new ImageService();
        User user = UserService.getInstance().getUser();
        // The avatar is uploaded and replaced only when avatarFile is set; otherwise the user keeps the
        // current avatar.
        if (avatarFile != null) {
            String url = imageUpload.upload(avatarFile.toOnCreatePath());
            // The stored avatar is the configured photo URL prefix joined with the path that the
            // upload returns.
            user.setAvatar(AppConfig.photoUrl + url);
        }

        TeacherRequest request = (TeacherRequest) getIntent().getSerializableExtra("request");
        ClassService classService = new ClassService();
        // The class is sent with a one-element teacher list, and the first teacher of the created
        // class is put on the user, so the reply must list at least one teacher.
        ArrayList<Teacher> teachers = new ArrayList<>();
        teachers.add(modelHolder.getTeacher());
        request.getClazz().setTeachers(teachers);
        request.getClazz().setSchool(request.getSchool());
        final Clazz clazz = classService.createClass(request.getClazz());
        user.setTeacher(clazz.getTeachers().get(0));
        UserService.getInstance().update(user);
        // This method runs off the UI thread, so navigation is posted to mHandler; clazz is final
        // so the runnable can capture it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                startClassContactsActivity(clazz);
            }
        });
    }
}
