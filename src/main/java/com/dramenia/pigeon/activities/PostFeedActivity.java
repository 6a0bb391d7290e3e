package com.dramenia.pigeon.activities;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.chat.ChatActivity;
import com.dramenia.pigeon.fragments.NetworkErrorFragment;
import com.dramenia.pigeon.models.PostFeed;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.PostFeedService;
import com.dramenia.pigeon.utils.ModelAdapter;
import com.dramenia.pigeon.utils.ModelLoader;
import com.dramenia.pigeon.utils.NotificationReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PostFeedActivity extends BaseActivity implements LoaderManager.LoaderCallbacks
        <List<PostFeed>>, NetworkErrorFragment.NetworkErrorListener {
    private List<PostFeed> postFeeds = new ArrayList<>();
    private PullToRefreshListView pullToRefreshView;
    PostFeedService postFeedService = new PostFeedService();
    private ModelAdapter<PostFeed> adapter;
    private ModelLoader<List<PostFeed>, String> modelLoader;
    private long exitTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        showLoadingView();
        initPullToRefreshListView();
        // A single loader serves both directions: reload() makes isReload() true and fetches the
        // first page, and loadMore() fetches the next one. A failure is sent to the UI thread and
        // returns null, which onLoadFinished treats as "no more data".
        modelLoader = new ModelLoader<List<PostFeed>, String>(this) {

            @Override
            public List<PostFeed> loadInBackground() {
                if (isReload()) {
                    try {
                        return postFeedService.find();
                    } catch (Exception ex) {
                        runOnUiThread(() -> catchException(ex));
                    }
                } else {
                    try {
                        return postFeedService.findNext();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        runOnUiThread(() -> catchException(ex));
                    }
                }
                return null;
            }
        };
        // The receiver holds the loader so it can trigger loads on notifications. It is registered
        // before initLoader, so it is in place for the first load.
        NotificationReceiver notificationReceiver = new NotificationReceiver();
        modelLoader.registerObserver(notificationReceiver);
        // onCreateLoader hands back the loader built above, so modelLoader must be set before this
        // call.
        getLoaderManager().initLoader(0, null, this);
        initActionBar();
    }

    protected void initActionBar() {
        customizeActionBar()
                .setRightButtonVisibility(View.INVISIBLE)
                .setLeftButtonIcon(R.drawable.ic_sb_open_20x18)
                .setLeftButtonText("")
                .setLeftButtonClickListener(v -> openOrCloseLeft())
                .show();
    }

    private void initPullToRefreshListView() {
        pullToRefreshView = (PullToRefreshListView) findViewById(R.id.lv_posts);
        // BOTH enables pull-down to reload and pull-up to load more. onLoadFinished narrows this
        // to PULL_FROM_START once a page comes back empty.
        pullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_release));
        pullToRefreshView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.refresh_start_pull));
        pullToRefreshView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.refresh_end_pull));
        pullToRefreshView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.loding_text));
        pullToRefreshView.setEmptyView(View.inflate(this, R.layout.layout_post_empty, null));
        adapter = new ModelAdapter<PostFeed>(this, R.layout.activity_post_feed_list_item, postFeeds) {

            @Override
            protected void bindModelToView(PostFeed model, final View view) {
                $(view).textView(R.id.tv_message).setText(model.getMessage());
                $(view).textView(R.id.tv_author).setText(model.getAuthor().getName());
                $(view).textView(R.id.tv_author).setOnClickListener(v->startChatActivity(model.getAuthor()));
                $(view).textView(R.id.tv_sentAt).setText(formatSendTime(model.getSentAt()));
                // A feed without a class shows an empty label.
                $(view).textView(R.id.tv_classname).setText(model.getClazz() == null?
                                "" : model.getClazz().getName());
                $(view).roundedImageView(R.id.iv_avatar, model.getAuthor().getAvatar(),getResources().getDimensionPixelSize(R.dimen.icon_large));
                view.findViewById(R.id.iv_avatar).setOnClickListener(v->startChatActivity(model.getAuthor()));
                // The badge remembers its post, so a hide due for an earlier post of this row skips it.
                $(view).imageView(R.id.iv_unread).setTag(model);
                // 若有未读
                if (!model.getRead()) {
                    // 显示未读标记
                    $(view).imageView(R.id.iv_unread).setVisibility(View.VISIBLE);
                    // 异步标记已读
                    new AsyncTask<PostFeed, Void, PostFeed>() {
                        @Override
                        protected PostFeed doInBackground(PostFeed... params) {
                            try {
                                PostFeed latePostFeed = params[0];
                                PostFeedService postFeedService = new PostFeedService();
                                model.setRead(true);
                                postFeedService.read(latePostFeed);
                                // null means success. Returning the post signals failure to
                                // onPostExecute.
                                return null;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return params[0];
                            }
                        }

                        @Override
                        protected void onPostExecute(PostFeed postFeed) {
                            if (null == postFeed) {
                                // The view may have been recycled for another item within 5 s, in
                                // which case that row's badge is left as it is.
                                mHandler.postDelayed(() -> {
                                    // 5秒后，隐藏未读标记
                                    if ($(view).imageView(R.id.iv_unread).getTag() == model)
                                        $(view).imageView(R.id.iv_unread).setVisibility(View.INVISIBLE);
                                }, 5000);
                            } else {
                                // Any failure of read(), not only a token error, shows this
                                // dialog.
                                showTokenErrorDialog();
                            }
                        }
                    }.execute(model);
                } else {
                    $(view).imageView(R.id.iv_unread).setVisibility(View.INVISIBLE);
                }
            }
        };
        pullToRefreshView.setAdapter(adapter);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                modelLoader.reload();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                modelLoader.loadMore();
            }
        });
    }

    @Override
    public void submitInBackground() throws Exception {
        super.submitInBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.customizeActionBar().show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public Loader<List<PostFeed>> onCreateLoader(int id, Bundle args) {
        return modelLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<PostFeed>> loader, List<PostFeed> data) {
        adapter.notifyDataSetChanged();
        pullToRefreshView.onRefreshComplete();
        if (modelLoader.isReload()) {
            adapter.clear();
            hideLoadingView();
            pullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
        }
        if (null == data || data.isEmpty()) {
            showMessageToast(getResources().getString(R.string.post_scroll_to_bottom));
            pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            return;
        }
        adapter.addAll(data);
    }

    @Override
    public void onLoaderReset(Loader<List<PostFeed>> loader) {

    }

    final void startChatActivity(User user){
        Intent it = new Intent(this, ChatActivity.class);
        it.putExtra("user", user);
        startActivity(it);
    }

    protected void openOrCloseLeft() {
        // Works only while this activity is hosted as a child of MainTabActivity. Otherwise
        // getParent() fails the cast or returns null.
        DrawerLayout leftDrawer = ((MainTabActivity) getParent()).mDrawerLayout;
        RelativeLayout leftRelative = (RelativeLayout) ((MainTabActivity) getParent()).mDrawerLayout.findViewById(R.id.left_drawer);
        if (leftDrawer.isDrawerOpen(Gravity.LEFT)) {
            leftDrawer.closeDrawer(leftRelative);
        } else {
            leftDrawer.openDrawer(leftRelative);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key triggers exit() and then still goes through the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
        }
        return super.onKeyUp(keyCode, event);
    }

    final String formatSendTime(String sentAt) {
        if (sentAt != null) {
            String toTimeZone = "GMT+8";
            String fromTimeZone = "GMT+0";
            // Input is expected as UTC ISO-8601 with milliseconds, e.g.
            // "2015-03-01T02:00:00.000Z", shown below as 10:00 in GMT+8. A string in another shape
            // is shown as it is.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            df.setTimeZone(TimeZone.getTimeZone(fromTimeZone));
            Date date = null;
            try {
                date = df.parse(sentAt);

            } catch (ParseException e) {
                e.printStackTrace();
                return sentAt;
            }
            // 获取此刻毫秒数
            long micro = new Date().getTime();
            // 获取发送时毫秒数
            long sendMicro = date.getTime();
            // 此刻-发送时
            long newsMicro = micro - sendMicro;
            // 本地时间的秒计算
            if (newsMicro / 1000 < 60 && newsMicro / 1000 >= 0)
                return getResources().getString(R.string.date_just);
            // 本地时间的分计算
            else if (newsMicro / (60 * 1000) < 60 && newsMicro / (60 * 1000) > 0) {
                String sendTime;
                int min = (int) ((newsMicro % (60 * 60 * 1000)) / (60 * 1000));
                sendTime = min + getResources().getString(R.string.date_minutes_ago);
                return sendTime;
            } else {
                // 获取今天到0时一共用了多少毫秒
                Calendar cal = Calendar.getInstance();
                // Calendar.getInstance() uses the device's zone, while the labels below format in
                // GMT+8; both cutoffs only match when the device is set to GMT+8. Example: at
                // 09:30:15 this is (9*3600 + 30*60 + 15)*1000 = 34,215,000 ms.
                long hourMicro = (cal.get(Calendar.HOUR_OF_DAY) * 60 * 60
                        + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND)) * 1000;
                SimpleDateFormat dfss = new SimpleDateFormat(" HH:mm");
                dfss.setTimeZone(TimeZone.getTimeZone(toTimeZone));
                String sendTime;
                // 如果在今天之中，显示时间
                if (micro - sendMicro < hourMicro) {
                    sendTime = getResources().getString(R.string.date_today);
                    return sendTime + dfss.format(date);
                }
                // 如果是昨天或前天，显示日期和时间
                else if (micro - sendMicro < (hourMicro + 24 * 60 * 60 * 1000)) {
                    sendTime = getResources().getString(R.string.date_yesterday);
                    return sendTime + dfss.format(date);
                } else if (micro - sendMicro < (hourMicro + 24 * 60 * 60 * 1000 * 2)) {
                    sendTime = getResources().getString(R.string.date_day_before_yesterday);
                    return sendTime + dfss.format(date);
                } else {
                    SimpleDateFormat dfs = new SimpleDateFormat("MM-dd HH:mm");
                    dfs.setTimeZone(TimeZone.getTimeZone(toTimeZone));
                    return dfs.format(date);
                }
            }
        }
        // Returns null for a null timestamp.
        return sentAt;
    }

    @Override
    public void reloadListener() {
        // The error view is removed before retrying, so a new failure can show it again through
        // catchException.
        removeNetworkErrorFragment(R.id.rl_network_error_container);
        modelLoader.reload();
    }

    @Override
    public void catchException(Exception ex) {
        super.catchException(ex);
        showNetworkErrorFragment(ex, R.id.rl_network_error_container);
    }
}
