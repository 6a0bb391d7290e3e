/*
 * Runs an abstract profile form where a parent edits their own name, relationship, mobile and
 * avatar, and the kid's name, birth date and gender. onCreate builds the views, wires listeners,
 * fills fields from the model, then sets up the action bar, whose save button validates and
 * submits. Pickers for avatar, relationship and date run as child activities or dialogs, and
 * onActivityResult and onDateSet apply their results. Avatar picks go from gallery or camera to a
 * crop step, which writes a file that is then displayed. Edits are stored on the models cached in
 * modelHolder, which updateModelFromView also fills from the form.
 */
package com.dramenia.pigeon.activities.parent;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.activities.CameraActivity;
import com.dramenia.pigeon.activities.PickRelationshipActivity;
import com.dramenia.pigeon.activities.RequestSuccessActivity;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Gender;
import com.dramenia.pigeon.models.Kid;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Relationship;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.utils.FileUtils;
import com.dramenia.pigeon.utils.LogDog;
import com.dramenia.pigeon.utils.ModelHolder;
import com.dramenia.pigeon.views.MenuPopWindow;
import com.kyleduo.switchbutton.SwitchButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public abstract class ProfileActivity extends BaseActivity implements
		DatePickerDialog.OnDateSetListener {

	/**
	 * Request codes for the gallery pick and the crop step; onActivityResult routes on them.
	 */
	private static final int GALLERY_RESULT = 6;
	private static final int ZOOM_RESULT = 16;
	private MenuPopWindow menuPopWindow;
	/**
	 * Target file of the current crop; set to null when a crop is cancelled so no stale image is
	 * shown.
	 */
	protected FileUtils avatarFile;

	protected ImageView avatarImageView;
	protected EditText kidNameEditText;
	protected EditText nameEditText;
	protected TextView relationshipTextView;
	protected TextView mobileTextView;
	protected TextView classnameTextView;
	protected TextView birthDateTextView;
	protected DatePickerDialog birthDatePickerDialog;
	protected SwitchButton genderSwitch;

	protected Parent parent;
	/**
	 * Last relationship returned by the picker; updateModelFromView copies it onto the parent.
	 */
	protected Relationship relationship;
	protected String avatarUrl;
    protected TextView schoolnameTextView;

	/**
	 * Birth dates are shown as yyyy-MM-dd, e.g. 2015-03-07.
	 */
	protected SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA); 
	/**
	 * Holds the date picked in the dialog until refreshBirthDate copies it to the kid.
	 */
	protected Calendar mDateAndTime = Calendar.getInstance(TimeZone.getDefault());
	protected ProfileHolder modelHolder = new ProfileHolder(this);
	
	protected Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parent_profile);
		initViews();
		initListeners();
		bindModelToView();
		initActionBar();
		initBackground();
	}
	
	protected void initActionBar() {
		// The right-hand save button is the only path to save() here.
		customizeActionBar()
		.setRightButtonText(getResources().getString(R.string.save))
		.setTitle(getResources().getString(R.string.infomatioin))
		.setBackgroundTransparent()
		.setRightButtonClickListener(v -> {
			save();
		})
		.show();
	}

	protected void initViews() {
		this.avatarImageView = (ImageView) findViewById(R.id.iv_avatar);
		this.nameEditText = (EditText) findViewById(R.id.et_name);
		this.relationshipTextView = (TextView) findViewById(R.id.tv_relationship);
		this.mobileTextView = (TextView) findViewById(R.id.tv_mobile);
		this.kidNameEditText = (EditText) findViewById(R.id.et_kid_name);
		this.birthDateTextView = (TextView) findViewById(R.id.tv_brithdate);
		this.classnameTextView = (TextView) findViewById(R.id.tv_classname);
		this.genderSwitch = (SwitchButton) findViewById(R.id.sb_default);
		this.schoolnameTextView = (TextView) findViewById(R.id.tv_school_name);
		

		// The dialog opens on today's date, and the max date stops future birth dates from being
		// picked.
		birthDatePickerDialog = new DatePickerDialog(this, this, Calendar
				.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(
				Calendar.MONTH), Calendar.getInstance().get(
				Calendar.DAY_OF_MONTH));
		birthDatePickerDialog.getDatePicker().setMaxDate(
				System.currentTimeMillis());
		// The DatePicker tag records how the dialog closed: true once shown, false after a back
		// press, and onDateSet applies a date only while it is true.
		birthDatePickerDialog
				.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						birthDatePickerDialog.getDatePicker().setTag(true);
					}
				});
		birthDatePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					birthDatePickerDialog.getDatePicker().setTag(false);
				}
				// Returning false leaves normal back handling, so the dialog still closes.
				return false;
			}
		});
	}

	private void initBackground() {
	}

	/**
	 * 验证信息正确性，错误信息用toast弹出
	 */
	private boolean validate() {
		boolean validated = false;
		if (this.nameEditText.getText() == null
				|| this.nameEditText.getText().toString().equals("")) {
			Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
		} else if (this.relationshipTextView.getText() == null
				|| this.relationshipTextView.getText().toString().equals("")) {
			Toast.makeText(this, "家长关系不能为空", Toast.LENGTH_SHORT).show();

		} else if (mobileTextView.getText() == null || this.mobileTextView.getText().toString().equals("")) {
            Toast.makeText(this, "电话号码不能为空", Toast.LENGTH_SHORT).show();

        }else if (kidNameEditText.getText() == null || this.kidNameEditText.getText().toString().equals("")) {
            Toast.makeText(this, "宝宝姓名不能为空", Toast.LENGTH_SHORT).show();

        } else {
            validated = true;
        }
		return validated;
	}

	protected void initListeners() {
		avatarImageView.setOnClickListener((v) -> {
			showPopMenu(v);
		});
		this.relationshipTextView
				.setOnClickListener((v) -> {
					startRelationshipActivity(v);
				});
		this.birthDateTextView.setOnClickListener((v) -> {
			showDatePickerDialog(v);
		});
	}

	private void showUserAvatar() {
		// Nothing is loaded when the user has no avatar, so the layout's default image stays.
		if (modelHolder.getUser().getAvatar() != null){
			// ImageLoader must be initialised before displayImage; it is set up lazily with the
			// default configuration.
			if (!ImageLoader.getInstance().isInited()) {
				ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
		        ImageLoader.getInstance().init(configuration);
			}
			DisplayImageOptions options = new DisplayImageOptions.Builder()
             .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.icon_xlarge)))
             .cacheOnDisc(true)
             .build();
			ImageLoader.getInstance().displayImage(modelHolder.getUser().getAvatar(), avatarImageView, options);
		}
	}

	/*
	 * 启动相机
	 */
	protected void startCameraActivity() {
		// Request code 0 is matched in onActivityResult with result code 1, and the photo then
		// goes to the crop step.
		Intent intent = new Intent(this, CameraActivity.class);
		// 表示相机清晰度
		intent.putExtra("CAMERARESOLUTION", 100);
		intent.putExtra("CALLBACK", true);
		intent.putExtra("USEDCONTENTPROVIDER", true);
		intent.putExtra("PICSIZEWIDTH", 480);
		intent.putExtra("PICSIZEHIGH", 480);
		intent.putExtra("CLARITY", -2);
		startActivityForResult(intent, 0);
	}

	/**
	 * 启动图库
	 */
	protected void startGalleryActivity() {
		// ACTION_PICK启动系统的内容管理器
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		
		// The picked image's URI comes back under GALLERY_RESULT and is sent to the crop step.
		startActivityForResult(intent, GALLERY_RESULT);
	}

	/**
	 * 显示图片裁剪
	 */
	private void startZoomPictureActivity(Uri uri) {
		// A new file named by the current time in milliseconds is created for each crop, so
		// earlier crops are not overwritten.
		avatarFile = new FileUtils(FileUtils.FileFolderType.cameraCacheSave,
				System.currentTimeMillis() + ".png");
		// Asks the system crop activity for a square 240x240 image written to avatarFile;
		// return-data is false, so the result is read from the file, not from the returned intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 240);
		intent.putExtra("outputY", 240);
		intent.putExtra("scale", true);
		intent.putExtra("output", Uri.fromFile(avatarFile.setIsCache(true)
				.toOnCreateFile()));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", false);
		startActivityForResult(intent, ZOOM_RESULT);
	}

	protected void refreshAvatar(Bitmap mBitmap) {
		avatarImageView.setImageBitmap(mBitmap);
	}

	private void refreshAvatar(String pathForBitmap) {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(PigeonApplication.getInstance());
	        ImageLoader.getInstance().init(configuration);
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
         .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.icon_xlarge)))
         .cacheOnDisc(true)
         .build();
		ImageLoader.getInstance().displayImage(
				pathForBitmap,
				avatarImageView, options);
	}

	/**
	 * Date.getYear() counts years since 1900 and months are 0-based in both Date and DatePicker,
	 * so a birthdate of 2015-03-07 gives getYear 115 -> 2015, month 2, day 7.
	 */
	protected void showDatePickerDialog(View v) {
        LogDog.i(modelHolder.getKid().getBirthdate());
        if(modelHolder.getKid() != null && modelHolder.getKid().getBirthdate() != null) {
            birthDatePickerDialog.updateDate(modelHolder.getKid().getBirthdate().getYear() + 1900, modelHolder.getKid().getBirthdate().getMonth(), modelHolder.getKid().getBirthdate().getDate());
        }
		birthDatePickerDialog.show();
	}

	/**
	 * Updates the label and the cached kid together, so the model holds the date the user sees.
	 */
	protected void refreshBirthDate() {
		birthDateTextView.setText(mFormat.format(mDateAndTime.getTime()));
		Kid kid = modelHolder.getKid();
		kid.setBirthdate(mDateAndTime.getTime());
		modelHolder.setKid(kid);
	}

	protected void startRelationshipActivity(View v) {

		// Sends the current relationship so the picker can preselect it; the answer comes back
		// under request code 10.
		Intent actIntent = new Intent(this, PickRelationshipActivity.class);
		// Use target parent inside modelHolder to get selected parent's
		// relationship
		if (modelHolder.getParent() == null) {
			actIntent.putExtra("relationship", modelHolder.getParent());
		} else {
			actIntent.putExtra("relationship", modelHolder.getParent()
					.getRelationship());
		}
		startActivityForResult(actIntent, 10);
	}

	/**
	 * Expects the picker's intent to carry a Relationship under "relationship"; it is stored on
	 * the field, the label and the cached parent.
	 */
	protected void refreshRelationship(Intent data) {
		this.relationship = (Relationship) data
				.getSerializableExtra("relationship");
		this.relationshipTextView.setText(relationship.getText());
		modelHolder.getParent().setRelationship(relationship);
	}

	/**
	 * 绑定弹出菜单
	 */
	protected void showPopMenu(View v) {
		// The menu has a single entry, which opens the gallery.
		List<String> btnList = new ArrayList<String>();
		btnList.add("选择图片");
		// Hides the keyboard first so it does not cover the popup shown at the bottom.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		menuPopWindow = new MenuPopWindow(ProfileActivity.this,
				new PopMenuButtonOnClick(btnList), btnList);
		menuPopWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		menuPopWindow.update();
	}

	/**
	 * popWindow按钮监听器
	 */
	private class PopMenuButtonOnClick implements View.OnClickListener {

		private List<String> list;

		public PopMenuButtonOnClick(List<String> list) {
			this.list = list;
		}

		@Override
		public void onClick(View v) {

			// The clicked button is matched by its tag text against the first label; the menu is
			// dismissed on any click.
			if (v.getTag().toString().equals(list.get(0))) {
			    startGalleryActivity();
			}
            menuPopWindow.dismiss();
		
		}

	}

	protected void startRequestSuccessActivity() {
		Intent intent = new Intent();
		intent.setClass(this, RequestSuccessActivity.class);
		// Passes on the "request" extra this activity was started with.
		intent.putExtra("request", getIntent().getSerializableExtra("request"));
		intent.putExtra("isFromCreateClassActivity", false);
		intent.putExtra("ProfileActivity", false);
		startActivity(intent);
	}
	
	protected void startMainTabActivity() {
		Intent intent = new Intent();
		intent.setClass(this, MainTabActivity.class);
		// Asks to clear existing activities so the main tab screen is not stacked over the signup
		// flow.
		intent.addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP | 
				Intent.FLAG_ACTIVITY_CLEAR_TASK
		);
		startActivity(intent);
	}
	
	protected void backToMainTabActivity() {
		finish();
	}

	/**
	 * Caches the models per activity, loading each lazily from ModelHolder on first use; setters
	 * replace the cached object without loading.
	 */
	protected class ProfileHolder extends ModelHolder {

		private Clazz clazz;
		private Kid kid;
		private Parent parent;
		private User user;

		public ProfileHolder(Activity context) {
			super(context);
		}

		public Clazz getClazz() {
			if (this.clazz == null) {
				this.clazz = super.getClazz("clazz");
			}
			return clazz;
		}
        public void setClazz(Clazz clazz) {
            this.clazz = clazz;
        }

		public Kid getKid() {
			if (this.kid == null) {
				// With no kids on the parent a blank Kid is used; otherwise only the first kid is
				// edited.
				if (getParent().getKids() == null || getParent().getKids().isEmpty()) {
					this.kid = new Kid();
				} else {
					this.kid = getParent().getKids().get(0);
				}
			}
			return kid;
		}

		public Parent getParent() {
			if (this.parent == null) {
				// A blank Parent is used when none is stored under "parent", so callers get a
				// non-null parent.
				if (super.getParent("parent") == null) {
					this.parent = new Parent();
				} else {
					this.parent = super.getParent("parent");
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
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The relationship picker reports a choice with result code 11.
		if (requestCode == 10 && resultCode == 11 && data != null) {
			refreshRelationship(data);
		}
		// The camera returns either a content URI or a file path in the "data" extra; both go to
		// the crop step.
		if (requestCode == 0 && resultCode == 1 && data != null) {
			
			Uri uri = data.getData();
			if (uri != null) {
				startZoomPictureActivity(uri);
			} else {
				startZoomPictureActivity(Uri.fromFile(new File(data
						.getStringExtra("data"))));
			}

		}
		// This reset must come before the display check below, or a cancelled crop would show an
		// empty or old file.
		if (requestCode == ZOOM_RESULT && resultCode != RESULT_OK) { // cancelled: nothing was cropped to upload
			avatarFile = null;
		}
		if (requestCode == ZOOM_RESULT && avatarFile != null) {
			LogDog.i(requestCode);
			String pathForBitmap = "file://" + avatarFile.toOnCreatePath();
			refreshAvatar(pathForBitmap);
		}

		if (requestCode == GALLERY_RESULT) {
			LogDog.i(data);
			if (data != null) {
				// 得到图片的全路径
				Uri uri = data.getData();
				if (uri != null) {
					startZoomPictureActivity(uri);
				}

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
            int dayOfMonth) {
        // Skips the update when the dialog was closed with back, as set by the key listener in
        // initViews.
        if((boolean) view.getTag()) {
            mDateAndTime.set(Calendar.YEAR, year);
            mDateAndTime.set(Calendar.MONTH, monthOfYear);
            mDateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            this.refreshBirthDate();
        }
    }
    /**
     * Fills only the mobile label and avatar; subclasses can extend this to fill the other fields.
     */
    protected void bindModelToView() {
		mobileTextView.setText(modelHolder.getUser().getUsername());
		this.showUserAvatar();
    }

    /**
     * Copies the form into the cached user, parent and kid; the name field sets both user and
     * parent name, and the gender switch checked means boy, unchecked girl.
     */
    protected void updateModelFromView() {
		User user = modelHolder.getUser();
		user.setName(nameEditText.getText().toString());
		user.setUsername(mobileTextView.getText().toString());
		
		Parent parent = modelHolder.getParent();
		parent.setName(nameEditText.getText().toString());
		parent.setMobile(mobileTextView.getText().toString());
		parent.setRelationship(relationship);
		modelHolder.setParent(parent);
		
		Kid kid = modelHolder.getKid();
		kid.setName(kidNameEditText.getText().toString());
		kid.setGender(genderSwitch.isChecked() ? Gender.boy() : Gender.girl());
		modelHolder.setKid(kid);	
    }

    protected void save() {
    	if (this.validate()) {    	
    		// Submission runs only after validate passes; a failed check has already shown its
    		// toast.
    		this.getServiceWorkerManager().submit();
    	}
    }
    
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each touch-down, a focused EditText loses the keyboard when the touch lands outside
		// it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				hideSoftInput(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Returns true only when the focused view is an EditText and the touch is outside its window
	 * bounds; e.g. with left 40, top 200, width 300, height 60, a touch at (100,230) is inside and
	 * returns false, one at (100,300) returns true. Touches exactly on an edge count as outside.
	 */
	private boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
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
		return false;
	}

	private void hideSoftInput(IBinder token) {
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
