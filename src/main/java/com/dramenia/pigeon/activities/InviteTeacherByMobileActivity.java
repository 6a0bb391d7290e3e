/*
 * Specializes the invite-by-mobile screen for teachers. It swaps in teacher-specific hint and tip
 * texts and replaces the submit step. A mobile number that already belongs to a user is rejected,
 * and any other number is sent a teacher invitation through InvitationService.
 */
package com.dramenia.pigeon.activities;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.Invitation;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.InvitationService;

/**
 * 邀请教师加入模块activity
 */
public class InviteTeacherByMobileActivity extends InviteByMobileActivity{

	/**
	 * Runs the parent setup first so that mobileEditText and tipsTextView exist before their texts
	 * are replaced.
	 */
	@Override
	protected void initViews() {
		super.initViews();
		mobileEditText.setHint(getResources().getString(R.string.invite_teacher_by_mobile_hint));
        tipsTextView.setText(getResources().getString(R.string.invite_teacher_tip));
	}
	
	@Override
	public void submitInBackground() throws Exception {
		User user =  findUserByMobile(model.getInviteeMobile());
		
		// A found user means the number is already registered, so no invitation is sent. Every
		// dialog and view update here is posted through mHandler rather than run directly.
		if(user != null){
			mHandler.post(new Runnable() {
                 @Override
                 public void run() {
                     showMessageDialog(getResources().getString(R.string.mobile_had_invited));
                 }
             });
		}else{
			InvitationService service  = InvitationService.getInstance();
            Invitation result = service.sendInvitationToTeacher(model);
            // A null Invitation is the only failure signal checked. On success the number is added
            // to mobileArrayList before the success view is posted.
            if (result == null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showMessageDialog(getResources().getString(R.string.invite_false));
                    }
                });
            } else {
                mobileArrayList.add(model.getInviteeMobile());
                
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showInviteSuccessView(model.getInviteeMobile());
                    }
                });
            }
		}

    }
}
