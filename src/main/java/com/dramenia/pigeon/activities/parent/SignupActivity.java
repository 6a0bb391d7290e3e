/*
 * Turns the shared signup screen into a parent signup without an SMS step: the verification code
 * button and field are hidden, a code is requested from the service and used right away, and on
 * success the user is sent back to login with the new username. validate gates the input before
 * submitInBackground runs.
 */
package com.dramenia.pigeon.activities.parent;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.VerificationCode;
import com.dramenia.pigeon.services.UserService;

public class SignupActivity extends com.dramenia.pigeon.activities.SignupActivity {
	
	private Button buttonVerificationCode;
	private EditText etVerificationCode;

    @Override
    protected void onResume() {
    	// Hidden before super.onResume so the code widgets are never shown to parents.
    	buttonVerificationCode = (Button) findViewById(R.id.btn_send_verification_code); 
    	buttonVerificationCode.setVisibility(View.GONE);
    	
    	etVerificationCode = (EditText) findViewById(R.id.et_verification_code);
    	etVerificationCode.setVisibility(View.GONE);
    	super.onResume();
    }
    
    @Override
    public Boolean validate() {
    	String username = usernameEditText.getText().toString();
    	String password = passwordEditText.getText().toString();
    	Boolean validate = true;
    	//手机号不能为空 校验
    	if (username == null || username.equals("")) {
    		showMessageToast("手机号不能为空，请输入您的手机号。");
    		validate = false;
    	//手机号不合法 校验
    	} else if (username.length() > 11 || username.length() <= 10) {
    		showMessageToast("手机号不合法，请确认后重试。");
    		validate = false;

    	//密码不能为空 校验
    	} else {
    		// The password is checked only once the phone number has passed.
    		if (password == null || password.equals("")) {
    			showMessageToast("密码不能为空。");
    			validate = false;
    		} 
    	}
    	return validate;
    }
	
	@Override
	public void submitInBackground() throws Exception {
		UserService userService = UserService.getInstance();
		// The code is fetched without SMS and passed straight into signup.
		VerificationCode code = userService.sendVerificationCodeNoSMS(username);
		user = userService.signup(username, password, code.getCode());
    	//注册成功后返回登录页
    	if (user.getUsername().equals(username)) {
    		// Posted to mHandler because the login navigation touches the UI, while this method
    		// runs in the background.
    		mHandler.post(() -> {
    			backToLoginActivity(username);
    		});
    	} 					
	}
	
	@Override
	protected void didDialogOnclick(DialogInterface dialog, String username) {
    	// Opens the login screen through an implicit action limited by the app's package category,
    	// passes the username on and closes signup.
    	Intent intent = new Intent("com.dramenia.pigeon.login.activity");
		intent.addCategory(getPackageName());
		intent.putExtra("username", username);
		startActivity(intent);
		finish();		
	}
}
