/*
 * Teacher version of the shared sign-up screen. It overrides the dialog callback to open the login
 * screen with the stored phone number, and overrides validation to check phone number, password
 * and SMS code in that order, showing a toast for the first failure only.
 */
package com.dramenia.pigeon.activities.teacher;

import android.content.DialogInterface;
import android.content.Intent;

public class SignupActivity extends com.dramenia.pigeon.activities.SignupActivity {

	@Override
	protected void didDialogOnclick(DialogInterface dialogInterface,String storeName) {
		// The intent resolves by this action plus a category equal to the package name, so the
		// login activity must declare both; finish removes sign-up from the back stack.
		Intent intent = new Intent("com.dramenia.pigeon.login.activity");
		intent.addCategory(getPackageName());
		intent.putExtra("username", storeName);
		startActivity(intent);
		this.finish();
	}
	@Override
	public Boolean validate() {
		String username = usernameEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		
		Boolean valid;
		if(username == null || username.equals("")) {
			this.showMessageToast("手机号不能为空，请输入您的手机号。");
			valid = false;
		} else if(username.length() > 11 || username.length() <= 10){
			this.showMessageToast("手机号不合法，请确认后重试。");
			valid = false;
		} else if(password == null || password.equals("")) {
			this.showMessageToast("密码不能为空。");
			valid = false;
		} else {
			String verificationCode = verificationCodeEditText.getText().toString();
			if(verificationCode.length() == 0) {
				this.showMessageToast("手机短信验证码不能为空，请点击发送验证码的按钮获取短信验证码并输入短信验证码。");
				valid = false;
			} else if(code == null) {
				this.showMessageToast("还未获取到手机短信验证码，请点击发送验证码的按钮获取短信验证码。");
				valid = false;
			} else if(!verificationCode.equals(code.getCode())) {
				this.showMessageToast("手机短信验证码不正确，请核对后重新输入。");
				valid = false;
			} else if(vcode == null || vcode.equals("")) {
				this.showMessageToast("未填写手机短信验证码，请核对后重新输入。");
				valid = false;
			} else {
				valid = true;
			}
		}
		return valid;
	}

}
