package com.dramenia.pigeon.activities.teacher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.InviteTeacherByMobileActivity;
import com.dramenia.pigeon.activities.PhotoActivity;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.config.Constants;
import com.dramenia.pigeon.services.RequestService;

/**
 * 主界面Tab
 */
public class MainTabActivity extends com.dramenia.pigeon.activities.MainTabActivity {

    private RequestsBroadcastReceiver requestsReceiver;

    private LinearLayout teacherRequestLinearLayout;//教师申请

    private LinearLayout inviteTeacherLinearLayout;//邀请老师


    /**
     * 刷新当前Tab页面
     */
    @Override
    protected void doResume() {
        super.doResume();
        // 刷新公告
        if (tabHost.getCurrentTabTag().equals(getResources().getString(R.string.notify))) {
            // Only the notice tab is resumed here, through dispatchResume on the local activity
            // manager.
            localActivityManager.dispatchResume();
        }
        // 刷新聊天
        if (tabHost.getCurrentTabTag().equals(getResources().getString(R.string.chat))) {
            // The chat tab gets onResume called directly, so its list reloads whenever this
            // activity resumes while that tab is showing.
            ChatHistoryActivity activity = (ChatHistoryActivity) localActivityManager.getActivity(tabHost.getCurrentTabTag());
            activity.onResume();
        }
        // The badge is recomputed on every resume from whatever RequestService already holds,
        // without a new load.
        unreadNumber();
    }


    /**
     * 检查申请
     */
    @Override
    protected void findTeacherRequest() {
        super.findTeacherRequest();
        // RequestService.load runs off the UI thread; both the badge update and error handling are
        // posted back, since views may only be touched on the main thread.
        runInBackground(() -> {
            try {
                RequestService.getInstance().load();
                runOnUiThread(() -> unreadNumber());
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> catchException(e));
            }
        });
    }

    /**
     * Uses the shared thread pool executor so this load runs in parallel with other AsyncTasks
     * instead of queuing behind them on the serial default.
     */
    private void runInBackground(Runnable r) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                r.run();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * 初始化广播接收器
     */
    @Override
    protected void initReceiver() {
        super.initReceiver();
        requestsReceiver = new RequestsBroadcastReceiver();
        // Any local broadcast with this action refreshes the badge; it is registered on the
        // application-wide manager, so onDestroy must unregister it.
        IntentFilter requestFilter = new IntentFilter("com.dramenia.pigeon.MainTabActivity");
        LocalBroadcastManager.getInstance(PigeonApplication.getInstance())
                .registerReceiver(requestsReceiver, requestFilter);
    }


    /**
     * 广播接收器
     */
    private class RequestsBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            unreadNumber();
        }
    }

    /**
     * 未读数量
     */
    private void unreadNumber() {
        // A count of zero or less hides the badge rather than showing "0".
        int count = RequestService.getInstance().getAllRequestsCount();
        if (count > 0) {
            numberTextView.setText("" + count);
            numberTextView.setVisibility(View.VISIBLE);
        } else {
            numberTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers destruction before initReceiver ran, when there is nothing to
        // unregister.
        if (requestsReceiver != null) {
            LocalBroadcastManager.getInstance(PigeonApplication.getInstance())
                    .unregisterReceiver(requestsReceiver);
        }
    }

    /**
     * 显示版本号
     */
    @Override
    protected void initVerCode() {
        versionTextView.setText(getResources().getString(R.string.app_type) + Constants.getAppVersion());
    }

    /**
     * 初始化View
     */
    @Override
    public void initView() {
        super.initView();
        //教师请求
        teacherRequestLinearLayout = (LinearLayout) findViewById(R.id.rl_teacher_request);
        inviteTeacherLinearLayout = (LinearLayout) findViewById(R.id.rl_invite);

    }

    @Override
    public void initListener() {
        super.initListener();
        //教师请求
        teacherRequestLinearLayout.setOnClickListener(view -> startRequestsActivity());
        inviteTeacherLinearLayout.setOnClickListener(view -> startInviteTeacherActivity());

    }


    /**
     * 跳转到修改界面
     */
    @Override
    protected void startUpdateProfileActivity() {
        Intent intent = new Intent(this, UpdateProfileActivity.class);
        // The drawer closes half a second later so it does not animate shut while the new screen
        // is opening.
        mHandler.postDelayed(() -> mDrawerLayout.closeDrawer(leftDrawer), 500);
        startActivity(intent);
    }

    /**
     * 启动老师班级列表页面
     */
    @Override
    public void startMyClassListActivity() {
        Intent intent = new Intent(this, MyClassListActivity.class);
        mHandler.postDelayed(() -> mDrawerLayout.closeDrawer(leftDrawer), 500);
        startActivity(intent);
    }

    /**
     * 邀请功能
     */
    @Override
    protected void startInviteActivity() {
        Intent intent = new Intent(this, InviteActivity.class);
        mHandler.postDelayed(() -> mDrawerLayout.closeDrawer(leftDrawer), 500);
        startActivity(intent);
    }

    /**
     * 邀请教师功能
     */
    private void startInviteTeacherActivity() {
        // Shared contact status is cleared before every invite so the invite screen starts with no
        // leftover selections.
        PigeonApplication.contactsStatus.clear();
        Intent intent = new Intent(this, InviteTeacherByMobileActivity.class);
        mHandler.postDelayed(() -> mDrawerLayout.closeDrawer(leftDrawer), 500);
        startActivity(intent);
    }

    /**
     * 教师验证申请
     */
    public void startRequestsActivity() {
        Intent intent = new Intent(this, ConfirmRequestsActivity.class);
        mHandler.postDelayed(() -> mDrawerLayout.closeDrawer(leftDrawer), 500);
        // SINGLE_TOP reuses an existing top instance of the requests screen instead of stacking a
        // second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * 添加多个tab标签页
     */
    @Override
    protected void addTabHost() {
        // Tab indexes 0, 1 and 2 set here must match the setCurrentTab calls in
        // onTabCheckedChanged.
        tabHost.addTab(tabHost.newTabSpec(getResources().getString(R.string.notify)).setIndicator("0")
                .setContent(new Intent(this, PostActivity.class)));
        tabHost.addTab(tabHost.newTabSpec(getResources().getString(R.string.chat)).setIndicator("1")
                .setContent(new Intent(this, ChatHistoryActivity.class)));
        tabHost.addTab(tabHost.newTabSpec(getResources().getString(R.string.photo)).setIndicator("2")
                .setContent(new Intent(this, PhotoActivity.class)));
    }


    /**
     * 按钮动作
     *
     * @param checkedId
     */
    @Override
    protected void onTabCheckedChanged(int checkedId) {
        switch (checkedId) {
            case R.id.main_tab_post:
                tabHost.setCurrentTab(0);
                initPostTabActionBar();
                break;
            case R.id.main_tab_chat:
                tabHost.setCurrentTab(1);
                initChatHistoryTabActionBar();
                break;
            case R.id.main_tab_photo:
                tabHost.setCurrentTab(2);
                initPhotoTabActionBar();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean isFromSharePostActivity = intent.getBooleanExtra("isFromSharePostActivity", false);
        if (isFromSharePostActivity) {
            // Assumes the current tab is the notice tab when the share flag is set; any other tab
            // makes this cast fail.
            PostActivity postActivity = (PostActivity) localActivityManager.getActivity(tabHost.getCurrentTabTag());
            postActivity.refreshPostList();

        }
    }


}
