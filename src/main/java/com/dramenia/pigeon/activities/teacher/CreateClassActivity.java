/*
 * Lets a teacher name a new class for the school held in the incoming request, then either creates
 * it on the server or passes it on unsaved. onCreate binds the field, loads the request and its
 * school through the lazy ClassHolder, then builds the action bar, whose button runs save. When
 * the user's status is not 0, save calls the worker manager's submit, and submitInBackground
 * creates the class and posts the result to the class contacts screen. When the status is 0, the
 * unsaved class goes straight to JoinClassProfileActivity inside the request.
 */
package com.dramenia.pigeon.activities.teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.models.ClassRequest;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.School;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.TeacherRequest;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.ModelHolder;

import java.util.ArrayList;
import java.util.List;

public class CreateClassActivity extends BaseActivity {

    private EditText classNameEditText;

    /**
     * The request's school, sent inside the new class: a school made on the create-school screen
     * has no id yet (the path then reads /schools/null/classes), so the server takes it from here.
     */
    private School school;
    /**
     * The class built from the form; updateModelFromView and submitInBackground each assign a new
     * one, so it holds whichever was built last.
     */
    private Clazz clazz;
    /**
     * The same object the holder caches, so setting its class here also changes what
     * getClassRequest returns.
     */
    private ClassRequest request;
    /**
     * True when the signed-in user's status equals 0; chooses between server creation and the
     * join-profile hand-off.
     */
    private boolean isNewTeacher;

    /**
     * Created with the activity before onCreate runs; it looks nothing up until getClassRequest or
     * getSchool is first called.
     */
    private ClassHolder classHolder = new ClassHolder(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_class);
        // Order matters: initData writes into the EditText that initView finds, and initActionBar
        // reads the school name from the request the holder has cached by then.
        initView();
        initData();
        initActionBar();
    }

    private void initActionBar() {
        // The subtitle shows the request's school name, and the right button is the only way into
        // save.
        customizeActionBar().setSubTitle(classHolder.getClassRequest().getSchool().getName())
                .setTitle("创建新班级").setRightButtonText("创建").setRightButtonClickListener(
                        v -> save())
                .show();
    }

    private void initData() {
        request = classHolder.getClassRequest();
        school = request.getSchool();
        // Prefills the name when the request already carries a class; otherwise the field starts
        // empty.
        classNameEditText.setText((request.getClazz() != null) ? request.getClazz().getName() : "");

        isNewTeacher = (UserService.getInstance().getUser().getStatus() == 0);

    }


    private void initView() {
        classNameEditText = (EditText) findViewById(R.id.et_classname);
    }

    private void save() {

        if (validate()) {
            updateModelFromView();
            // Users whose status is not 0 get a class created on the server through the base
            // activity's worker manager.
            if (!isNewTeacher) {
                getServiceWorkerManager().submit();
            } else {
                // Users with status 0 skip the server: the class goes on unsaved, with no teacher
                // list, inside the request.
                Intent intent = new Intent();
                intent.setClass(this, JoinClassProfileActivity.class);
                request.setClazz(clazz);
                intent.putExtra("request", request);
                intent.putExtra("isFromCreateClassActivity", false);
                intent.putExtra("ProfileActivity", false);
                startActivity(intent);
            }
        }
    }

    /**
     * Builds the class from the school and the current name; only users whose status is not 0 are
     * added, as its sole teacher, from the stored user's teacher record.
     */
    private void updateModelFromView() {
        clazz = new Clazz();
        clazz.setSchool(school);
        clazz.setName(classNameEditText.getText().toString());

        if (!isNewTeacher) {
            List<Teacher> teacherList = new ArrayList<>();
            teacherList.add(UserService.getInstance().getUser().getTeacher());
            clazz.setTeachers(teacherList);
        }
    }

    private boolean validate() {
        boolean isValid = true;

        // toString never yields null here, so only an empty name fails; a name of only spaces
        // passes.
        if (classNameEditText.getText().toString() == null || classNameEditText.getText()
                .toString().equals("")) {
            isValid = false;
            showMessageToast("班级名称不能为空");
        }
        return isValid;
    }

    @Override
    public void submitInBackground() throws Exception {

        // Rebuilds the class rather than reusing the one from save, reading the field again and
        // taking the teacher from UserService directly.
        clazz = new Clazz();
        clazz.setSchool(school);
        clazz.setName(classNameEditText.getText().toString());

        if (!isNewTeacher) {
            List<Teacher> teacherList = new ArrayList<>();
            teacherList.add(UserService.getInstance().getTeacher());
            clazz.setTeachers(teacherList);
        }

        ClassService classService = new ClassService();
        // The school goes both as the first argument and inside the class; both are read from the
        // same cached request.
        final Clazz result = classService
                .createClass(classHolder.getClassRequest().getSchool(), clazz);
        // The navigation is posted to the handler so it runs on that handler's thread rather than
        // in the background work.
        mHandler.post(() -> startRequestSuccessActivityOrJoinClassProfileActivity(result));
    }

    /**
     * Both branches store the server's class in the shared request before sending that request on.
     */
    private void startRequestSuccessActivityOrJoinClassProfileActivity(final Clazz result) {
        Intent intent = new Intent();
        if (isNewTeacher) {
            intent.setClass(this, JoinClassProfileActivity.class);
            request.setClazz(result);
            intent.putExtra("request", request);
            intent.putExtra("isFromCreateClassActivity", false);
            intent.putExtra("ProfileActivity", false);
        } else {
            intent.setClass(this, ClassContactsActivity.class);
            request.setClazz(result);
            intent.putExtra("request", request);
            intent.putExtra("clazz", result);
            intent.putExtra("isFromCreateClassActivity", false);
            intent.putExtra("CreateClass", true);
            // NEW_TASK with CLEAR_TASK empties the current task first, so Back from the contacts
            // screen cannot return to this or any earlier creation screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
    }

    /**
     * Lazily resolves the request and school through ModelHolder lookups by key and caches them,
     * so later calls return the same object.
     */
    private class ClassHolder extends ModelHolder {

        private School school;

        private ClassRequest classRequest;

        public ClassHolder(Activity context) {
            super(context);
        }

        public School getSchool() {
            if (school == null) {
                // Falls back to an empty School when nothing is stored under "school"; when a
                // value exists, the lookup is made twice.
                if (super.getSchool("school") == null) {
                    school = new School();
                } else {
                    school = super.getSchool("school");
                }
            }
            return school;
        }

        public void setSchool(School school) {
            this.school = school;
        }

        public ClassRequest getClassRequest() {
            if (classRequest == null) {
                // Falls back to a fresh TeacherRequest when nothing is stored under "request".
                if (super.getClassRequest("request") == null) {
                    classRequest = new TeacherRequest();
                } else {
                    classRequest = super.getClassRequest("request");
                }
            }
            return classRequest;
        }

        /**
         * Replaces the cached request, so later getClassRequest calls return it without a new
         * lookup.
         */
        public void setClassRequest(ClassRequest classRequest) {
            this.classRequest = classRequest;
        }
    }

}
