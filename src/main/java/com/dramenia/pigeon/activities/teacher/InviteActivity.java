/*
 * Teacher version of the invite screen: after the base views are set up, the parent invite section
 * is hidden and the teacher invite section shown.
 */
package com.dramenia.pigeon.activities.teacher;

import android.view.View;

public class InviteActivity extends com.dramenia.pigeon.activities.InviteActivity {


    @Override
    protected void initViews() {
        super.initViews();
        inviteParentLinearLayout.setVisibility(View.GONE);
        inviteTeacherLinearLayout.setVisibility(View.VISIBLE);
    }

}
