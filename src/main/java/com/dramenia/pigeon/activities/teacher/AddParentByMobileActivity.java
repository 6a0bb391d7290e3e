/*
 * Lets a teacher invite a parent to a class by typing a mobile number. onCreate binds the views,
 * listeners, action bar and intent extras. submitAdd rejects numbers of the wrong length or
 * numbers already registered, and otherwise stores the number on the shared kid and starts a
 * submission. submitInBackground sends that kid to ClassService.joinClass and posts either a
 * failure dialog or an animated success toast back to the main thread through mHandler. The action
 * bar's right button hands the same extras to the contacts screen, whose return replays the same
 * transition.
 */
package com.dramenia.pigeon.activities.teacher;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.config.Constants;
import com.dramenia.pigeon.models.ApplicationException;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Kid;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.utils.LogDog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Activity 添加家长（手机号）
 *
 */
public class AddParentByMobileActivity extends BaseActivity {

    protected Clazz clazz;//班级
    protected ArrayList<Parent> parents;//家长
    /**
     * One map per group, looked up by mobile number; checkMobileAdded reads the first entry as
     * teachers and the last as parents.
     */
    protected ArrayList<HashMap<String, Object>> users;//用户
    protected ArrayList<Teacher> teachers;//老师

    /**
     * Reused for every submission; submitAdd replaces its parent list each time, so it carries
     * only the latest number to joinClass.
     */
    protected Kid kid = new Kid();//孩子

    protected EditText mobileEditText;//手机号Text
    protected LinearLayout inviteLinearLayout, successLinearLayout;//邀请，成功
    protected TextView continueTextView, showtoast;//继续
    protected TextView tipsTextView;//提示

    protected Button submitButton;//提交Button

