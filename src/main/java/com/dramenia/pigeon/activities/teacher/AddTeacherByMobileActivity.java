/*
 * Lets a teacher invite another teacher to a class by mobile number, reusing the parent-by-mobile
 * screen and changing only its hint, tip, title and right action-bar button. submitAdd validates
 * the number, rejects numbers already in the class, stores the number on the shared teacher field
 * and starts the background worker. The worker runs submitInBackground, which calls
 * ClassService.joinClass and reports the result on the UI.
 */
package com.dramenia.pigeon.activities.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.ApplicationException;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.services.ClassService;

public class AddTeacherByMobileActivity extends
		AddParentByMobileActivity {

	/**
	 * Filled in by submitAdd and read by submitInBackground, so the mobile must be set before the
	 * worker is submitted.
	 */
	protected Teacher teacher = new Teacher();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    protected void initViews(){
        super.initViews();
        mobileEditText.setHint(getResources().getString(R.string.invite_teacher_by_mobile_hint));
        tipsTextView.setText(getResources().getString(R.string.add_teacher_tip));
    }

    @Override
	protected void initActionBar() {
		super.initActionBar();
        // The right button opens the contacts-based invite screen instead of typing a number.
        customizeActionBar()
			.setTitle("添加老师")
                .setRightButtonText("通讯录")
                .setRightButtonClickListener(
                        (View v) -> startAddTeacherByContactActivity()
                ).show();

	}

	@Override
	protected void submitAdd(String mobile) {
		// Accepts exactly 11 characters: 11 passes, while 10 or 12 shows the correct-number
		// dialog.
		if (mobile.length() <= 11 && mobile.length() > 10) {
            int mobileAdded = checkMobileAdded(mobile);
            // A return of 1 means the number is already a teacher and 2 means already a parent;
            // any other positive value blocks the invite without a dialog.
            if (mobileAdded > 0) {
                if (mobileAdded == 1) showMessageDialog(getResources().getString(R.string.mobile_had_invited_teacher));
                if (mobileAdded == 2) showMessageDialog(getResources().getString(R.string.mobile_had_invited_parent));
            } else {
                teacher.setMobile(mobile);
                getServiceWorkerManager().submit();
            }
		}else{
            showMessageDialog(getResources().getString(R.string.enter_correct_phone_number));
        }
	}

    @Override
    public void submitInBackground() throws Exception {

        try {
            ClassService classService = new ClassService();
            // A null result means the invite failed, so the failure dialog is shown and the user
            // map is refreshed.
            Teacher result = classService.joinClass(clazz, teacher);

            if (result == null) {
                // Dialogs go through mHandler rather than being shown directly from this method.
                mHandler.post(() -> showMessageDialog(getResources().getString(R.string.invite_false)));
                updateUserHashMap();
            } else {
                mHandler.post(() -> showInviteSuccessView(result.getMobile()));
            }

        } catch (Exception e) {
            // Application errors reach the user as a toast; any other exception shows the network
            // message.
            if (e instanceof ApplicationException) {
                runOnUiThread(() -> showMessageToast(((ApplicationException) e).getError().getMessage()));
            } else {
                catchException(e);
            }
        }

    }

	protected void startAddTeacherByContactActivity(){
		Intent intent = new Intent(this, AddTeacherByContactsActivity.class);
		// Passes on the class, teacher and parent extras this screen received, plus the current
		// users, so the contacts screen sees the same membership; its result comes back with
		// request code 1.
		intent.putExtra("clazz", getIntent().getSerializableExtra("clazz"));
		intent.putExtra("teachers", getIntent().getSerializableExtra("teachers"));
		intent.putExtra("parents", getIntent().getSerializableExtra("parents"));
		intent.putExtra("users", users);
        intent.putExtra("isFromCreateClassActivity",getIntent().getBooleanExtra("isFromCreateClassActivity",false));
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.contacts_rotate_left,
				R.anim.contacts_rotate_right);
	}
}
