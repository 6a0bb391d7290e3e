package com.dramenia.pigeon.activities.teacher;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.School;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.TeacherRequest;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.TeacherService;
import com.dramenia.pigeon.services.UserService;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的班级列表
 */
public class MyClassListActivity extends com.dramenia.pigeon.activities.MyClassListActivity {

    private Teacher teacher;
    private List<Clazz> clazzLists = new ArrayList<Clazz>(); //班级集合
    private Boolean editor = false;

    /**
     * 初始化actionBar
     */
    @Override
    protected void initActionBar() {
        editorBar();
    }

    /**
     * 更改按钮状态
     */
    private void editorBar() {
        // In edit mode the button reads "完成" and leaves edit mode; otherwise it enters it. The
        // flag is passed to the adapter both as a Boolean and as the string "true" or "false".
        if (editor) {
            customizeActionBar().setRightButtonText("完成")
                    .setRightButtonClickListener(v -> editorSave(false, "false")).show();
        } else {
            customizeActionBar().setRightButtonText("编缉")
                    .setRightButtonClickListener(v -> editorSave(true, "true")).show();
        }
    }


    private void editorSave(Boolean b, String s) {
        // A new adapter is built on every toggle so the rows redraw in the new mode; the item
        // click listener is set again with it.
        MyClassAdapter adapter = new MyClassAdapter(this, R.layout.activity_my_class_list_item, clazzLists, s);
        classListView.setAdapter(adapter);
        classListView.setOnItemClickListener(this);
        editor = b;
        editorBar();

    }


    /**
     * 刷新actionBar
     */
    private void refreshActionBar() {
        // Every reload drops edit mode, so a refreshed list always starts out read-only.
        editor = false;
        editorBar();
    }

    /**
     * 初始化加入班级按钮
     */
    private void newJoinButton(List<Clazz> classes) {
        // The join button is only ever made visible here, never hidden again when the list later
        // becomes non-empty.
        if (classes.isEmpty()) {
            newjoinButton.setVisibility(View.VISIBLE);
            newjoinButton.setText("加入新班级");
        }
    }

    /**
     * 后台加载班级列表
     */
    @Override
    public void loadInBackground() throws Exception {
        super.loadInBackground();
        // Runs before the network calls so the action bar is reset while loading is still in
        // progress.
        runOnUiThread(() -> refreshActionBar());
        //获取我的班级列表
        ClassService classService = new ClassService();
        clazzLists = classService.findClassByTeacher();

        // 查询当前老师
        teacher = new TeacherService().searchByMobile(UserService.getInstance().getUser().getUsername()).get(0);

        // 主线程中修改UI
        runOnUiThread(() -> newJoinButton(clazzLists));
        // The list refresh is posted through mHandler rather than runOnUiThread; both run on the
        // main thread after this method returns.
        mHandler.post(() -> refreshView(clazzLists));
    }


    /**
     * 新加班级按钮
     */
    @Override
    protected void startPickSchoolActivity() {
        Intent intent = new Intent();
        intent.setAction("com.dramenia.pigeon.PickSchoolActivity");
        intent.addCategory(getPackageName());
        intent.setClass(this, PickSchoolActivity.class);
        TeacherRequest request = new TeacherRequest();
        request.setTeacher(teacher);
        intent.putExtra("request", request);
        startActivity(intent);
    }


    /**
     * 跳转到PickClass页面
     */
    @Override
    protected void startPickClassActivity() {
        Intent intent = new Intent();
        intent.setAction("com.dramenia.pigeon.PickClassActivity");
        intent.addCategory(getPackageName());
        List<Clazz> clazzList = super.getClazz();
        // All classes are taken to share one school, that of the first entry; with no classes yet,
        // a wait-for-verification toast is shown instead.
        if (!super.getClazz().isEmpty()) {
            School school = clazzList.get(0).getSchool();
            TeacherRequest request = new TeacherRequest();
            request.setSchool(school);
            request.setTeacher(teacher);
            request.setClazzs(clazzList);
            intent.putExtra("request", request);
            intent.putExtra("createSchoolButton", true);
            startActivity(intent);
        } else {
            showMessageToast(getResources().getString(R.string.wait_for_verify));
        }
    }

    /**
     * 班级列表点击
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Clazz clazz = (Clazz) adapterView.getAdapter().getItem(position);
        // A null item means the footer row was tapped, which opens the class picker instead of a
        // class's contacts.
        if (clazz == null) {// Footer的item
            startPickClassActivity();
        } else {
            Intent intent = new Intent(this, ClassContactsActivity.class);
            intent.putExtra("clazz", clazz);
            intent.putExtra("isFromCreateClassActivity", false);
            startActivity(intent);

        }

    }

}
