/*
 * Lets a user reset a password using a phone number and an SMS verification code, then returns the
 * number to the calling activity. sendVerificationCode checks the number and calls the service
 * worker manager's load(); loadInBackground asks UserService to send a code, stores it in code,
 * and starts CountdownTask to lock the send button until the code expires. changePassword copies
 * the inputs into fields, runs validate against the stored code, and calls submit();
 * submitInBackground then calls UserService.changePassword and finishes with RESULT_OK. The fields
 * username, code and verificationExpiredAt are written on the UI thread or during loading and read
 * later by the background methods and the countdown.
 */
package com.dramenia.pigeon.activities;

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

import java.util.Date;

public class ChangePasswordActivity extends BaseActivity {
    private Button verificationCodeButton;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText verificationCodeEditText;
    private FrameLayout mainContainerFrameLayout;

    /**
     * Whole seconds left until the current code expires, set in loadInBackground and used as the
     * countdown's starting value.
     */
    private int verificationExpiredAt;
    private  String verificationCode;
    private String username;
    private String password;
    /**
     * Created with no Looper argument during construction, so it posts to the thread that built
     * the activity, which is the one that may call finish().
     */
    private Handler  handler=  new Handler();
    private User user;
    /**
     * Last code returned by the service; it stays null until a send succeeds, and validate checks
     * the typed code and its expiry against it.
     */
    private VerificationCode code;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);;
        setContentView(R.layout.activity_change_password);
        initViews();
        initActionBar();
        setLogoDisable();
        initListeners();
    }
    /**
     * Hides the logo whenever a layout pass leaves its top edge above its parent's top, and shows
     * it again once it fits.
     */
    private void setLogoDisable(){

        final ImageView imageView = (ImageView) this.findViewById(R.id.iv_logo);
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                if(top<0){
                    imageView.setVisibility(View.INVISIBLE);
                }
                else {
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    protected void initViews(){
        verificationCodeButton = (Button)this.findViewById(R.id.btn_send_verification_code);
        usernameEditText  = (EditText)this.findViewById(R.id.et_username);
        passwordEditText = (EditText)this.findViewById(R.id.et_password);
        verificationCodeEditText = (EditText)this.findViewById(R.id.et_verification_code);
        mainContainerFrameLayout = (FrameLayout) findViewById(R.id.fl_main_container);
    }

    protected void initListeners(){
        // Touching the background moves focus onto the container and hides the soft keyboard;
        // returning false lets the touch continue to other handlers.
        mainContainerFrameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getBaseContext().getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
                return false;
            }
        });
    }

    public void changePassword(View view){
        // Copied into fields so that submitInBackground can read them later without touching the
        // views.
        username = usernameEditText.getText().toString();
        password = passwordEditText.getText().toString();
        verificationCode = verificationCodeEditText.getText().toString();

        if(validate()) {
            this.getServiceWorkerManager().submit();
        }
    }

    protected void initActionBar(){
        this.customizeActionBar().setRightButtonVisibility(View.INVISIBLE).setLeftTextViewColor(getResources().getColor(R.color.background_green)).setLeftButtonIcon(R.drawable.icon_back_green).show();
    }

    public void sendVerificationCode(View view) {
            EditText usernameEditText = (EditText) findViewById(R.id.et_username);
            username = usernameEditText.getText().toString();
        // The length bounds admit only exactly 11 characters; for example, 10 or 12 digits fall
        // through to the error toast.
        if(username.length()<=11&&username.length()>10&&username!=null&&!username.equals("")) {
                this.getServiceWorkerManager().load();
        }
        else {
            this.showMessageToast("手机号不正确，请确认输入！");
        }
    }


    @Override
    public void loadInBackground() throws Exception {
        super.loadInBackground();
        try {
            code =  UserService.getInstance().sendVerificationCode(username);
            // Milliseconds until expiry are divided down to seconds; for an expiry 60,400 ms ahead
            // this gives 60.
            verificationExpiredAt = (int)(code.getExpiredAt().getTime()-new Date().getTime())/1000;
            // The countdown runs on its own thread because it sleeps between ticks; it only posts
            // text changes back to the button.
            runOnUiThread(() -> new Thread(new CountdownTask()).start());
        } catch (Exception e) {
            if (e instanceof ApplicationException) {
                // Only error code 20101 gets a dialog here, saying the account is not registered;
                // every other failure is caught and not shown by this method.
                if (((ApplicationException) e).getError().getCode() == 20101) {
                    showMessageDialog("该帐号没有注册，无法修改密码", "知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void submitInBackground() throws Exception {
        super.submitInBackground();
        user = UserService.getInstance().changePassword(username,password,verificationCode);
        // Posting through handler means the result is set and the activity finishes on the
        // handler's thread, not the background one.
        handler.post(() -> backToLoginActivity(username));
    }


    private void backToLoginActivity(String username){
        // The launching intent is reused as the result, so the caller gets the username under the
        // key "username".
        getIntent().putExtra("username",username);
        setResult(RESULT_OK,getIntent());
        finish();
    }

    public void changeBack(View view){
        finish();
    }



    // Counts down the resend delay on the verification code button, then re-enables it.
    class CountdownTask implements Runnable {
        @Override
        public void run() {
            // Each tick shows i - 1, so a start of 60 displays 59 down to 0, one per second; a
            // start of 0 or less skips the loop and re-enables the button at once.
            for(int i = verificationExpiredAt;i>0;i--) {
                final int result = i - 1;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        verificationCodeButton.setText(result + "秒后重发");
                        verificationCodeButton.setEnabled(false);
                        verificationCodeButton.setTextColor(0xFF91E7B7);
                    }
                });
                try{
                    // The one-second sleep sets the pace; an interrupt is only printed, and the
                    // loop moves to the next tick.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
            // After the last tick the button gets its original label, white text and the enabled
            // state back.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    verificationCodeButton.setText("获取验证码");
                    verificationCodeButton.setEnabled(true);
                    verificationCodeButton.setTextColor(0xFFFFFFFF);
                }
            });
        }
    }





    /**
     * Checks run in order: number present, number exactly 11 characters, password present, code
     * entered, a code fetched, not expired, then equal to the fetched code; the first failure
     * shows a toast and returns false.
     */
    public Boolean validate(){
        String username = usernameEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        if(username!=null&&!username.equals("")) {
            if (username.length() <= 11 && username.length() > 10) {
                if (password != null && !password.equals("")) {
                    String verificationCode = verificationCodeEditText.getText().toString();
                    // An empty entry is reported before any check on whether a code was ever sent.
                    if(verificationCode.length() ==0){
                        showMessageToast("手机短信验证码不能为空，请点击发送验证码的按钮获取短信验证码并输入短信验证码。");
                        return false;
                    }
                    else if(code == null){
                        showMessageToast("还未获取到手机短信验证码，请点击发送验证码的按钮获取短信验证码。");
                        return false;
                    }
                    else if (code.getExpiredAt().before(new Date())) {
                        showMessageToast("手机短信验证码已经过期，请点击发送验证码的按钮获取新的短信验证码。");
                        return false;
                    }
                    else if (!verificationCode.equals(code.getCode())) {
                        showMessageToast("手机短信验证码不正确，请核对后重新输入。");
                        return false;
                    }
                    else if(verificationCode==null||verificationCode.equals("")){
                        showMessageToast("未填写手机短信验证码，请核对后重新输入。");
                        return false;
                    }
                }
                else
                {
                    //密码是空的情况
                    showMessageToast("密码不能为空。");
                    return false;

                }
            }
            else //手机不合法
            {
                showMessageToast("手机号不合法，请确认后重试。");
                return false;
            }
        }
        else {
            showMessageToast("手机号不能为空，请输入您的手机号。");
            return false;
        }
        return true;
    }

    /**
     * The base class handles the exception first; an ApplicationException then also gets a dialog
     * with the server's error message.
     */
    public void catchException(Exception ex) {
        super.catchException(ex);
        // Only an ApplicationException carries the server's message; others got the network toast.
        if (ex instanceof ApplicationException) {
            ApplicationException exception = (ApplicationException) ex;
            showMessageDialog(
                    getResources().getString(R.string.notice),
                    exception.getError().getMessage(),
                    getResources().getString(R.string.confirm)
            );
        }
    }
}
