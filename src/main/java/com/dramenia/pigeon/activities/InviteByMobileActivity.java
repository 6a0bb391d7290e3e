/*
 * Lets the user invite someone by typing an 11-character mobile number, checks it against numbers
 * already seen on this screen, then looks the number up and sends an invitation. onCreate binds
 * views, then listeners, then data. submitInvitation fills the shared model field;
 * submitInBackground reads it and reports back through mHandler. After a success the field is
 * cleared and a toast slides in, which a helper thread hides after three seconds; the action bar
 * button opens a contacts picker chosen by the runtime subclass.
 */
package com.dramenia.pigeon.activities;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.Invitation;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.InvitationService;
import com.dramenia.pigeon.services.UserService;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class InviteByMobileActivity extends BaseActivity {

	/**
	 * Protected so subclasses can read the typed number; it is also the focus and keyboard target.
	 */
	protected EditText mobileEditText;
	private Button submitButton;
	private LinearLayout inviteLinearLayout;
	private LinearLayout successLinearLayout;
	private TextView continueTextView;

	protected TextView tipsTextView;
	private TextView showtoast;
	private Parent teacher;

	/**
	 * The invitation being submitted: set on the UI thread in submitInvitation and read by
	 * submitInBackground, so it must be filled before submit() is called.
	 */
	protected Invitation model;
	/**
	 * Numbers and usernames recorded during this screen's life. A match makes submitInvitation
	 * show the already-invited message without any lookup. Entries are appended from
	 * submitInBackground.
	 */
	protected ArrayList<String> mobileArrayList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getContentViewLayout());

		// Views must be bound first because initListeners dereferences submitButton and
		// continueTextView. initData runs last and is empty here, as a hook for subclasses.
		initViews();
		initListeners();
		initData();
	}

	protected void initData() {

	}

	/**
	 * A subclass may return another layout, but it must still contain every id looked up in
	 * initViews.
	 */
	protected int getContentViewLayout() {
		return R.layout.activity_invite_by_mobile;
	}

	protected void initViews() {
		submitButton = (Button) findViewById(R.id.btn_submit);
		mobileEditText = (EditText) findViewById(R.id.et_mobile);
		continueTextView = (TextView) findViewById(R.id.tv_continue);

		inviteLinearLayout = (LinearLayout) findViewById(R.id.ll_invite);
		successLinearLayout = (LinearLayout) findViewById(R.id.ll_success);
		tipsTextView = (TextView) findViewById(R.id.tv_tips);
		showtoast = (TextView) findViewById(R.id.tv_showtoast);

		initActionBar();
	}

	protected void initListeners() {
		submitButton.setOnClickListener(v -> {
			submitInvitation(mobileEditText.getText().toString());
		});

		continueTextView.setOnClickListener(v ->

		{
			showInviteView();
		});
	}

	protected void initActionBar() {
		customizeActionBar()
				.setRightButtonText("通讯录")

				.setRightButtonClickListener(v -> {
					startInviteTeacherByContactActivity();
				})

				.show();
	}

	protected void startInviteTeacherByContactActivity() {
		// Only an InviteTeacherByMobileActivity opens the teacher contacts list; this class and
		// any other subclass open the parent one. Request code 1 is matched in onActivityResult.
		Intent intent = new Intent(InviteByMobileActivity.this, this instanceof InviteTeacherByMobileActivity
				? InviteTeacherByContactsActivity.class : InviteParentByContactsActivity.class);
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.contacts_rotate_left, R.anim.contacts_rotate_right);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Returning from the picker replays the same rotation pair and reopens the keyboard on the
		// number field.
		if (requestCode == 1) {
			overridePendingTransition(R.anim.contacts_rotate_left, R.anim.contacts_rotate_right);
			showKeyboard();
		}
	}

	protected void submitInvitation(String mobile) {
		if (mobile.isEmpty()) {
			showMessageDialog(getResources().getString(R.string.enter_correct_phone_number));
		} else if (mobile.length() > 11 || mobile.length() <= 10) {
			showMessageDialog(getResources().getString(R.string.enter_correct_phone_number));
		} else {
			if (checkMobileInvited(mobile)) {
				showMessageDialog(getResources().getString(R.string.mobile_had_invited));
			} else {
				// The inviter id and name come from the logged-in user held by UserService.
				model = new Invitation(UserService.getInstance().getUser().getId(), UserService
						.getInstance().getUser().getName(), mobile, "");

				getServiceWorkerManager().submit();
			}
		}
	}

	private boolean checkMobileInvited(String mobile) {
		return mobileArrayList.contains(mobile);
	}

	protected User findUserByMobile(String mobile) throws Exception {
		User user = UserService.getInstance().findUserByMobile(mobile);
		if (user != null) {
			// Records the found user's username in the list that checkMobileInvited searches.
			mobileArrayList.add(user.getUsername());
		}
		return user;
	}

	@Override
	public void submitInBackground() throws Exception {
		User user = findUserByMobile(model.getInviteeMobile());
		// An existing account for the number is treated as already invited, and no invitation is
		// sent. This base version always uses the parent endpoint, and it touches dialogs and
		// views only through mHandler.post.
		if (user != null) {
			mHandler.post(() -> showMessageDialog(getResources().getString(R.string.mobile_had_invited)));
		} else {

			InvitationService service = InvitationService.getInstance();
			Invitation result = service.sendInvitationToParent(model);
			// A null response is shown as a failed invite. On success the number is recorded, so a
			// later submission of it is refused locally.
			if (result == null) {

				mHandler.post(() -> showMessageDialog(getResources().getString(R.string.invite_false)));
			} else {
				mobileArrayList.add(model.getInviteeMobile());
				mHandler.post(() -> showInviteSuccessView(model.getInviteeMobile()));
			}
		}
	}

	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mobileEditText.getWindowToken(), 0);
	}

	protected void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.showSoftInput(mobileEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	protected boolean validateMobile(String mobile) {
		String mobilePattern = "^(13[0-9]|15[012356789]|17[0678]|18[0-9]|14[57])[0-9]{8}$";

		return Pattern.matches(mobilePattern, mobile);
	}

	@Override
	protected void onResume() {
		super.onResume();

		mobileEditText.requestFocus();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is toggled after the field takes focus; HIDE_NOT_ALWAYS only applies when
		// the toggle hides the keyboard.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	protected void showInviteSuccessView(String mobile) {
		mobileEditText.setText("");

		// The hide timer starts before the animations. The toast fades from 0 to 1 over 1000 ms
		// while it slides up from 50 px below its place over 500 ms, and after about 3 s
		// CountdownTask sets it GONE.
		new Thread(new CountdownTask()).start();

		toastAlphaAnimator();

		toastTranslationAnimator();

		showtoast.setText("手机号：" + mobile + "邀请成功");

		showtoast.setVisibility(View.VISIBLE);
	}

	// Waits three seconds, then hides the success toast on the UI thread.
	class CountdownTask implements Runnable {

		@Override
		public void run() {
			// Three passes with a 1000 ms sleep each give the delay. An interruption only prints
			// the trace and the loop goes on, so the toast is still hidden.
			for (int i = 3; i > 0; i--) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {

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
					showtoast.setVisibility(View.GONE);

				}
			});
		}
	}

	private void toastAlphaAnimator() {

		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(showtoast, "alpha", 0f, 1f);
		objectAnimator.setDuration(1000);
		objectAnimator.start();
	}

	private void toastTranslationAnimator() {

		ObjectAnimator animator = ObjectAnimator.ofFloat(showtoast, "translationY", 50f, 0f);
		animator.setDuration(500);
		animator.start();

	}

	private void showInviteView() {
		mobileEditText.requestFocus();
		showKeyboard();
		// INVISIBLE hides the right button but keeps its space in the bar; the success panel is
		// then swapped out for the invite form.
		customizeActionBar().setRightButtonVisibility(View.INVISIBLE).show();
		successLinearLayout.setVisibility(View.GONE);
		inviteLinearLayout.setVisibility(View.VISIBLE);
	}

}
