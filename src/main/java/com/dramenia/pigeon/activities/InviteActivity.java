/*
 * Shows the invite screen and sends each of its four invite rows to its own activity. onCreate
 * sets the layout, then binds views, then attaches listeners, then sets up the action bar. Each
 * step is a protected hook, so a subclass can supply another layout, reveal the teacher section,
 * or change where a row leads.
 */
package com.dramenia.pigeon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.dramenia.pigeon.R;

import java.util.ArrayList;

public class InviteActivity extends BaseActivity {

    protected LinearLayout inviteParentLinearLayout;
    protected LinearLayout inviteTeacherLinearLayout;

    private LinearLayout inviteByMobileLinearLayout;
    private LinearLayout inviteByContactsLinearLayout;
    private LinearLayout inviteTeachersByMobileLinearLayout;
    private LinearLayout inviteTeachersByContactsLinearLayout;

    @SuppressWarnings("unused")
    private ArrayList<String> invitedMobileArrayList = new ArrayList<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set first, because initViews looks up its rows with findViewById on
        // this content view.
        setContentView(getContentViewLayout());

        initViews();
        initListeners();
        initActionBar();
    }

    protected int getContentViewLayout() {
        return R.layout.activity_invite;
    }

    protected void initActionBar() {
        // INVISIBLE hides the right button but keeps its space, so the title stays where it would
        // be with the button shown.
        customizeActionBar().setRightButtonVisibility(View.INVISIBLE).show();
    }

    protected void initViews() {
        inviteByMobileLinearLayout = (LinearLayout) findViewById(R.id.rl_invite_by_mobile);
        inviteByContactsLinearLayout = (LinearLayout) findViewById(R.id.rl_invite_by_mobile_contacts);

        inviteTeachersByMobileLinearLayout = (LinearLayout) findViewById(R.id.rl_invite_teachers_by_mobile);
        inviteTeachersByContactsLinearLayout = (LinearLayout) findViewById(R.id.rl_invite_teachers_by_mobile_contacts);

        inviteParentLinearLayout = (LinearLayout) findViewById(R.id.ll_invite_parent);
        inviteTeacherLinearLayout = (LinearLayout) findViewById(R.id.ll_invite_teacher);

        // By default only the parent-invite section is visible; the section fields are protected
        // so a subclass can switch which one shows.
        inviteParentLinearLayout.setVisibility(View.VISIBLE);
        inviteTeacherLinearLayout.setVisibility(View.GONE);
    }

    protected void initListeners() {
        // Each row opens a separate screen: parents or teachers, invited either by typed mobile
        // number or from the phone's contacts.
        inviteByMobileLinearLayout.setOnClickListener(v -> startInviteParentByMobileActivity());
        inviteByContactsLinearLayout.setOnClickListener(v -> startInviteParentByContactActivity());
        inviteTeachersByMobileLinearLayout.setOnClickListener(v -> startInviteTeacherByMobileActivity());
        inviteTeachersByContactsLinearLayout.setOnClickListener(v -> startInviteTeacherByContactActivity());
    }

    protected void startInviteParentByMobileActivity() {
        // A plain explicit intent with no extras, so the target screen starts with no data from
        // this one.
        Intent intent = new Intent(this, InviteParentByMobileActivity.class);
        startActivity(intent);
    }

    protected void startInviteParentByContactActivity() {
        Intent intent = new Intent(this, InviteParentByContactsActivity.class);
        startActivity(intent);
    }

    protected void startInviteTeacherByMobileActivity() {
        Intent intent = new Intent(this, InviteTeacherByMobileActivity.class);
        startActivity(intent);
    }

    protected void startInviteTeacherByContactActivity() {
        Intent intent = new Intent(this, InviteTeacherByContactsActivity.class);
        startActivity(intent);
    }

}
