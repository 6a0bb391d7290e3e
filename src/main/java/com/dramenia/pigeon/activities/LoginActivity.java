/*
 * Abstract login screen that gathers a username and password, checks them locally, and passes the
 * resulting User to the subclass through the abstract login method. That User comes either from a
 * manual login in submitInBackground or from an automatic one in loadInBackground. onCreate builds
 * the views in a fixed order, because later steps use fields that earlier ones assign. Subclasses
 * decide what initDeleteOldPackage does and can call the start helpers to open the main, profile,
 * school-picking or uninstall screens.
 */
package com.dramenia.pigeon.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.config.Constants;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.SharedPreferencesUtils;

import java.io.Serializable;

public abstract class LoginActivity extends BaseActivity {
	private FrameLayout mainContainerFrameLayout;
    private String username,password;
    private LinearLayout loginFormLayout;
    private TextView versionTextView;
    
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
        // loginFormLayout must be assigned here before onError or onRestart can set its
        // visibility.
        loginFormLayout = (LinearLayout) findViewById(R.id.lin_ctrl);
        initVerCode();
        setLogoDisable();
        initChangeServer();
        // initViews assigns mainContainerFrameLayout, which initListeners needs, so it must run
        // first.
        initViews();
      
        // Checked after initViews, so for an expired session the username saved in
        // SharedPreferences replaces whatever initViews put in the field.
        if(getIntent().getBooleanExtra("status",false)){
        	showMessageToast("您的账号长时间没有登录，请重新登录");
        	EditText usernameEditText = (EditText) findViewById(R.id.et_username);
        	usernameEditText.setText( SharedPreferencesUtils.getInstance().getString("username"));
        }
        
        initListeners();
        initDeleteOldPackage();
        
