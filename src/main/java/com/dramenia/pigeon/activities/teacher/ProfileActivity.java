/*
 * Abstract base screen for editing a teacher's profile. It shows the username and avatar of the
 * user held by UserService, lets the user pick a gallery image, crops it to a square and previews
 * it. The avatar flow runs through onActivityResult: a gallery or camera result starts the crop
 * activity, which writes into avatarFile, and a finished crop displays that file. Saving checks
 * that the name is not empty and then submits through the service worker manager.
 * updateModelFromView copies the edited name and mobile into the holder's Teacher and the name
 * into the shared User. Helpers at the end start the screens that follow the profile step and hide
 * the keyboard on outside touches.
 */
package com.dramenia.pigeon.activities.teacher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.activities.CameraActivity;
import com.dramenia.pigeon.activities.RequestSuccessActivity;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.models.ClassRequest;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Kid;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.FileUtils;
import com.dramenia.pigeon.utils.LogDog;
import com.dramenia.pigeon.utils.ModelHolder;
import com.dramenia.pigeon.views.MenuPopWindow;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class ProfileActivity extends BaseActivity {
	
	/**
	 * 跳转到系统自带的图库的请求码
	 */
	private static final int GALLERY_RESULT = 6;
	/**
	 * 图片裁切请求码
	 */
	private final static int ZOOM_RESULT = 16;
	
	protected EditText nameEditText;
	protected TextView mobileTextView;
	protected ImageView avatarImageView;
	protected TextView classesNameTextView;
	protected TextView schoolNameTextView;
	/**
	 * Crop output file, created fresh for each crop request; set to null when a crop is cancelled,
	 * so a non-null value after a crop result means a new avatar exists.
	 */
	protected FileUtils avatarFile;
	/**
	 * Built at field initialisation with this activity; each model is loaded lazily on first
	 * access.
	 */
	protected ProfileHolder modelHolder = new ProfileHolder(this);
	private MenuPopWindow menuPopWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_profile);
		// Views must be found before listeners and binding run, since both dereference these
		// fields; reordering these calls would throw a NullPointerException.
		this.initViews();
		this.initListener();
		this.bindModelToView();
		this.initActionBar();
		this.initBackground();
	}
	/**
	 * 用于子类重写，更换背景
	 */
	protected void initBackground(){}
	/**
	 * 初始化顶部导航栏
	 */
	protected void initActionBar() {
		this
		.customizeActionBar()
		.setRightButtonText(this.getResources().getString(R.string.save))
		.setTitle(this.getResources().getString(R.string.infomatioin))
		.setBackgroundTransparent()
		.setRightButtonClickListener(v -> this.save())
		.show();
		
	}
	
	/**
	 * 绑定用户数据到视图
	 */
	protected void bindModelToView() {
		// The username is shown in the mobile field, and updateModelFromView later reads this text
		// back as the teacher's mobile.
		mobileTextView.setText(UserService.getInstance().getUser().getUsername());
		this.showUserAvatar();
	}
	
	private void showUserAvatar(){
		// With no avatar URL the image view is left as it is.
		if (UserService.getInstance().getUser().getAvatar() != null) {
			// ImageLoader must be initialised once per process before displayImage; this guard
			// lets either screen path do it first.
			if (!ImageLoader.getInstance().isInited()) {
				ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
				ImageLoader.getInstance().init(configuration);
			}
			// Rounded corners use the icon_xlarge dimension as radius, and the downloaded avatar
			// is cached on disk.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(this.getResources().getDimensionPixelSize(R.dimen.icon_xlarge)))
				.cacheOnDisc(true)
				.build();

			ImageLoader.getInstance().displayImage(
					UserService.getInstance().getUser().getAvatar(),
					avatarImageView, options);
		}
	}
	
	private void initListener(){
		avatarImageView.setOnClickListener(v -> this.showMenuPopWindow(v));
	}
	
	/**
	 * The holder's Teacher is edited in place and stored back, while the UserService User object
	 * is changed directly, so the new name is visible to other code before any save completes.
	 */
	protected void updateModelFromView() throws Exception {
		Teacher teacher = modelHolder.getTeacher();
        teacher.setName(nameEditText.getText().toString());
        teacher.setMobile(mobileTextView.getText().toString());
        modelHolder.setTeacher(teacher);
        
        User user = UserService.getInstance().getUser();
        user.setName(nameEditText.getText().toString());
	}
	/**
	 * 重写回退结果，提供拍照，相册等功能
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request code 0 comes from startCameraActivity and result code 1 from that camera screen;
		// a returned URI is preferred, otherwise the "data" extra is read as a file path.
		if (requestCode == 0 && resultCode == 1) // 拍照
		{

			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					// 拍照后进行裁切
					this.startZoomPictureActivity(uri);
				} else
					this.startZoomPictureActivity(Uri.fromFile(new File(
							data.getStringExtra("data"))));
			}
		}
		if (requestCode == ZOOM_RESULT && resultCode != RESULT_OK) // cancelled: nothing was cropped to upload
			avatarFile = null;
		if (requestCode == ZOOM_RESULT && avatarFile != null) // 图片裁切 裁切后头像显示
		{
			
			String pathForBitmap = "file://"
					+ avatarFile.toOnCreatePath();

			this.refreshAvatar(pathForBitmap);
		}
		// The result code is not checked here; a cancelled pick returns no data, so nothing
		// happens.
		if (requestCode == GALLERY_RESULT) // 系统图库
		{
			LogDog.i(data);
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					// 系统图库取得的图片需要裁切
					this.startZoomPictureActivity(uri);
				}
			}
		}
		// Passed on so BaseActivity still receives every result.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Uses the same display options as showUserAvatar, but initialises ImageLoader with the
	 * application context.
	 */
	private void refreshAvatar(String pathForBitmap) {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoaderConfiguration configuration = ImageLoaderConfiguration
				.createDefault(PigeonApplication.getInstance());
			ImageLoader.getInstance().init(configuration);
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.displayer(new RoundedBitmapDisplayer(this.getResources().getDimensionPixelSize(R.dimen.icon_xlarge)))
			.cacheOnDisc(true)
			.build();
		ImageLoader.getInstance().displayImage(pathForBitmap, avatarImageView, options);
	}
	
	/**
	 * What submit does is defined by the service worker manager; this method only gates it on
	 * validation.
	 */
	protected void save() {
		if (this.validate()) {
			this.getServiceWorkerManager().submit();
		}
	}
	
	private boolean validate() {
		boolean isValid = false;
		// getText().toString() is never null, so this is effectively an empty check; a name made
		// only of spaces passes.
		if(nameEditText.getText().toString() != null && !nameEditText.getText().toString().equals("")){
			isValid = true;
		}else{
			this.showMessageToast(this.getResources().getString(R.string.teacher_name_can_not_empty));
		}
		return isValid;
	}
	
	/**
	 * The menu holds a single entry, select picture; the keyboard is hidden first so the popup at
	 * the bottom of the window is not covered.
	 */
	protected void showMenuPopWindow(View v) {
		List<String> btnList = new ArrayList<String>();
		btnList.add(this.getResources().getString(R.string.select_picture));
		
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		menuPopWindow = new MenuPopWindow(this, new PopMenuButtonOnClick(btnList), btnList);
		menuPopWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		menuPopWindow.update();
	}
	
	private class PopMenuButtonOnClick implements View.OnClickListener {
		
		private List<String> list;
		
		public PopMenuButtonOnClick(List<String> list){
			this.list = list;
		}

		@Override
		public void onClick(View v) {
			// Buttons are matched by comparing their tag text to the localized strings, so tags
			// and string resources must stay identical.
			if (v.getTag().toString().equals(ProfileActivity.this.getResources().getString(R.string.select_picture))) {
				ProfileActivity.this.startGalleryActivity();
				menuPopWindow.dismiss();
			}
			if (v.getTag().toString().equals(ProfileActivity.this.getResources().getString(R.string.cancel))) {
				menuPopWindow.dismiss();
			}
		}
	}
	
	/**
	 * Request code 0 is the value onActivityResult matches, together with result code 1, to treat
	 * the result as a photo; the extras ask for a 480 by 480 picture.
	 */
	protected void startCameraActivity(){
		Intent intent = new Intent(this, CameraActivity.class);
		intent.putExtra("CAMERARESOLUTION", 100);
		intent.putExtra("CALLBACK", true);
		intent.putExtra("USEDCONTENTPROVIDER", true);
		intent.putExtra("PICSIZEWIDTH", 480);
		intent.putExtra("PICSIZEHIGH", 480);
		intent.putExtra("CLARITY", -2); //控制jpg图片质量
		startActivityForResult(intent, 0);
	}
	
	protected void startGalleryActivity() {//选取系统图片
		Intent intent = new Intent(Intent.ACTION_PICK, 
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, GALLERY_RESULT);
	}

	private void startZoomPictureActivity(Uri uri) {
		// Named from the current time in milliseconds, so each crop request writes a new file.
		avatarFile = new FileUtils(FileUtils.FileFolderType.cameraCacheSave, System.currentTimeMillis() + ".png");
		// Asks for a 1:1 crop scaled to 240 by 240, written to avatarFile; return-data is false,
		// so the image comes back through the file rather than the result intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1); //指定输出的宽(X轴)高(Y轴)比例
	    intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 240);
		intent.putExtra("outputY", 240);
		intent.putExtra("scale", true);
		intent.putExtra("output", Uri.fromFile(avatarFile.setIsCache(true).toOnCreateFile()));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", false);
		startActivityForResult(intent, ZOOM_RESULT);
	}
	
	protected void initViews() {
		avatarImageView = (ImageView) findViewById(R.id.iv_avatar);
		nameEditText = (EditText) findViewById(R.id.et_username);
		mobileTextView = (TextView) findViewById(R.id.tv_mobile);
		classesNameTextView = (TextView)findViewById(R.id.tv_class_name);
		schoolNameTextView = (TextView)findViewById(R.id.tv_school_name);
	}

	/**
	 * Caches one instance of each model, loaded on first access from the base holder by the keys
	 * "class", "parent" and "teacher", or a new empty object when the lookup gives null; the
	 * setters replace the cached instance.
	 */
	protected class ProfileHolder extends ModelHolder {

		private Teacher teacher;
		private Parent parent;
		private Kid kid;
		private User user;
		private Clazz clazz;

		public ProfileHolder(Activity context) {
			super(context);
		}

		public Clazz getClazz() {
			if (clazz == null) {
				if (super.getClazz("class") == null) {
					clazz = new Clazz();
				} else {
					clazz = super.getClazz("class");
				}
			}
			return clazz;
		}

		public void setClazz(Clazz clazz) {
			this.clazz = clazz;
		}

		public Kid getKid() {
			if (kid == null) {
				// With a kids list, the first kid is used; otherwise an empty Kid is created.
				if(this.getParent().getKids() == null){
					kid = new Kid();
				}else{
					kid = this.getParent().getKids().get(0);
				}
			}
			return kid;
		}

		public Parent getParent() {
			if (parent == null) {
				if (super.getParent("parent") == null) {
					parent = new Parent();
				} else {
					parent = super.getParent("parent");
				}
			}
			return parent;
		}

		public void setParent(Parent parent) {
			this.parent = parent;
		}

		public void setKid(Kid kid) {
			this.kid = kid;
		}

		public Teacher getTeacher() {
			if (teacher == null) {
				if (super.getTeacher("teacher") == null) {
					teacher = new Teacher();
				} else {
					teacher = super.getTeacher("teacher");
				}
			}
			return teacher;
		}

		public void setTeacher(Teacher teacher) {
			this.teacher = teacher;
		}

		/**
		 * Returns only what setUser stored, so this is null until setUser is called.
		 */
		@Override
		public User getUser() {
			return user;
		}

		public void setUser(User user) {
			this.user = user;
		}

	}
	
	protected void startRequestSuccessActivity(){
		Intent intent = new Intent();
		intent.setClass(this, RequestSuccessActivity.class);
		// The launching intent must carry a ClassRequest under "request"; its class is also passed
		// on separately.
		ClassRequest request = (ClassRequest)this.getIntent().getSerializableExtra("request");
		intent.putExtra("clazz", request.getClazz());
		intent.putExtra("ProfileActivity", false);
		intent.putExtra("isFromCreateClassActivity", false);
		intent.putExtra("request", request);
		startActivity(intent);
	}
	
