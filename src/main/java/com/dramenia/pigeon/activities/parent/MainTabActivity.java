/*
 * Parent main screen built on a shared tabbed base activity. It adds three embedded activities as
 * tabs: the post feed, the chat history and the photo feed. When one of three tab buttons is
 * checked it switches tabs and action bars, and it forwards start, stop and resume to the embedded
 * activities through the local activity manager. Drawer actions open the profile, class list and
 * invite screens and close the drawer half a second later. selectPostActivity hands this
 * activity's intent extras to the shown tab before resuming it.
 */
package com.dramenia.pigeon.activities.parent;

import android.app.Activity;
import android.content.Intent;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.InviteActivity;
import com.dramenia.pigeon.activities.PhotoFeedActivity;
import com.dramenia.pigeon.activities.PostFeedActivity;
import com.dramenia.pigeon.config.Constants;

/**
 * 家长主页
 */
public class MainTabActivity extends com.dramenia.pigeon.activities.MainTabActivity {


    @Override
    protected void initVerCode() {
        String appType = getResources().getString(R.string.app_type);
        versionTextView.setText(appType + Constants.getAppVersion());
    }

    /**
     * Insertion order fixes the tab indices 0 to 2 that onTabCheckedChanged passes to
     * setCurrentTab, and the notify and chat strings become the tags that doResume compares.
     */
    @Override
    protected void addTabHost() {
        //班级圈
        tabHost.addTab(tabHost.newTabSpec(getResources().getString(R.string.notify))
                .setIndicator("0")
                .setContent(new Intent(this, PostFeedActivity.class)));
        //聊天
        tabHost.addTab(tabHost.newTabSpec(getResources().getString(R.string.chat))
                .setIndicator("1")
                .setContent(new Intent(this, ChatHistoryActivity.class)));
        //照片
        tabHost.addTab(tabHost.newTabSpec(getResources().getString(R.string.photo))
                .setIndicator("2")
                .setContent(new Intent(this, PhotoFeedActivity.class)));

    }

    @Override
    protected void onTabCheckedChanged(int checkId) {
        // Any id other than the three tab buttons leaves the tab and action bar unchanged.
        switch (checkId) {
            case R.id.main_tab_post:
                tabHost.setCurrentTab(0);
                initPostFeedTabActionBar();
                break;
            case R.id.main_tab_chat:
                tabHost.setCurrentTab(1);
                initChatHistoryTabActionBar();
                break;
            case R.id.main_tab_photo:
                tabHost.setCurrentTab(2);
                initPhotoFeedTabActionBar();
                break;
        }
    }

    /**
     * After checking the post button, the activity of the current tab, looked up by its tag, gets
     * this activity's intent extras added to its own intent, and the resume dispatch that follows
     * lets it pick them up.
     */
    public void selectPostActivity() {
        maintabpost.setChecked(true);
        Intent intent = getIntent();
        Activity activity = localActivityManager.getActivity(tabHost.getCurrentTabTag());
        // Resuming the Activity. Dispatch onResume() only currently active Activity
        activity.getIntent().putExtras(intent);
        localActivityManager.dispatchResume();
    }



    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resuming embedded activities on start, and stopping them in onStop, keeps the tab's
        // activity in step with this host's visibility.
        localActivityManager.dispatchResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        localActivityManager.dispatchStop();
    }

    @Override
    protected void doResume() {
        super.doResume();
        // On the notify tab only a resume dispatch is made; the photo tab gets nothing here.
        if (tabHost.getCurrentTabTag().equals(getResources().getString(R.string.notify))) {
            localActivityManager.dispatchResume();
        }
        if (tabHost.getCurrentTabTag().equals(getResources().getString(R.string.chat))) {
            // On the chat tab ChatHistoryActivity.onResume is called directly before the dispatch,
            // and the cast assumes the chat tag always holds that activity.
            ChatHistoryActivity activity = (ChatHistoryActivity) localActivityManager.getActivity(
                    tabHost.getCurrentTabTag());
            activity.onResume();
            localActivityManager.dispatchResume();
        }
    }

    @Override
    protected void startUpdateProfileActivity() {
        Intent intent = new Intent(
                this, UpdateProfileActivity.class);
        // The drawer close is posted to the handler with a 500 ms delay, so it runs after
        // startActivity has returned; the other two drawer actions do the same.
        this.mHandler.postDelayed(() -> mDrawerLayout.closeDrawer(leftDrawer), 500);
        startActivity(intent);
    }

    @Override
    public void startMyClassListActivity() {
        Intent intent = new Intent(
                this, MyClassListActivity.class);
        this.mHandler.postDelayed(() -> mDrawerLayout.closeDrawer(leftDrawer), 500);
        startActivity(intent);
    }

    @Override
    protected void startInviteActivity() {
        Intent intent = new Intent(this, InviteActivity.class);
        this.mHandler.postDelayed(() -> mDrawerLayout.closeDrawer(leftDrawer), 500);
        this.startActivity(intent);
    }




}