        initActionBar();
    }
    
    private void initActionBar() {
        customizeActionBar()
            .setRightButtonVisibility(View.INVISIBLE)
            .setLeftTextViewColor(getResources().getColor(R.color.background_green))
            .setBackgroundColor(0xffECECEC)
            .setLeftButtonIcon(R.drawable.icon_back_green)
            .show();
        
    }
    
    private void initViews() {
        EditText usernameEditText = (EditText) findViewById(R.id.et_username);
        String  uName = "";
        // A non-empty "username" extra wins. With no extra, or an empty one, the field shows
        // Constants.TempOfUsernameFromUserLogout instead.
        if(getIntent().getStringExtra("username")!= null)
        {
        	uName = getIntent().getStringExtra("username");
        }
        usernameEditText.setText(uName.equals("")?Constants.TempOfUsernameFromUserLogout:uName);
        mainContainerFrameLayout = (FrameLayout) findViewById(R.id.fl_main_container);
    }

    protected abstract void initDeleteOldPackage();
  
   private void initListeners(){
	   mainContainerFrameLayout.setOnTouchListener(new View.OnTouchListener() {
           @Override
           public boolean onTouch(View v, MotionEvent event) {
               v.setFocusable(true);
               v.setFocusableInTouchMode(true);
               v.requestFocus();
               InputMethodManager imm = (InputMethodManager)getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
               return false;
           }
       });
   }
   
   private void initVerCode(){
	   versionTextView = (TextView)findViewById(R.id.tv_version);
	   versionTextView.setText(getResources().getString(R.string.app_type)+Constants.getAppVersion());
   }
   
   protected void initChangeServer() {
       Button pickServerButton = (Button) findViewById(R.id.btn_pick_api_server);
       pickServerButton.setOnClickListener( new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   Intent intent = new Intent(LoginActivity.this, PickApiServerActivity.class);
                   startActivity(intent);
               }
           });
   }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned intent with data updates the username field, without checking whether
        // request 1 (sign-up) or request 2 (password change) produced it.
        if (data != null) {
            String username = data.getExtras().getString("username");
            EditText usernameEditText = (EditText) findViewById(R.id.et_username);
            usernameEditText.setText(username);
        }
    }

    private void setLogoDisable(){
        final ImageView imageView = (ImageView)findViewById(R.id.iv_logo);
        imageView.addOnLayoutChangeListener(
            new View.OnLayoutChangeListener(){
                @Override
                public void onLayoutChange(View v, int left, int top,  int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // A negative top means the layout has pushed the logo above its parent's top
                    // edge, so the logo and version label stay hidden until the logo fits again.
                    if(top<0){
                        imageView.setVisibility(View.INVISIBLE);
                        versionTextView.setVisibility(View.INVISIBLE);
                    }else{
                        imageView.setVisibility(View.VISIBLE);
                        versionTextView.setVisibility(View.VISIBLE);
                    }
                }
            }
        );
    }

    @Override
    public void onError(Exception e) {
        super.onError(e);
        // Makes sure the form is visible after an error so the user can try again; onRestart does
        // the same when this screen returns to the foreground.
        loginFormLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        loginFormLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
    }

    @Override
    public void navigate() {
    }

    /**
     * Copies both fields into username and password, the values submitInBackground sends to
     * UserService. Nothing is submitted when validate fails.
     */
    public void loginUser(View view) {
        EditText usernameEditText = (EditText) findViewById(R.id.et_username);
        EditText passwordEditText = (EditText) findViewById(R.id.et_password);
        username = usernameEditText.getText().toString();
        password = passwordEditText.getText().toString();
        if (validate()) {
            getServiceWorkerManager().submit();
        }
    }

    /**
     * One fixed username skips the phone checks and needs only a non-empty password. Any other
     * username must be exactly 11 characters long, because the test accepts lengths above 10 and
     * at most 11: a 10-character entry fails and an 11-character one passes. In that branch only
     * the first failing check shows a toast.
     */
    private boolean validate() {
        boolean valid = true;
        if(username.equals("4008608191")){
        	if (password == null || password.equals("")) {
                showMessageToast("密码不能为空。");
                valid = false;
            }
        }else{
        	if (username == null || username.equals("")) {
                showMessageToast("用户名不能为空。");
                valid = false;
            } else if (!(username.length() <= 11 && username.length() > 10)) {
                showMessageToast("手机号不合法，请确认后重试。");
                valid = false;
            } else if (password == null || password.equals("")) {
                showMessageToast("密码不能为空。");
                valid = false;
            }
        }
        return valid;
    }

    protected abstract void login(User user) throws Exception;

    @Override
    public void submitInBackground() throws Exception {
        // UserService performs the credential login, and the subclass's login decides what to do
        // with the returned User.
        User user = UserService.getInstance().login(username, password);
        login(user);
    }

    @Override
    public void loadInBackground() throws Exception {
        super.loadInBackground();
        // Resumes the saved session in UserService and hands its current user to the same subclass
        // login used for a manual sign-in.
        UserService.getInstance().autoLogin();
        User user = UserService.getInstance().getUser();
        login(user);
    }

    public void startSignupActivity(View view) {
        Intent intent = new Intent("com.dramenia.pigeon.login.signup");
        intent.addCategory(getPackageName());
        // Started for a result so that onActivityResult can copy a returned "username" extra into
        // the field.
        startActivityForResult(intent, 1);
    }

    public void startChangePasswordActivity(View view) {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivityForResult(intent, 2);
    }

    public void startMainActivity() {
        Intent intent = new Intent("com.dramenia.pigeon.MainTabActivity");
        intent.addCategory(getPackageName());
        // NEW_TASK together with CLEAR_TASK clears the existing task, so Back from the main screen
        // does not return to login. A "navigator" extra received by this screen is passed on only
        // when present.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Serializable navigator = getIntent().getSerializableExtra("navigator");
        if (navigator != null) {
            intent.putExtra("navigator", navigator);
        }
        startActivity(intent);
    }

    public void startCompleteProfileActivity(Parent parent) {
        Intent intent = new Intent();
        intent.setAction("com.dramenia.pigeon.CompleteProfileActivity");
        intent.addCategory(getPackageName());
        // The profile screen receives the parent under the "parent" key, while the Teacher
        // overload uses "teacher", so the receiver can tell the two cases apart by key.
        intent.putExtra("parent", parent);
        startActivity(intent);
    }

    public void startCompleteProfileActivity(Teacher teacher) {
        Intent intent = new Intent();
        intent.setAction("com.dramenia.pigeon.CompleteProfileActivity");
        intent.addCategory(getPackageName());
        intent.putExtra("teacher", teacher);
        startActivity(intent);
    }

	public void startPickSchoolActivity() {
		Intent intent = new Intent();
		intent.setAction("com.dramenia.pigeon.PickSchoolActivity");
		intent.addCategory(getPackageName());
		// Only FLAG_ACTIVITY_NEW_TASK is added here, so unlike startMainActivity the existing task
		// is not cleared.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * 卸载指定包名的程序
	 */
	public void startDeletePackageActivity(DialogInterface dialogInterface,String delPackage) {
		Intent intent = new Intent(Intent.ACTION_DELETE);
		// The "package:" URI names the app to remove, and ACTION_DELETE asks the system to show
		// its uninstall prompt. The calling dialog is dismissed right after that request starts.
		String packageURI = "package:"+delPackage;
		intent.setData(Uri.parse(packageURI));
		startActivity(intent);
		dialogInterface.dismiss();
	}

}
