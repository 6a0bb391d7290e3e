/*
 * Entry screen that either resumes a saved session or offers the sign-up and login choices. When
 * UserService reports an earlier authentication, a LoginService gets this activity as listener and
 * observer and is asked to log in automatically; otherwise the icon and label are animated in. A
 * failed automatic login sets status to true before opening the login screen, while the login link
 * clears it first, so the next screen can tell an expired session from a plain login. Login and
 * sign-up screens are reached by implicit intents whose category is this app's package name.
 */
package com.dramenia.pigeon.activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.LoginService;
import com.dramenia.pigeon.services.UserService;

public class LauncherActivity extends BaseActivity implements LoginService.LoginObserver {
    private LinearLayout launcherForm;
    private TextView formLabelTextView, registerTextView, loginTextView;
    private ImageView launcherIconImageView;
    /**
     * Sent as the "status" extra to the login screen; it is true only after onFailed.
     */
    private boolean status = false;
    private User user;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back leaves the app through exit() before the default key handling runs.
        if(keyCode == KeyEvent.KEYCODE_BACK){//按了返回键
            exit();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        initViews();
        initListeners();

        // 登陆验证
        if (UserService.getInstance().hasAuthenticated()) {
            LoginService login = new LoginService(this);
            login.setServiceWorkerListener(this);
            login.registerObserver(this);
            login.autoLogin();
        } else {
            initAnimator();
        }
    }

    /**
     * Both runnables use the same 500 ms delay, so the two animations start together: the icon
     * slides up 100 pixels while the label fades in, each over 1000 ms.
     */
    private void initAnimator() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                launcherIconImageViewAnimator();
            }
        }, 500);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                formLabelTextViewAnimator();
            }
        }, 500);
    }

    private void formLabelTextViewAnimator() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(formLabelTextView, "alpha", 0, 1);//生成一个透明度动画
        objectAnimator.setDuration(1000);//设置动画的时长
        objectAnimator.start();//启动动画
    }

    private void launcherIconImageViewAnimator() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(launcherIconImageView, "translationY", -100);
        animator.setDuration(1000);
        animator.start();
    }


    @Override
    public void onFailed(Exception e) {
        // Set before startLoginActivity reads it, so the login intent carries true.
        status = true;
        startLoginActivity();
        e.printStackTrace();
    }

    private void initListeners() {
        registerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignUpActivity();
            }
        });

        loginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset here so that an earlier failed automatic login does not leave true on a
                // manual login.
                status = false;
                startLoginActivity();
            }
        });

    }

    private void startLoginActivity() {
        Intent intent = new Intent();
        intent.putExtra("status",status);
        // With the package name as category, the implicit intent only matches activities whose
        // intent filters declare that category.
        intent.setAction("com.dramenia.pigeon.login.activity");
        intent.addCategory(getPackageName());
        startActivity(intent);
    }

    private void startSignUpActivity() {
        Intent intent = new Intent();
        intent.setAction("com.dramenia.pigeon.login.signup");
        intent.addCategory(getPackageName());
        intent.putExtra("package", getPackageName());
        startActivity(intent);
    }

    private void initViews() {
        launcherForm = (LinearLayout) findViewById(R.id.layout_launcher_form);
        registerTextView = (TextView) findViewById(R.id.tv_register);
        loginTextView = (TextView) findViewById(R.id.tv_login);
        formLabelTextView = (TextView) findViewById(R.id.tv_form_label);
        launcherIconImageView = (ImageView) findViewById(R.id.iv_launcher_icon);
        // The label starts fully transparent so that formLabelTextViewAnimator can fade it from 0
        // to 1. The package check swaps the label text for one specific package name.
        formLabelTextView.setAlpha(0);
        if(getPackageName().equals("com.dramenia.pigeon.Parent")){
        	formLabelTextView.setText("用贝信，更省心");
        }
    }
}
