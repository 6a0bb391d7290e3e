/*
 * Shows a class's teachers and kids' parents in one list with sticky headers, and lets the user
 * call them or open a chat with them. onCreate builds the views. The background load then fetches
 * both lists for the class in the launch intent and posts refreshView to the UI thread, which
 * installs a new ContactAdapter. The adapter lists every teacher first and then every kid, and for
 * each row it finds the app user behind the phone number. Found users are cached by mobile in the
 * shared users map, which both the chat icons and chat starts read; when a number is not cached,
 * they fall back to an AsyncTask lookup.
 */
package com.dramenia.pigeon.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.chat.ChatActivity;
import com.dramenia.pigeon.fragments.NetworkErrorFragment;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Kid;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ContactService;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.CallbackHandler;
import com.dramenia.pigeon.utils.ConnectManager;
import com.dramenia.pigeon.views.ViewQuery;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactsBaseActivity extends BaseActivity implements AdapterView.OnItemClickListener, NetworkErrorFragment.NetworkErrorListener {

    /**
     * 老师列表
     * */
    protected List<Teacher> teachers;

    /**
     * 学生列表
     */
    protected List<Kid> kids;

    private StickyListHeadersListView stickyListView;

    /**
     * Cache of looked-up users keyed by mobile number. It is written from AsyncTask background
     * threads and read on the UI thread, hence the synchronized wrapper. Only non-null users are
     * ever put here, so a missing key means no user has been found yet.
     */
    Map<String , User> users = Collections.synchronizedMap(new HashMap<>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_contacts);
        // setContentView must come before initViews, and initViews before initListener, because
        // the listener is set on the list view that initViews looks up. teachers and kids stay
        // null until the load fills them, so none of these hooks may read them.
        initData();
        initViews();
        initListener();
        initActionBar();
        // reloadListener runs this same load again after a network error.
        getServiceWorkerManager().load();
    }
    protected void initActionBar() {
    }

    protected void initData() {

    }

    protected void initViews() {
        stickyListView = (StickyListHeadersListView) findViewById(R.id.lv_contact);
    }

    protected void initListener() {
        // When the device is offline, a tap only shows the network error dialog. Otherwise the
        // tapped item decides which number to chat with: a teacher's own mobile, or the first
        // parent's mobile for a kid.
        stickyListView.setOnItemClickListener((adapterView, view, i, l) -> {
            String mobile = null;
            if(!checkNetConnect()){
                showNetworkErrorDialog();
            }else{
                Object object = adapterView.getAdapter().getItem(i);
                if (object instanceof Teacher) {
                    Teacher teacher = (Teacher) object;
                    mobile = teacher.getMobile();
                } else if (object instanceof Kid) {
                    Kid kid = (Kid) object;
                    // Only the first parent is used; a kid without parents has no one to chat with.
                    if (kid.getParents().size() == 0) {
                        return;
                    }
                    mobile = kid.getParents().get(0).getMobile();
                }
                checkContactAndStartChatActivity(mobile);
            }
        });
    }

    @Override
    public void loadInBackground() throws Exception {
        super.loadInBackground();
        // Started by itself, it lists the teachers and kids of the class in the "clazz" extra.
        Clazz clazz = (Clazz) getIntent().getSerializableExtra("clazz");
        ContactService contactService = new ContactService();
        // Both lists are fetched on this background thread. refreshView is posted through mHandler
        // because views may only be changed on the UI thread, and it runs only after both lists
        // are assigned.
        teachers = contactService.findTeacherByClass(clazz.getId());
        kids = contactService.findKidByClass(clazz.getId());
        mHandler.post(() -> refreshView());
    }

    protected void refreshView() {
        // The empty placeholder shows only when both lists are empty; a single teacher with no
        // kids already hides it.
        if (teachers.size() == 0 && kids.size() == 0) {
            findViewById(R.id.rl_empty).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rl_empty).setVisibility(View.GONE);
        }
        // A new adapter is built on each refresh. It reads the teachers and kids fields directly,
        // so both must be non-null by now.
        ContactAdapter adapter = new ContactAdapter(this, R.layout.activity_contacts_base);
        stickyListView.setAdapter(adapter);
    }

    /**
     * Only a lookup that returns no user refreshes the row, which then hides the chat icon because
     * nothing is cached for the number. A found user leaves the row unchanged until it is next
     * bound.
     */
    private void findUserByMobileAndRefreshChatImageView(String mobile, View view) {
        findUserByMobile(mobile, (e, user) -> {
            if(user == null){
                refreshChatImageView(mobile, view);
            }
        });
    }

    private void refreshChatImageView(String mobile, View view) {
        // The tag check skips rows that were recycled to another contact while a lookup ran,
        // because getView sets each row's tag to the mobile it shows. With no cached user the chat
        // icon is hidden. With a cached user it is shown only when the tag differs from that
        // user's username, and is otherwise left as it was.
        if(mobile.equals(view.getTag())) {
            User user = users.get(mobile);
            if (user == null) {
                view.findViewById(R.id.iv_chat).setVisibility(View.INVISIBLE);
            } else if (!view.getTag().equals(user.getUsername())) {
                view.findViewById(R.id.iv_chat).setVisibility(View.VISIBLE);
            }
        }
    }

    private void checkContactAndStartChatActivity(String mobile) {
        String username = UserService.getInstance().getUser().getUsername();
        // The current user's username is compared with the number, and an equal value does
        // nothing.
        if(!username.equals(mobile)) {
            if (!users.containsKey(mobile) || users.get(mobile) != null) {
                // A cached user opens the chat at once. An uncached number is looked up first, and
                // the chat opens only if a user is found.
                if (!users.containsKey(mobile)) {
                    findUserByMobileAndStartChatActivity(mobile);
                } else {
                    startChatActivity(users.get(mobile));
                }
            }
        }
    }

    private void findUserByMobileAndStartChatActivity(String mobile) {
        findUserByMobile(mobile, (e, user) -> {
            if(user != null) {
                startChatActivity(user);
            }
        });
    }

    private void findUserByMobile(String mobile, CallbackHandler<User> callback) {
        // Found users are cached before the task returns. An exception is passed to catchException
        // on the UI thread and becomes a null user, so callers cannot tell a failure from a
        // missing user. The callback always receives a null error and is posted via mHandler from
        // onPostExecute.
        new AsyncTask<Void, Void, User>(){

            @Override
            protected User doInBackground(Void... voids) {
                User user = null;
                try {
                    user = UserService.getInstance().findUserByMobile(mobile);
                    if(user != null){
                        users.put(mobile, user);
                    }else{
                        user = null;
                    }
                } catch (Exception e) {
                    runOnUiThread(() -> catchException(e));
                    user = null;
                }
                return user;
            }

            @Override
            protected void onPostExecute(User user) {
                super.onPostExecute(user);
                mHandler.post(() -> callback.callback(null, user));
            }
        }.execute();
    }

    private void startCallMobileActivity(String mobile) {
        Uri uri = Uri.parse("tel:" + mobile);
        // ACTION_CALL places the call directly instead of opening the dialer, which Android allows
        // only with the CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_CALL, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void startChatActivity(User user) {
        Intent intent = new Intent(this, ChatActivity.class);
        // ChatActivity receives the found user under the "user" extra.
        intent.putExtra("user", user);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void reloadListener() {
        // On retry, the error fragment is first cleared from its container, then the same load as
        // in onCreate runs again.
        removeNetworkErrorFragment(R.id.rl_network_error_container);
        getServiceWorkerManager().load();
    }

    @Override
    public void onError(Exception e) {
        super.onError(e);
        // Load failures are shown in the same container that reloadListener clears.
        showNetworkErrorFragment(e, R.id.rl_network_error_container);
    }

    @Override
    public void onLoading() {
        showLoadingView();
    }

    @Override
    public void onLoaded() {
        hideLoadingView();
    }

    private boolean checkNetConnect(){
        return ConnectManager.isNetworkOnline(this);
    }

    protected void setEmptyViewTips(String tips){
        ((TextView)findViewById(R.id.tv_empty_tips)).setText(tips);
    }

    /**
     * Positions 0 to teachers.size()-1 are teachers and the rest are kids. With 3 teachers and 5
     * kids, getCount is 8 and position 4 maps to kids.get(1).
     */
    class ContactAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        private final int resource;
        private final LayoutInflater inflater;

        public ContactAdapter(Context context, int resource) {
            this.resource = resource;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getHeaderView(int i, View view, ViewGroup viewGroup) {
            // A fresh header is inflated on every call. Its title is the teacher string for
            // teacher positions and the parent string for kid positions.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_contacts_list_header, null);
            TextView textview = (TextView) v.findViewById(R.id.tv_title);
            textview.setText(i < teachers.size() ? getResources().getString(R.string.teacher) : getResources().getString(R.string.parent));
            return v;
        }

        @Override
        public long getHeaderId(int position) {
            // Header ids equal the view types, so the list shows one header over all teachers and
            // one over all kids.
            return position < teachers.size() ? TYPE_TEACHER : TYPE_PARENT;
        }

        private final static int TYPE_TEACHER = 0;
        private final static int TYPE_PARENT = 1;

        private TreeSet treeSet = new TreeSet();

        @Override
        public int getCount() {
            return teachers.size() + kids.size();
        }

        @Override
        public Object getItem(int position) {
            return position < teachers.size() ? teachers.get(position) : kids.get(position - teachers.size());
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * 创建View
         */
        private View createViewFromResource(View convertView, ViewGroup parent, int resource) {
            View view;
            // Reusing convertView works because getItemViewType keeps teacher rows and kid rows in
            // separate recycling pools, each built from its own layout.
            if (convertView == null) {
                view = inflater.inflate(resource, null);
            } else {
                view = convertView;
            }
            return view;
        }

        @Override
        public int getItemViewType(int position) {
            return position < teachers.size() ? TYPE_TEACHER : TYPE_PARENT;
        }

        @Override
        public int getViewTypeCount() {
            // This must equal the number of distinct values getItemViewType returns, here
            // TYPE_TEACHER and TYPE_PARENT.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object contact = getItem(position);
            View v = null;
            int type = getItemViewType(position);
            switch (type) {
                case TYPE_TEACHER: {
                    Teacher teacher = (Teacher)contact;
                    v = createViewFromResource(convertView, parent, R.layout.activity_teacher_contacts_item);
                    // The tag records which number the row currently shows; refreshChatImageView
                    // checks it when an async lookup returns.
                    v.setTag(teacher.getMobile());
                    TextView nameTextView = (TextView) v.findViewById(R.id.tv_name);
                    // A teacher without a name is listed by mobile.
                    nameTextView.setText(teacher.getName() != null ? teacher.getName() : teacher.getMobile());
                    v.findViewById(R.id.iv_phone).setOnClickListener(view -> {
                        startCallMobileActivity(teacher.getMobile());
                    });
                    v.findViewById(R.id.iv_chat).setOnClickListener(view -> {
                        checkContactAndStartChatActivity(teacher.getMobile());
                    });
                    // The avatar is loaded only for a non-empty image reference.
                    if (teacher.getAvatar() != null && !teacher.getAvatar().isEmpty()) {
                        new ViewQuery(v).roundedImageView(R.id.iv_avatar, teacher.getAvatar(),getResources().getDimensionPixelSize(R.dimen.icon_xlarge));
                    }
                    // A cached number updates the chat icon at once. Otherwise a lookup runs, and
                    // only a miss updates the icon.
                    if(!users.containsKey(teacher.getMobile())) {
                        findUserByMobileAndRefreshChatImageView(teacher.getMobile(), v);
                    }else{
                        refreshChatImageView(teacher.getMobile(), v);
                    }
                    break;
                }
                case TYPE_PARENT: {
                    Kid kid = (Kid)contact;
                    v = createViewFromResource(convertView, parent, R.layout.activity_parent_contacts_item);
                    // A kid without parents is shown with an empty parent: no one to call or chat with.
                    Parent first = kid.getParents().size() == 0 ? new Parent() : kid.getParents().get(0);
                    v.setTag(first.getMobile());
                    TextView parentNameTextView = (TextView) v.findViewById(R.id.tv_parent_name);
                    parentNameTextView.setText(first.getName() != null ? first.getName() : first.getMobile());

                    TextView relationshipTextView = (TextView) v.findViewById(R.id.tv_relationship);
                    // The relationship text is blank when the parent has none.
                    relationshipTextView.setText(first.getRelationship() != null ? first.getRelationship().getText() : "");

                    TextView kidNameTextView = (TextView) v.findViewById(R.id.tv_kid_name);
                    kidNameTextView.setText(kid.getName());
                    v.findViewById(R.id.iv_phone).setOnClickListener(view -> {
                        startCallMobileActivity(first.getMobile());
                    });
                    v.findViewById(R.id.iv_chat).setOnClickListener(view -> {
                        checkContactAndStartChatActivity(first.getMobile());
                    });
                    // With no parent, the avatar is cleared and both icons are hidden. With a
                    // parent, the phone icon is set visible again, because a recycled row may
                    // still have it hidden.
                    if(kid.getParents().size() == 0){
                        new ViewQuery(v).roundedImageView(R.id.iv_avatar, null, getResources().getDimensionPixelSize(R.dimen.icon_xlarge));
                        v.findViewById(R.id.iv_phone).setVisibility(View.INVISIBLE);
                        v.findViewById(R.id.iv_chat).setVisibility(View.INVISIBLE);
                    }else {
                        new ViewQuery(v).roundedImageView(R.id.iv_avatar, first.getAvatar(), getResources().getDimensionPixelSize(R.dimen.icon_xlarge));
                        v.findViewById(R.id.iv_phone).setVisibility(View.VISIBLE);
                        if(!users.containsKey(first.getMobile())) {
                            findUserByMobileAndRefreshChatImageView(first.getMobile(), v);
                        }else{
                            refreshChatImageView(first.getMobile(), v);
                        }
                    }
                    break;
                }
            }
            return v;
        }
    }
}