    public RelativeLayout viewRelativeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_by_mobile);

        // Views are bound before listeners because the listeners read mobileEditText and
        // continueTextView.
        initViews();
        initActionBar();
        initListeners();
        initData();
    }

    protected void initViews() {

        submitButton = (Button) findViewById(R.id.btn_submit);
        mobileEditText = (EditText) findViewById(R.id.et_mobile);

        continueTextView = (TextView) findViewById(R.id.tv_continue);
        inviteLinearLayout = (LinearLayout) findViewById(R.id.ll_invite);
        successLinearLayout = (LinearLayout) findViewById(R.id.ll_success);
        tipsTextView = (TextView) findViewById(R.id.tv_tips);
        showtoast = (TextView) findViewById(R.id.tv_showtoast);


        mobileEditText.setHint(getResources().getString(R.string.invite_parent_by_mobile_hint));
        tipsTextView.setText(getResources().getString(R.string.add_parent_tip));

        viewRelativeLayout=(RelativeLayout)findViewById(R.id.rl_view);

    }

    protected void initListeners() {
        // The field is read at click time, so the text current at that moment is what gets checked
        // and submitted.
        submitButton.setOnClickListener((v) -> submitAdd(mobileEditText.getText().toString()));
        continueTextView.setOnClickListener((v) -> showAddView());
    }

    protected void initActionBar() {
        customizeActionBar().setTitle("添加家长").setRightButtonText("通讯录").setRightButtonClickListener((v) -> startAddParentByContactActivity()).show();
    }

    private void initData() {
        // These are unchecked casts of the extras, and checkMobileAdded later calls isEmpty and
        // get on the lists, so the caller must supply teachers, parents and users.
        clazz = (Clazz) getIntent().getSerializableExtra("clazz");
        teachers = (ArrayList<Teacher>) getIntent().getSerializableExtra("teachers");
        parents = (ArrayList<Parent>) getIntent().getSerializableExtra("parents");
        users = (ArrayList<HashMap<String, Object>>) getIntent().getSerializableExtra("users");
        LogDog.i(users);
    }

    //跳转到待添加的家长列表中
    public void startAddParentByContactActivity() {

        Intent intent = new Intent(this, AddParentByContactsActivity.class);
        intent.putExtra("clazz", getIntent().getSerializableExtra("clazz"));
        intent.putExtra("teachers", getIntent().getSerializableExtra("teachers"));
        intent.putExtra("parents", getIntent().getSerializableExtra("parents"));//家长
        // users comes from the field, while the other extras are copied straight from this
        // activity's intent; the flag defaults to false when absent.
        intent.putExtra("users", users);
        intent.putExtra("isFromCreateClassActivity", getIntent().getBooleanExtra("isFromCreateClassActivity", false));//表示是否是当CreateClassActivity跳转的
        startActivityForResult(intent, 1);

        overridePendingTransition(R.anim.contacts_rotate_left, R.anim.contacts_rotate_right);

        hideKeyboard();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1 is the request code used in startAddParentByContactActivity, so returning from the
        // contacts screen replays its rotate transition.
        if (requestCode == 1) {
            overridePendingTransition(R.anim.contacts_rotate_left, R.anim.contacts_rotate_right);
        }
    }

    //手机号验证
    protected boolean validateMobile(String mobile) {
        return Pattern.matches(Constants.mobilePattern, mobile);

    }

    //检查电话号码是否正确
    protected boolean checkMobileFormat(String mobile) {

        // Returns true when the number is unusable, meaning it is empty or not exactly 11
        // characters long. A 10-digit entry gives length 10 <= 10, so the result is true and
        // submitAdd shows the error dialog; a 12-digit entry trips length > 11. Only the length is
        // tested here.
        return mobile.isEmpty() || (mobile.length() > 11) || (mobile.length() <= 10);
    }

    //检查电话号是否已经添加（老师，家长）
    protected int checkMobileAdded(String mobile) {
        // 0 means not yet added, 1 means already a teacher, 2 means already a parent; submitAdd
        // picks its dialog from these values. users holds the teachers' map first and the parents'
        // map last.
        int statusCode = 0;

        // Teachers are checked first, so a number present in both maps reports 1. The isEmpty
        // guards keep an empty group from consulting users at all.
        if (!teachers.isEmpty() && users.get(0).containsKey(mobile)) {
            statusCode = 1;
        } else if (!parents.isEmpty() && users.get(users.size() - 1).containsKey(mobile)) {
            statusCode = 2;
        }
        return statusCode;
    }

    //提交手机号
    protected void submitAdd(String mobile) {
        //验证手机号是否正确
        if (checkMobileFormat(mobile)) {
            showMessageDialog(getResources().getString(R.string.enter_correct_phone_number));
        } else {
            int mobileAdded = checkMobileAdded(mobile);
            if (mobileAdded > 0) {
                if (mobileAdded == 1) {
                    showMessageDialog(getResources().getString(R.string.mobile_had_invited_teacher));
                }
                if (mobileAdded == 2) {
                    showMessageDialog(getResources().getString(R.string.mobile_had_invited_parent));
                }
            } else {
                //提交邀请
                Parent parent = new Parent();
                parent.setMobile(mobile);
                // This is a fresh one-element list, not the parents field, so the invite holds
                // only this number.
                ArrayList<Parent> parents = new ArrayList<Parent>();
                parents.add(parent);
                kid.setParents(parents);
                // The kid set up above is what submitInBackground passes to joinClass.
                getServiceWorkerManager().submit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mobileEditText.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard so that it comes up with the number field focused whenever the
        // screen resumes.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 显示邀请成功的页面
     */
    protected void showInviteSuccessView(String mobile) {
        mobileEditText.setText("");
        // Starts the roughly three-second timer that hides showtoast again. The two animators fade
        // it in over 1000 ms while sliding it from 50 to 0 on the Y axis over 500 ms.
        new Thread(new CountdownTask()).start();
        toastAlphaAnimator();
        toastTranslationAnimator();
        showtoast.setText("手机号：" + mobile + "添加成功");
        showtoast.setVisibility(View.VISIBLE);
    }

    private void toastAlphaAnimator() {
        ObjectAnimator mAni = ObjectAnimator.ofFloat(showtoast, "alpha", 0, 1);
        mAni.setDuration(1000);
        mAni.start();
    }

    private void toastTranslationAnimator() {
        ObjectAnimator mAniTraY = ObjectAnimator.ofFloat(showtoast, "translationY", 50, 0);
        mAniTraY.setDuration(500);
        mAniTraY.start();
    }

    // 约三秒后隐藏提示
    class CountdownTask implements Runnable {
        public void run() {
            // Runs three one-second sleeps off the main thread, then posts the hide through
            // mHandler, because Android views may only be changed on the UI thread.
            int i = 3;
            while (i > 0) {
                i--;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                    }
                });
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt is only logged and the loop carries on, so the hide still
                    // happens.
                    e.printStackTrace();
                }
            }
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    showtoast.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * 显示添加家长的页面
     */
    protected void showAddView() {
        mobileEditText.requestFocus();
        showKeyboard();
        // Hides the contacts button while the input form is shown again.
        customizeActionBar().setRightButtonVisibility(View.INVISIBLE).show();
        successLinearLayout.setVisibility(View.GONE);
        inviteLinearLayout.setVisibility(View.VISIBLE);
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mobileEditText.getWindowToken(), 0);
    }

    protected void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(mobileEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void submitInBackground() throws Exception {
        try {
            ClassService classService = new ClassService();
            Kid result = classService.joinClass(clazz, kid);
            // A null result from joinClass leads to the invite_false dialog instead of the success
            // view.
            if (result == null) {
                mHandler.post(() -> showMessageDialog(getResources().getString(R.string.invite_false)));
            } else {
                // The success text reads the number back from the kid's first parent, which
                // submitAdd set. updateUserHashMap then runs on the thread running this method,
                // not through mHandler.
                mHandler.post(() -> showInviteSuccessView((kid.getParents().get(0).getMobile())));
                updateUserHashMap();
            }
        } catch (Exception e) {
            // An ApplicationException shows its error text as a toast; any other exception shows
            // the network message.
            if (e instanceof ApplicationException) {
                runOnUiThread(() -> showMessageToast(((ApplicationException) e).getError().getMessage()));
            } else {
                catchException(e);
            }
        }
    }

    /**
     * Called after each successful join. It has no body here, so the users maps stay unchanged
     * unless a subclass overrides it.
     */
    protected void updateUserHashMap() {

    }
}