protected void startClassContactsActivity(Clazz clazz){
		
		Intent intent = new Intent(this, ClassContactsActivity.class);
		ClassRequest request = (ClassRequest)this.getIntent().getSerializableExtra("request");
		LogDog.i(request);
		intent.putExtra("request", request);
		intent.putExtra("clazz", clazz);
		ArrayList<Teacher> list = new ArrayList<Teacher>();
		// Only the class's first teacher is passed, with an empty parents list, so the class must
		// have at least one teacher.
		list.add(clazz.getTeachers().get(0));
		intent.putExtra("teachers", list);
		intent.putExtra("parents", new ArrayList<Parent>());
		intent.putExtra("isFromCreateClassActivity", true);
		startActivity(intent);
	}
	protected void startMainTabActivity(){
		Intent intent = new Intent();
		intent.setClass(this, MainTabActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
	protected void backToMainTabActivity(){
		this.finish();
	}
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each finger-down, the keyboard is hidden if a focused EditText was touched outside
        // its bounds; the event is still dispatched normally afterwards.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
            	hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }
	private boolean isShouldHideInput(View v, MotionEvent event) {
	 if (v != null && (v instanceof EditText)) {
	  // Bounds are in window coordinates with strict comparisons, e.g. a field at left 100, top
	  // 200, sized 300 by 50 keeps the keyboard only for 100 < x < 400 and 200 < y < 250.
	  int[] l = { 0, 0 };
	  v.getLocationInWindow(l);
	  int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
	    + v.getWidth();
	  if (event.getX() > left && event.getX() < right
	    && event.getY() > top && event.getY() < bottom) {
	   return false;
	  } else {
	   return true;
	  }
	 }
	 // No focus or a focused view that is not an EditText keeps the keyboard as it is.
	 return false;
	}
	private void hideSoftInput(IBinder token) {
	 if (token != null) {
	  InputMethodManager im = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
	  im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
	 }
	}
}
