/*
 * Contact-list screen for inviting teachers. Row binding matches the parent contacts screen, but
 * submissions go to the teacher invitation endpoint and the row is refreshed on the UI thread.
 */
package com.dramenia.pigeon.activities;

import android.os.Bundle;
import android.view.View;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.Contact;
import com.dramenia.pigeon.models.Invitation;
import com.dramenia.pigeon.services.InvitationService;
import com.dramenia.pigeon.services.UserService;

public class InviteTeacherByContactsActivity extends PhoneContactActivity {

	/**
	 * Adds nothing beyond the superclass call.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void bindModelToView(PhoneContactActivity.bindModelAdapter adapter, Contact contact, View convertView) {
		adapter.$(convertView).textView(R.id.tv_name).setText(contact.getName());
		adapter.$(convertView).textView(R.id.tv_phone_number).setText(contact.getMobile());

		// Rows whose number is already in joinedMobileHashMap skip the lookup and are tagged and
		// refreshed straight away. Others start findUserByMobile for that view.
		if (!joinedMobileHashMap.containsKey(contact.getMobile())) {

			findUserByMobile(contact.getMobile(), convertView);
		} else {

			convertView.setTag(contact.getMobile());
			refreshStatus(contact.getMobile(), convertView);
		}
		adapter.$(convertView).textView(R.id.tv_invite_button).setText("邀请");

		// The listener is replaced on every bind, so it invites the contact the row shows now.
		adapter.$(convertView).textView(R.id.tv_invite_button).setOnClickListener(v -> {

			invite(contact, convertView);
		});
	}

	@Override
	public void submitInBackground() throws Exception {
		Invitation invitation = new Invitation();
		invitation.setInviter(UserService.getInstance().getUser().getId());
		invitation.setInviterName(UserService.getInstance().getUser().getName());
		invitation.setInviteeMobile(contact.getMobile());

		InvitationService invitationService = InvitationService.getInstance();
		// Uses sendInvitationToTeacher. The request is built from the logged-in user and the
		// inherited contact field, and its response goes unchecked to refreshView.
		Invitation invitationResponse = invitationService.sendInvitationToTeacher(invitation);

		mHandler.post(() -> {
			refreshView(invitationResponse, contact, itemView);

		});
	}

	/**
	 * Only delegates to the superclass.
	 */
	@Override
	protected void initListeners() {
		super.initListeners();
	}
}
