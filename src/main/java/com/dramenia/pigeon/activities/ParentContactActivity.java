/*
 * Shows the parents linked to the signed-in teacher as a list, with a call button and a chat
 * button on each row. Loading goes through the service worker manager: loadInBackground fetches
 * the parents and posts refreshView to the UI thread, where a ModelAdapter binds each row. Each
 * row looks up the parent's mobile number as a user in a background AsyncTask, and the result is
 * cached in the shared users map. The chat button is shown only when that lookup found a user, and
 * row taps and chat taps both go through the same contact check before ChatActivity opens.
 */
package com.dramenia.pigeon.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.chat.ChatActivity;
import com.dramenia.pigeon.fragments.NetworkErrorFragment;
import com.dramenia.pigeon.models.ApplicationException;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ContactService;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.CallbackHandler;
import com.dramenia.pigeon.utils.ConnectManager;
import com.dramenia.pigeon.utils.ModelAdapter;
import com.dramenia.pigeon.utils.ModelLoader;
import com.dramenia.pigeon.views.ViewQuery;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParentContactActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        NetworkErrorFragment.NetworkErrorListener {

    private ListView listView;
    private ModelLoader<List<Teacher>, String> modelLoader;

    /**
     * Cache of user lookups keyed by mobile number. A key with a null value means the lookup
     * finished and found no user, while a missing key means it was never done or failed. The map
     * is synchronized because the AsyncTask writes it on a background thread and row binding reads
     * it on the UI thread.
     */
    Map<String, User> users = Collections.synchronizedMap(new HashMap<String, User>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_contacts);
        initViews();
        initListeners();
        initLoader();

        initActionBar();
    }

    protected void initActionBar() {
        customizeActionBar()
                .setRightButtonVisibility(View.INVISIBLE)
                .show();
    }

    protected void initViews() {
        listView = (ListView) findViewById(R.id.lv_contacts);
    }

    protected void initListeners() {
        listView.setOnItemClickListener(this);
    }

    /**
     * Loading errors come back through onError, and progress comes back through onLoading and
     * onLoaded.
     */
    private void initLoader() {
        getServiceWorkerManager().load();
    }

    @Override
    public void loadInBackground() throws Exception {

        ContactService contactService = new ContactService();

        // 查找与当前用户所有相关联的家长
        List<Parent> parents = contactService.findParentByTeacher();

        // 在界面上展示列表
        mHandler.post(() -> refreshView(parents));
    }

    private void refreshView(List<Parent> parents) {
        // An empty result shows the no-data panel with its label, but an adapter is still set so
        // an earlier list is cleared.
        if (parents.size() == 0) {
            View view = findViewById(R.id.rl_empty);
            view.setVisibility(View.VISIBLE);
            new ViewQuery(view).textView(R.id.tv_no_data_label).setText("没有找到可以联系的家长");
        } else {
            findViewById(R.id.rl_empty).setVisibility(View.GONE);
        }

        ListAdapter adapter = new ModelAdapter<Parent>(ParentContactActivity.this, R.layout.activity_parent_contacts_item, parents) {

            @Override
            protected void bindModelToView(Parent parent, View view) {
                // listview item的tag存放家长的手机号码，用于异步回调时校验该item是否仍对应此家长
                view.setTag(parent.getMobile());
                if (parent.getAvatar() != null) {
                    new ViewQuery(view).roundedImageView(R.id.iv_avatar, parent.getAvatar(), 60);
                } else {
                    new ViewQuery(view).roundedImageView(R.id.iv_avatar, null, 60);
                }
                TextView parentNameTextView = (TextView) view.findViewById(R.id.tv_parent_name);
                parentNameTextView.setText(parent.getName() != null ? parent.getName() : parent.getMobile());

                TextView relationshipTextView = (TextView) view.findViewById(R.id.tv_relationship);
                relationshipTextView.setText(parent.getRelationship() != null ? parent.getRelationship().getText() : "");

                TextView kidNameTextView = (TextView) view.findViewById(R.id.tv_kid_name);
                StringBuilder kidsName = new StringBuilder();
                // Joins the kids' names with commas and skips names that are null or the literal
                // text "null", so kids Ann and Bo give "Ann,Bo".
                if (parent.getKids() != null) {
                    for (int i = 0; i < parent.getKids().size(); i++) {
                        if (parent.getKids().get(i).getName() != null && !"null".equals(parent.getKids().get(i).getName())) {
                            kidsName.append(parent.getKids().get(i).getName());
                            if (i != parent.getKids().size() - 1) {
                                kidsName.append(",");
                            }
                        }
                    }
                }
                kidNameTextView.setText(kidsName.toString());

                view.findViewById(R.id.iv_phone).setOnClickListener(v -> startCallMobileActivity(parent.getMobile()));

                view.findViewById(R.id.iv_chat).setOnClickListener(v -> checkContactAndStartChatActivity(parent.getMobile()));

                // The first bind of a number starts a lookup. Later binds, such as rows scrolled
                // back into view, reuse the cached answer without another request.
                if (!users.containsKey(parent.getMobile())) {
                    findUserByMobileAndRefreshChatImageView(parent.getMobile(), view);
                } else {
                    refreshChatImageView(parent.getMobile(), view);
                }

            }
        };

        listView.setAdapter(adapter);
    }

    /**
     * The callback runs after the lookup, by which time the row view may have been recycled, so
     * the refresh checks the row's tag.
     */
    protected void findUserByMobileAndRefreshChatImageView(String mobile, View view) {
        findUserByMobile(mobile, (error, user) -> {
            refreshChatImageView(mobile, view);
        });
    }

    final void refreshChatImageView(String mobile, View view) {

        // The tag set in bindModelToView still equals this mobile only if the row has not been
        // rebound to another parent. A recycled row is left alone so a late reply can't change
        // another parent's buttons.
        if (view.getTag().equals(mobile)) {
            User user = users.get(mobile);

            // Both buttons are hidden for the user's own number and for an empty number. Otherwise
            // the phone button is shown, and the chat button is shown only if the lookup found a
            // user.
            if (!UserService.getInstance().getUser().getUsername().equals(mobile) && !"".equals(mobile)) {
                if (user == null) {
                    view.findViewById(R.id.iv_phone).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.iv_chat).setVisibility(View.INVISIBLE);
                } else {
                    view.findViewById(R.id.iv_phone).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.iv_chat).setVisibility(View.VISIBLE);
                }
            } else {
                // 如果是当前登录用户或号码为空，隐藏
                view.findViewById(R.id.iv_phone).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.iv_chat).setVisibility(View.INVISIBLE);
            }
        }
    }

    protected void checkContactAndStartChatActivity(String mobile) {
        String username = UserService.getInstance().getUser().getUsername();
        // Returns without a reply for an empty number, the user's own number, or a number already
        // known to have no user account.
        if ("".equals(mobile) || username.equals(mobile) ||
                (users.containsKey(mobile) && users.get(mobile) == null)) {
            return;
        }

        // An uncached number is looked up first, and the chat opens only if a user comes back.
        if (!users.containsKey(mobile)) {
            findUserByMobileAndStartChatActivity(mobile);
        } else {
            startChatActivity(users.get(mobile));
        }
    }

    protected void findUserByMobileAndStartChatActivity(String mobile) {
        findUserByMobile(mobile, (error, user) -> {
            if (user != null) {
                startChatActivity(user);
            }
        });
    }

    protected void findUserByMobile(String mobile, CallbackHandler<User> callback) {
        new AsyncTask<Void, Void, User>() {

            @Override
            protected User doInBackground(Void... voids) {
                try {
                    User user = UserService.getInstance().findUserByMobile(mobile);
                    // The result is stored even when it is null, which records that no user exists
                    // for this number. The exception path stores nothing, so the lookup runs again
                    // on the next bind.
                    users.put(mobile, user);
                    return user;
                } catch (Exception e) {
                    // On failure the error goes to catchException on the UI thread and the
                    // callback still runs with a null user. The callback's error argument is
                    // always null.
                    runOnUiThread(() -> catchException(e));
                    return null;
                }
            }

            @Override
            protected void onPostExecute(User user) {
                super.onPostExecute(user);
                mHandler.post(() -> {
                    callback.callback(null, user);
                });
            }

        }.execute();
    }

    final void startCallMobileActivity(String mobile) {

        Uri uri = Uri.parse("tel:" + mobile);
        // ACTION_CALL places the call directly instead of opening the dialer, which Android allows
        // only with the CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_CALL, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void startChatActivity(User user) {
        // 检查网络是否正常连接
        if (!checkNetConnect()) {
            showNetworkErrorDialog();
        } else {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("user", user);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // 获取当前点击的对象
        Parent parent = (Parent) adapterView.getAdapter().getItem(i);

        checkContactAndStartChatActivity(parent.getMobile());
    }

    @Override
    public void onError(Exception e) {
        super.onError(e);
        // The loading error is shown in the page's error container, whose reload action leads back
        // to reloadListener.
        showNetworkErrorFragment(e, R.id.rl_network_error_container);
    }

    @Override
    public void reloadListener() {
        // The error fragment is removed before reloading so a second failure doesn't stack a new
        // fragment over the old one.
        removeNetworkErrorFragment(R.id.rl_network_error_container);
        getServiceWorkerManager().load();
    }

    @Override
    public void onLoading() {
        showLoadingView();
    }

    @Override
    public void onLoaded() {
        hideLoadingView();
    }

    private boolean checkNetConnect() {
        return ConnectManager.isNetworkOnline(this);
    }
}
