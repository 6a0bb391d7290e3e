/*
 * Runs the shared signup flow: phone number entry, sending a verification code, a resend
 * countdown, and creating the account. Subclasses supply the input validation and what happens
 * after the success dialog. sendVerificationCode and signupUser fill the username, password and
 * vcode fields on the UI thread, then hand the work to the service worker manager.
 * loadInBackground and submitInBackground make the UserService calls. After a code is sent, a
 * separate thread counts the expiry down on the button, posting each step back to the UI.
 */
package com.dramenia.pigeon.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.ApplicationException;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.models.VerificationCode;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.LogDog;

public abstract class SignupActivity extends BaseActivity {

    protected String username;
    protected String password;
    protected String vcode;
    /**
     * Holds the number of seconds taken from the sent code's duration; the countdown starts from
     * this value.
     */
    protected int verificationExpiredAt;

    protected VerificationCode code;
    protected User user;

    protected Button verificationCodeButton;
    protected EditText verificationCodeEditText;
    protected EditText usernameEditText;
    protected EditText passwordEditText;
    protected FrameLayout mainContainerFrameLayout;

    /**
     * The handler is created together with the activity, so anything posted from
     * submitInBackground runs on the thread that built it, not on the caller's thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        initViews();
        initActionBar();
        initListeners();
        setLogoDisable();
    }

    private void setLogoDisable() {
        final ImageView imageView = (ImageView) findViewById(R.id.iv_logo);
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A negative top means layout has moved the logo above its parent's top edge. The
                // logo is hidden then and shown again once it fits.
                if (top < 0) {
                    imageView.setVisibility(View.INVISIBLE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    protected void initViews() {
        verificationCodeButton = (Button) findViewById(R.id.btn_send_verification_code);
        usernameEditText = (EditText) findViewById(R.id.et_username);
        passwordEditText = (EditText) findViewById(R.id.et_password);
        verificationCodeEditText = (EditText) findViewById(R.id.et_verification_code);
        mainContainerFrameLayout = (FrameLayout) findViewById(R.id.fl_main_container);
    }

    protected void initListeners() {
        mainContainerFrameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Making the container focusable and giving it focus pulls focus away from the
                // edit texts, and then the soft keyboard is hidden. Returning false lets the touch
                // carry on to other handlers.
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });
    }

    protected void initActionBar() {
        customizeActionBar()
                .setRightButtonVisibility(View.INVISIBLE)
                .setLeftTextViewColor(getResources().getColor(R.color.background_green))
                .setLeftButtonIcon(R.drawable.icon_back_green)
                .show();
    }

    public void sendVerificationCode(View view) {

        EditText usernameEditText = (EditText) findViewById(R.id.et_username);
        username = usernameEditText.getText().toString();
        // The length test accepts only 11 characters: a 10-character entry fails the first
        // condition and a 12-character entry fails the second.
        if (!(username.length() > 10 && username.length() <= 11 && username != null && !username.equals(""))) {
            showMessageToast("手机号不正确，请确认输入！");
        } else {
            getServiceWorkerManager().load();
        }
    }

    @Override
    public void loadInBackground() throws Exception {
        super.loadInBackground();
        try {
            UserService userService = UserService.getInstance();
            // The username used here was read on the UI thread in sendVerificationCode before this
            // method ran.
            code = userService.sendVerificationCode(username);
            LogDog.i(code.getDuration());
            verificationExpiredAt = code.getDuration();
            // The countdown sleeps one second per step, so it runs on its own thread rather than
            // the main thread.
            runOnUiThread(() -> new Thread(new CountdownTask()).start());
        } catch (Exception e) {
            if (e instanceof ApplicationException) {
                // An ApplicationException is rethrown to the caller. Any other failure is only
                // printed, so no countdown starts.
                throw e;
            } else {
                e.printStackTrace();
            }
        }
    }

    // Counts down the resend delay on the verification code button.
    class CountdownTask implements Runnable {
        @Override
        public void run() {
            // With a duration of 60, the button shows 59 down to 0, one number per second, and is
            // re-enabled with the request text about 60 seconds after the start.
            for (int i = verificationExpiredAt; i > 0; i--) {
                final int finalI = i - 1;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        verificationCodeButton.setText(finalI + "秒后重发");
                        verificationCodeButton.setEnabled(false);
                    }
                });
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    verificationCodeButton.setText("获取验证码");
                    verificationCodeButton.setEnabled(true);
                }
            });
        }
    }

    public void signupUser(View view) {
        EditText usernameEditText = (EditText) findViewById(R.id.et_username);
        EditText passwordEditText = (EditText) findViewById(R.id.et_password);
        EditText verificationCodeEditText = (EditText) findViewById(R.id.et_verification_code);
        username = usernameEditText.getText().toString();
        password = passwordEditText.getText().toString();
        vcode = verificationCodeEditText.getText().toString();

        // validate comes from the subclass, and nothing is submitted when it returns false.
        if (validate()) {
            getServiceWorkerManager().submit();
        }
    }

    @Override
    public void submitInBackground() throws Exception {
        UserService userService = UserService.getInstance();
        user = userService.signup(username, password, vcode);
        // The success dialog appears only when the returned user's username matches the entered
        // one. It is posted through the handler because this is the background step.
        if (user.getUsername().equals(username)) {
            handler.post(() -> backToLoginActivity(username));
        }
    }

    public abstract Boolean validate();

    protected void backToLoginActivity(final String username) {
        showMessageDialog("注册成功返回登录页", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Subclasses decide what happens after the user confirms, and they receive the
                // username that was just registered.
                didDialogOnclick(dialogInterface, username);
            }
        });
    }

    protected abstract void didDialogOnclick(DialogInterface dialog, String username);

    @Override
    public void catchException(Exception ex) {
        super.catchException(ex);
        // Only an ApplicationException carries the server's message; others got the network toast.
        if (ex instanceof ApplicationException) {
            ApplicationException exception = (ApplicationException) ex;
            showMessageDialog(getResources().getString(R.string.notice), exception.getError().getMessage(), getResources().getString(R.string.confirm));
        }
    }
}
