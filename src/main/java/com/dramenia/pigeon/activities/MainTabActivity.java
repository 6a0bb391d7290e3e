package com.dramenia.pigeon.activities;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.config.Constants;

/**
 * Main screen of both apps: the tab screens (added by the subclass in addTabHost) run inside this
 * activity through a LocalActivityManager, the radio buttons at the bottom switch them, and the
 * left drawer holds the profile, class and invite entries.
 */
public class MainTabActivity extends BaseActivity {
    public DrawerLayout mDrawerLayout;
    protected View leftDrawer;
    protected TabHost tabHost;
    protected LocalActivityManager localActivityManager;
    protected TextView numberTextView;
    protected TextView versionTextView;
    protected RadioButton maintabpost;
    private RadioGroup tabRadioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);
        // True keeps at most one embedded tab screen resumed at a time.
        localActivityManager = new LocalActivityManager(this, true);
        // Must come before initView, whose tabHost.setup needs this manager; no saved state is
        // given to the tab screens.
        localActivityManager.dispatchCreate(null);
        // Views are found before the listeners and tabs that use them are set.
        initView();
        initListener();
        addTabHost();
        initVerCode();
        initReceiver();
        findTeacherRequest();
        // The update check (services/UpdateService) runs once each time the main screen opens.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.UPDATE_APP));
    }

    public void initView() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = findViewById(R.id.left_drawer);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // Setting up with the manager lets tabs whose content is an Intent start their activities
        // inside this one.
        tabHost.setup(localActivityManager);
        tabRadioGroup = (RadioGroup) findViewById(R.id.rg_main_tab);
        maintabpost = (RadioButton) findViewById(R.id.main_tab_post);
        numberTextView = (TextView) findViewById(R.id.tv__number);
        versionTextView = (TextView) findViewById(R.id.tv_version);
    }

    public void initListener() {
        // The radio buttons replace the TabHost's own tab widget; subclasses map the checked id to
        // a tab.
        tabRadioGroup.setOnCheckedChangeListener((group, checkedId) -> onTabCheckedChanged(checkedId));
        findViewById(R.id.rl_update_profile).setOnClickListener(v -> startUpdateProfileActivity());
        findViewById(R.id.rl_my_class_list).setOnClickListener(v -> startMyClassListActivity());
        findViewById(R.id.rl_invite_app).setOnClickListener(v -> startInviteActivity());
    }

    protected void addTabHost() {
    }

    protected void onTabCheckedChanged(int checkedId) {
    }

    protected void initVerCode() {
    }

    protected void initReceiver() {
    }

    protected void findTeacherRequest() {
    }

    protected void startUpdateProfileActivity() {
    }

    public void startMyClassListActivity() {
    }

    protected void startInviteActivity() {
    }

    /**
     * Refreshes the current tab when this screen comes back; the subclasses add to it.
     */
    protected void doResume() {
    }

    public void selectChatHistoryActivity() {
        ((RadioButton) findViewById(R.id.main_tab_chat)).setChecked(true);
    }

    // The tab screens build their own bar on the shared ActionBar (CustomActionBarBuilder finds
    // it through getParent()); switching tabs puts the bar of the newly shown one back.
    protected void initPostTabActionBar() {
        // The screen of the current tab tag must be a BaseActivity.
        showCurrentTabActionBar();
    }

    protected void initPostFeedTabActionBar() {
        showCurrentTabActionBar();
    }

    protected void initChatHistoryTabActionBar() {
        showCurrentTabActionBar();
    }

    protected void initPhotoTabActionBar() {
        showCurrentTabActionBar();
    }

    protected void initPhotoFeedTabActionBar() {
        showCurrentTabActionBar();
    }

    private void showCurrentTabActionBar() {
        ((BaseActivity) localActivityManager.getActivity(tabHost.getCurrentTabTag())).customizeActionBar().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tab screens are resumed before doResume, so the refresh reaches a resumed tab.
        localActivityManager.dispatchResume();
        doResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing isFinishing lets the tab screens know they are finishing too.
        localActivityManager.dispatchPause(isFinishing());
    }

    @Override
    protected void onStop() {
        super.onStop();
        localActivityManager.dispatchStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the tab screens with this one; they have no lifecycle of their own.
        localActivityManager.dispatchDestroy(isFinishing());
    }

    /**
     * Tab screens start pickers through this activity (getParent().startActivityForResult), so
     * their results are handed on to the tab that is showing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ((BaseActivity) localActivityManager.getActivity(tabHost.getCurrentTabTag()))
                .onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back never steps through tabs; it closes this screen.
        exit();
    }
}
