/*
 * Teacher-side contact list that marks contacts already known from a list handed over by the
 * launching intent. onCreate indexes that list by mobile number. Each row binding looks up its own
 * number to show either the invite button or the invited label, and the button's click goes to the
 * inherited invite method.
 */
package com.dramenia.pigeon.activities.teacher;

import android.os.Bundle;
import android.view.View;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhoneContactActivity extends
		com.dramenia.pigeon.activities.PhoneContactActivity {

	private ArrayList<Contact> contacts = new ArrayList<Contact>();
	/**
	 * Filled once in onCreate; a duplicate number only replaces the stored value, so lookups are
	 * unaffected.
	 */
	private Map<String, Contact> contactMap = new HashMap<String, Contact>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Nothing puts the extra yet; without it no contact is marked.
		if (getIntent().hasExtra("contacts")) {
			contacts = (ArrayList<Contact>) getIntent().getSerializableExtra(
					"contacts");
		}

		for (Contact contact : contacts) {
			contactMap.put(contact.getMobile(), contact);
		}
	}

	@Override
	protected void bindModelToView(bindModelAdapter adapter,
			final Contact model, final View view) {
		adapter.$(view).textView(R.id.tv_name).setText(model.getName());
		adapter.$(view).textView(R.id.tv_phone_number)
				.setText(model.getMobile());
		// The match is exact on the string, so the same number written with spaces counts as
		// unmarked.
		if (compare(model.getMobile())) {
			// 已邀请过
			adapter.$(view).textView(R.id.tv_invite_button)
					.setVisibility(View.GONE);
			adapter.$(view).textView(R.id.tv_invite)
					.setVisibility(View.VISIBLE);

		} else {
			adapter.$(view).textView(R.id.tv_invite_button)
					.setVisibility(View.VISIBLE);
			adapter.$(view).textView(R.id.tv_invite)
					.setVisibility(View.GONE);
		}
		adapter.$(view).textView(R.id.tv_invite_button)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						invite(model, view);
					}
				});
	}

	private boolean compare(String mobile) {
		return contactMap.containsKey(mobile);
	}

}
