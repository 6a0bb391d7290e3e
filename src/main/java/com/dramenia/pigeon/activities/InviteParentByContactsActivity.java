/*
 * Contact-list screen for inviting parents. Each row shows a contact, takes its joined status from
 * a cache or starts a lookup, and has an invite button. A submission is sent to the parent
 * invitation endpoint, and the row is refreshed on the UI thread.
 */
package com.dramenia.pigeon.activities;

import android.view.View;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.Contact;
import com.dramenia.pigeon.models.Invitation;
import com.dramenia.pigeon.services.InvitationService;
import com.dramenia.pigeon.services.UserService;

public class InviteParentByContactsActivity extends PhoneContactActivity {

	@Override
	protected void bindModelToView(PhoneContactActivity.bindModelAdapter adapter, Contact contact, View convertView) {
		adapter.$(convertView).textView(R.id.tv_name).setText(contact.getName());
		adapter.$(convertView).textView(R.id.tv_phone_number).setText(contact.getMobile());

		// Numbers not yet in joinedMobileHashMap are looked up against the row view. Cached ones
		// are tagged with their number and refreshed at once.
		if (!joinedMobileHashMap.containsKey(contact.getMobile())) {

			findUserByMobile(contact.getMobile(), convertView);
		} else {

			convertView.setTag(contact.getMobile());
			refreshStatus(contact.getMobile(), convertView);
		}
		adapter.$(convertView).textView(R.id.tv_invite_button).setText("邀请");

		// Each bind sets a new listener that captures this row's contact.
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
		// The response, whether null or not, is passed unchecked to refreshView on the UI thread,
		// together with the inherited contact and itemView.
		Invitation invitationResponse = invitationService.sendInvitationToParent(invitation);

		mHandler.post(() -> {
			refreshView(invitationResponse, contact, itemView);

		});
	}
}
