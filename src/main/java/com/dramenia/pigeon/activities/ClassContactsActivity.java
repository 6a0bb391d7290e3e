/*
 * Lists a class's teachers and parents under two sticky headers and lets the user call or chat
 * with each one, or remove them from the class. onCreate reads the class from the intent and the
 * signed-in user, then runs the init hooks; refreshView builds a ContactAdapter that reads
 * teachers and parents directly, teachers first. Chat targets are resolved by mobile through
 * findUserByMobile, whose results are cached in users and shared by row binding and the click
 * handlers. Deletes pass a confirmation dialog, the clickDelete gate and an AsyncTask, then finish
 * the activity or reach the didDeleteUserInClassSucceed hook.
 */
package com.dramenia.pigeon.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.chat.ChatActivity;
import com.dramenia.pigeon.fragments.NetworkErrorFragment;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Model;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.KidService;
import com.dramenia.pigeon.services.TeacherService;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.CallbackHandler;
import com.dramenia.pigeon.utils.ConnectManager;
import com.dramenia.pigeon.views.ViewQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * initData, loadInBackground and didDeleteUserInClassSucceed have empty bodies here, and nothing
 * in this class adds to teachers or parents; those lists are only read.
 */
public class ClassContactsActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, NetworkErrorFragment.NetworkErrorListener {

    protected StickyListHeadersListView stickyListView;
    protected TextView newJoinTextView;
    /**
     * Lookup cache keyed by mobile: an absent key means not yet looked up, and a key mapped to
     * null means the lookup found no user. It is synchronized because AsyncTask worker threads
     * write it while getView and the click handlers read it on the UI thread.
     */
    Map<String, User> users = Collections.synchronizedMap(new HashMap<String, User>());
    protected ArrayList<Teacher> teachers = new ArrayList<Teacher>();
    protected ArrayList<Parent> parents = new ArrayList<Parent>();
    /**
     * Each refreshView call appends one mobile-keyed map per non-empty group; the adapter reads
     * teachers and parents, not this list.
     */
    protected ArrayList<HashMap<String, Object>> usersList = new ArrayList<HashMap<String, Object>>();
    private ContactAdapter adapter;
    /**
     * Replaced in onCreate by the service's current user; its username is compared with each
     * contact's mobile to spot the user's own row.
     */
    private User me = new User();
    /**
     * Gate against starting a second delete while one is pending: a confirmed dialog sets it
     * false, and both the success and failure paths of the delete tasks set it back to true.
     */
    private Boolean clickDelete = true;
    /**
     * Set true after any successful delete; from then on showEditViews and hideEditViews change
     * visibility without replaying the slide animations.
     */
    protected boolean tagForAnim = false;
    public Button addParentButton;
    public Button addTeacherButton;
    public Clazz clazz;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_contacts);
        // initActionBar only customizes the bar when this is non-null.
        clazz = (Clazz) getIntent().getSerializableExtra("clazz");
        me = UserService.getInstance().getUser();
        // Order matters: clazz and me are set before the hooks run, and initViews must come before
        // initListener, which attaches to the list view that initViews looks up.
        initData();
        initViews();
        initListener();
        initActionBar();
    }

    protected void initData() {

    }

    /**
     * Titles the bar with the class name and hides its right button; with no class the bar is left
     * untouched.
     */
    protected void initActionBar() {
        if (clazz != null) {
            customizeActionBar().setRightButtonVisibility(View.INVISIBLE).setTitle(clazz.getName()).show();
        }


    }

    private void startRequestActivity() {
        Intent intent = new Intent(this, InviteActivity.class);
        startActivity(intent);
    }

    protected void initViews() {
        stickyListView = (StickyListHeadersListView) findViewById(R.id.lv_contact);
        newJoinTextView = (TextView) findViewById(R.id.tv__newjoin);
    }

    protected void initListener() {
        // Offline taps only show the network error dialog; online taps resolve the tapped Teacher
        // or Parent to its mobile and take the same cache-aware chat path as the row's chat icon.
        stickyListView.setOnItemClickListener((adapterView, view, i, l) -> {
                if (!checkNetConnect()) {
                    showNetworkErrorDialog();
                } else {
                    Object object = adapterView.getAdapter().getItem(i);
                    String mobile = null;
                    if (object instanceof Teacher) {
                        Teacher teacher = (Teacher) object;
                        mobile = teacher.getMobile();

                    } else if (object instanceof Parent) {
                        Parent parent = (Parent) object;
                        mobile = parent.getMobile();
                    }
                    checkContactAndStartChatActivity(mobile);

                }
        });
    }

    @Override
    public void loadInBackground() throws Exception {

    }

    /**
     * Shows the empty-state layout only when both lists are empty, then builds a fresh adapter, so
     * calling it again after the lists change rebinds every row.
     */
    protected void refreshView() {
        if (teachers.size() == 0 && parents.size() == 0) {
            findViewById(R.id.rl_empty).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rl_empty).setVisibility(View.GONE);
        }
        if (teachers != null && !teachers.isEmpty()) {
            // Contacts sharing a mobile collapse to one entry, the later one winning, because the
            // map is keyed by mobile.
            HashMap<String, Object> teachersHashMap = new HashMap<>();
            for (Teacher teacher : teachers) {
                teachersHashMap.put(teacher.getMobile(), teacher);
            }
            usersList.add(teachersHashMap);
        }
        if (parents != null && !parents.isEmpty()) {
            HashMap<String, Object> parentsHashMap = new HashMap<>();
            for (Parent parent : parents) {
                parentsHashMap.put(parent.getMobile(), parent);
            }
            usersList.add(parentsHashMap);
        }
        adapter = new ContactAdapter(this, R.layout.activity_class_contacts);
        stickyListView.setAdapter(adapter);
    }

    protected void findUserByMobileAndRefreshChatImageView(final String mobile,
                                                           final View view) {
        // Only a null result triggers a refresh; it then finds null or no entry in users and shows
        // the phone icon without the chat icon, provided the row still shows this mobile.
        findUserByMobile(mobile, (error, user) -> {
            if (user == null) {
                refreshChatImageView(mobile, view);
            }
        });
    }

    /**
     * Sets the row's icons from the cache: an own or empty mobile hides both, a cached user shows
     * phone and chat, and no user shows phone only.
     */
    private void refreshChatImageView(String mobile, View view) {
        // The row may have been recycled for another contact in the meantime
        if (view.getTag().equals(mobile)) {
            User user = users.get(mobile);

            // me's username is the user's own mobile, so this test hides calling and chatting with
            // oneself.
            if (!me.getUsername().equals(mobile) && !"".equals(mobile)) {
                if (user == null) {
                    view.findViewById(R.id.iv_phone).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.iv_chat).setVisibility(View.INVISIBLE);
                } else {
                    view.findViewById(R.id.iv_phone).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.iv_chat).setVisibility(View.VISIBLE);
                }
            } else
            {
                view.findViewById(R.id.iv_phone).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.iv_chat).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Four cases by cache state: the own mobile does nothing; a cached user opens chat at once; an
     * uncached mobile is looked up first; a mobile cached as null, known to have no user, does
     * nothing and sends no second request.
     */
    protected void checkContactAndStartChatActivity(String mobile) {
        User user = me;
        String mobileNum = user.getUsername();
        if (!mobileNum.equals(mobile)) {
            if (!users.containsKey(mobile) || users.get(mobile) != null) {
                if (!users.containsKey(mobile)) {
                    findUserByMobileAndStartChatActivity(mobile);
                } else {
                    startChatActivity(users.get(mobile));
                }
            }
        }
    }

    /**
     * Opens chat only if the lookup finds a user; a miss ends silently, and a failed lookup only
     * reaches catchException.
     */
    protected void findUserByMobileAndStartChatActivity(String mobile) {
        findUserByMobile(mobile, (error, user) -> {
            if (user != null) {
                startChatActivity(user);
            }
        });
    }

    /**
     * Looks a mobile up off the UI thread and caches the result in users under that mobile, even
     * when the result is null, so the containsKey checks elsewhere skip a second lookup. On an
     * exception nothing is cached, the error goes to catchException on the UI thread, and the
     * callback gets null.
     */
    protected void findUserByMobile(final String mobile,
                                    final CallbackHandler<User> callback) {
        // AsyncTask runs doInBackground on a worker thread and onPostExecute on the UI thread, so
        // the network call and cache write stay off the main thread.
        new AsyncTask<Void, Void, User>() {

            @Override
            protected User doInBackground(Void... params) {
                User user;
                try {
                    user = UserService.getInstance().findUserByMobile(mobile);
                    users.put(mobile, user);
                } catch (final Exception e) {
                    runOnUiThread(() -> catchException(e));
                    user = null;
                }
                return user;
            }

            @Override
            protected void onPostExecute(User user) {
                super.onPostExecute(user);
                // The error argument is always null here; a lookup failure and a miss both give
                // null.
                mHandler.post(() -> callback.callback(null, user));
            }
        }.execute();
    }

    /**
     * Dials directly with ACTION_CALL, which needs the CALL_PHONE permission; for the user's own
     * mobile a toast is shown instead.
     */
    private void startCallMobileActivity(String mobile) {
        User user = me;
        String mobileNum = user.getUsername();
        if (!mobileNum.equals(mobile)) {
            // For example a mobile of 123 becomes the URI tel:123.
            Uri uri = Uri.parse("tel:" + mobile);
            Intent intent = new Intent(Intent.ACTION_CALL, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            runOnUiThread(() -> showMessageToast(getResources().getString(R.string.detail_myself_error)));
        }
    }

    /**
     * The chosen User travels to ChatActivity as the "user" extra.
     */
    private void startChatActivity(User user) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads again through the service worker manager on every resume, not only on first start.
        getServiceWorkerManager().load();
    }

    /**
     * Item clicks are handled by the lambda registered in initListener; this interface method has
     * an empty body.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    /**
     * Maps one flat position range onto two lists: positions below teachers.size() are teachers,
     * the rest are parents offset by that size. Example: with 2 teachers and 3 parents, getCount
     * is 5 and position 3 gives parents.get(1) under header id 1.
     */
    public class ContactAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        private final LayoutInflater inflater;
        private final int resource;
        /**
         * Edit mode as a string: "true" slides rows into the edit layout, "false" slides them
         * back, and any other value, including the default "null", just hides the delete icon.
         */
        private String editing = "null";
        private TreeSet treeSet = new TreeSet();
        private static final int TYPE_TEACHER = 0;
        private static final int TYPE_PARENT = 1;

        public ContactAdapter(Context context, int resource) {
            this.resource = resource;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public ContactAdapter(Context context, int resource, String editing) {
            this.resource = resource;
            this.editing = editing;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Inflates a new header on every call instead of reusing the passed view; the title
         * follows the same position split as getHeaderId.
         */
        @Override
        public View getHeaderView(int i, View view, ViewGroup viewGroup) {
            View view1 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout
                    .activity_class_contact_list_header, null);
            TextView textview = (TextView) view1.findViewById(R.id.tv_title);
            textview.setText(i < teachers.size() ? getResources().getString(R.string.teacher) :
                    getResources().getString(R.string.parent));
            return view1;
        }

        @Override
        public long getHeaderId(int position) {
            // Ids 0 and 1 group all teacher rows under one header and all parent rows under the
            // other; the list draws a new header where the id changes.
            return position < teachers.size() ? 0 : 1;
        }

        @Override
        public int getCount() {
            return teachers.size() + parents.size();
        }

        @Override
        public Object getItem(int position) {
            return position < teachers.size() ? teachers.get(position) :
                    parents.get(position - teachers.size());
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses convertView whenever one is given without checking its layout; that relies on
         * getItemViewType, which makes the list hand back only views of the same row type.
         */
        private View createViewFromResource(View convertView, ViewGroup parent, int resource)
        {
            View view;
            if(convertView == null){
                view = inflater.inflate(resource, null);
            }
            else
            {
                view = convertView;
            }
            return view;
        }

        @Override
        public int getItemViewType(int position) {
            return (position < teachers.size() ? TYPE_TEACHER : TYPE_PARENT);
        }

        /**
         * Must match the two TYPE constants, or the list could recycle a teacher row for a parent
         * position.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Rebinds every part of the row on each call, since a recycled view still carries the
         * previous contact's tag, text, listeners and icon states.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            final Object contact = getItem(position);
            View view = null;
            int type = getItemViewType(position);
            switch (type) {
                case TYPE_TEACHER:
                    final Teacher teacher = (Teacher) contact;
                    view = createViewFromResource(convertView,viewGroup, R.layout.activity_teacher_contacts_item);
                    // The tag is set before any lookup starts, so refreshChatImageView can ignore
                    // a late result once the row shows another mobile.
                    view.setTag(teacher.getMobile());
                    TextView nameTextView = (TextView) view.findViewById(R.id.tv_name);
                    // Falls back to the mobile when the name is null.
                    nameTextView.setText(teacher.getName() != null ? teacher.getName() :
                            teacher.getMobile());
                    view.findViewById(R.id.iv_phone).setOnClickListener(
                            v -> startCallMobileActivity(teacher.getMobile()));

                    view.findViewById(R.id.iv_chat).setOnClickListener(
                            v -> checkContactAndStartChatActivity(teacher.getMobile()));
                    // The user's own row hides both icons; a later refreshChatImageView on this
                    // row keeps them hidden too.
                    if (me.getUsername().equals(teacher.getMobile())) {
                        view.findViewById(R.id.iv_phone).setVisibility(View.GONE);
                        view.findViewById(R.id.iv_chat).setVisibility(View.GONE);
                    }
                    // Both branches call roundedImageView so the avatar is set on every bind of a
                    // recycled row; a null or empty avatar passes null.
                    if (teacher.getAvatar() != null && !teacher.getAvatar().isEmpty()) {
                        new ViewQuery(view).roundedImageView(R.id.iv_avatar,
                                teacher.getAvatar(), getResources().getDimensionPixelSize(
                                        R.dimen.icon_xlarge));
                    }
                    else {
                        new ViewQuery(view).roundedImageView(R.id.iv_avatar,
                                null, getResources().getDimensionPixelSize(
                                        R.dimen.icon_xlarge));
                    }
                    // Uncached mobiles start an async lookup; cached ones set the icons at once
                    // from users.
                    if (!users.containsKey(teacher.getMobile())) {
                        findUserByMobileAndRefreshChatImageView(
                                teacher.getMobile(), view);
                    } else {
                        refreshChatImageView(teacher.getMobile(), view);
                    }
                    if (editing.equals("true")) {
                        showEditViews(view);
                    } else if (editing.equals("false")) {
                        hideEditViews(view);
                    } else {
                        view.findViewById(R.id.iv_delete).setVisibility(View.GONE);
                    }

                    // The delete listener is reattached on each bind, capturing the contact now at
                    // this position.
                    view.findViewById(R.id.iv_delete).setOnClickListener(
                            v -> showDialogDeleteTeacher(teacher));
                    break;
                case TYPE_PARENT:
                    final Parent parent = (Parent) contact;
                    view = createViewFromResource(convertView,viewGroup, R.layout.activity_parent_contacts_item);
                    view.setTag(parent.getMobile());
                    TextView parentNameTextView = (TextView) view.findViewById(R.id.tv_parent_name);
                    parentNameTextView.setText(
                            parent.getName() != null ? parent.getName() : parent.getMobile());
                    TextView relationshipTextView = (TextView) view.findViewById(R.id.tv_relationship);
                    // A missing relationship gives an empty label.
                    relationshipTextView.setText(
                            parent.getRelationship() != null ? parent.getRelationship().getText() : "");
                    TextView kidNameTextView = (TextView) view.findViewById(R.id.tv_kid_name);
                    // Joins kid names with commas, skipping null names and the literal string
                    // "null"; kids named Ann and Bo give "Ann,Bo".
                    StringBuilder kidsName = new StringBuilder();
                    if (parent.getKids() != null) {
                        for (int i = 0; i < parent.getKids().size(); i++) {
                            if (parent.getKids().get(i).getName() != null && !"null".equals(parent.getKids()
                                    .get(i).getName())) {
                                kidsName.append(parent.getKids().get(i).getName());
                                if (i != parent.getKids().size()-1)
                                {
                                    kidsName.append(",");
                                }
                            }
                        }
                    }
                    kidNameTextView.setText(kidsName.toString());
                    view.findViewById(R.id.iv_phone).setOnClickListener(
                            v -> startCallMobileActivity(parent.getMobile()));

                    view.findViewById(R.id.iv_chat).setOnClickListener(
                            v -> checkContactAndStartChatActivity(parent.getMobile()));
                    if (me.getUsername().equals(parent.getMobile())) {
                        view.findViewById(R.id.iv_phone).setVisibility(View.GONE);
                        view.findViewById(R.id.iv_chat).setVisibility(View.GONE);
                    }
                    // Unlike the teacher branch, this check treats the literal string "null" as
                    // absent rather than an empty string.
                    if (parent.getAvatar() != null && !"null".equals(parent.getAvatar())) {
                        new ViewQuery(view).roundedImageView(R.id.iv_avatar,
                                parent.getAvatar(), getResources().getDimensionPixelSize(
                                        R.dimen.icon_xlarge));
                    }
                    else {
                        new ViewQuery(view).roundedImageView(R.id.iv_avatar,
                                null, getResources().getDimensionPixelSize(
                                        R.dimen.icon_xlarge));
                    }
                    if (!users.containsKey(parent.getMobile())) {
                        findUserByMobileAndRefreshChatImageView(
                                parent.getMobile(), view);
                    } else {
                        refreshChatImageView(parent.getMobile(), view);
                    }
                    if (editing.equals("true")) {
                        showEditViews(view);
                    } else if (editing.equals("false")) {
                        hideEditViews(view);
                    } else {
                        view.findViewById(R.id.iv_delete).setVisibility(View.GONE);
                    }

                    view.findViewById(R.id.iv_delete).setOnClickListener(
                            v -> showDialogDeleteParent(parent));
                    break;
                default:
                    break;
            }
            return view;
        }



    }

    @Override
    public void reloadListener() {
        // Retry from the error fragment: remove it, then load again.
        removeNetworkErrorFragment(R.id.rl_network_error_container);
        getServiceWorkerManager().load();
    }

    @Override
    public void onError(Exception e) {
        super.onError(e);
        // Shows the error fragment in its container after the base handling.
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

    private boolean checkNetConnect() {
        return ConnectManager.isNetworkOnline(this);
    }

    /**
     * Sets the text inside the empty-state layout that refreshView shows when both lists are
     * empty.
     */
    protected void setEmptyViewTips(String tips) {
        ((TextView) findViewById(R.id.tv_empty_tips)).setText(tips);
    }

    /**
     * Unless tagForAnim is set, fades in the delete icon and slides avatar, item body and delete
     * icon right; setFillAfter keeps them at the end position after the animation ends.
     */
    private void showEditViews(View view) {
        if (!tagForAnim) {
            Animation toright = AnimationUtils.loadAnimation(this,
                    R.anim.contacts_translate_toright);
            Animation alpha = AnimationUtils.loadAnimation(this, R.anim.alpha);
            toright.setFillAfter(true);
            view.findViewById(R.id.iv_delete).startAnimation(alpha);
            view.findViewById(R.id.iv_avatar).startAnimation(toright);
            view.findViewById(R.id.rl_item_view).startAnimation(toright);
            view.findViewById(R.id.iv_delete).startAnimation(toright);
        }
        view.findViewById(R.id.iv_delete).setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the delete icon visible while sliding it, the avatar and the item body left, again
     * only while tagForAnim is false.
     */
    private void hideEditViews(View view) {
        view.findViewById(R.id.iv_delete).setVisibility(View.VISIBLE);
        if (!tagForAnim) {
            Animation toleft = AnimationUtils.loadAnimation(this,
                    R.anim.contacts_translate_out_toleft);
            toleft.setFillAfter(true);
            view.findViewById(R.id.iv_delete).startAnimation(toleft);
            view.findViewById(R.id.iv_avatar).startAnimation(toleft);
            view.findViewById(R.id.rl_item_view).startAnimation(toleft);
        }
    }

    /**
     * A list holding a single teacher refuses any teacher delete, with a message that the user is
     * the class's only teacher and can't leave. Tapping one's own row asks to confirm leaving the
     * class; any other teacher asks to confirm removing that name or mobile.
     */
    private void showDialogDeleteTeacher(final Teacher teacher) {
        String username = me.getUsername();
        if (teachers.size() == 1) {
            showMessageDialog("您已是此班级唯一老师，不能退出班级");
        } else {
            if (username.equals(teacher.getMobile())) {
                showMessageDialog(
                        "确认退出此班级？",
                        "取消",
                        "确认",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The flag is cleared right after starting the task; onPostExecute
                                // can only run on the UI thread after this handler returns, so the
                                // reset there always comes later. Confirms in between show a
                                // deleting-user toast.
                                if (clickDelete) {
                                    doDeleteTeacher(true,teacher);
                                    clickDelete = false;
                                } else {
                                    showMessageToast("正在删除用户...");
                                }
                            }
                        });
            } else {
                // The title asks to delete this user; the message says the name, or the mobile if
                // there is no name, will be removed from the class.
                showMessageDialog(
                        "删除此用户？",
                        (teacher.getName() == null ? teacher.getMobile() : teacher.getName())
                                + "将从此班级中移除",
                        "取消",
                        "确认",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (clickDelete) {
                                    doDeleteTeacher(false,teacher);
                                    clickDelete = false;
                                } else {
                                    showMessageToast("正在删除用户...");
                                }
                            }
                        });
            }
        }
    }

    /**
     * Parents have no sole-member check and no own-row case; every confirm goes through the
     * clickDelete gate to doDeleteParent.
     */
    private void showDialogDeleteParent(final Parent parent) {

        showMessageDialog(
                "删除此用户？",
                (parent.getName() == null ? parent.getMobile() : parent.getName())
                        + "将从此班级中移除",
                "取消",
                "确认",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (clickDelete) {
                            doDeleteParent(parent);
                            clickDelete = false;
                        } else {
                            showMessageToast("正在删除用户...");
                        }
                    }
                });

    }

    /**
     * leaving chooses what happens on success: true (my own entry) finishes the activity, and
     * false hands the teacher to didDeleteUserInClassSucceed.
     */
    private void doDeleteTeacher(Boolean leaving , Teacher teacher){
        // Any exception from the service counts as failure. On success clickDelete is reset and
        // tagForAnim set; on failure only clickDelete is reset.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean b;
                TeacherService teacherService = new TeacherService();
                try {
                    b = teacherService.delete(clazz.getId(), teacher.getId());
                } catch (Exception e) {
                    b = false;
                }
                return b;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if(aBoolean)
                {
                    showMessageToast("删除成功");
                    clickDelete = true;
                    if (leaving) {
                        finish();
                    }
                    else
                    {
                        didDeleteUserInClassSucceed(teacher);
                    }
                    tagForAnim = true;
                }
                else
                {
                    showMessageToast("删除失败");
                    clickDelete = true;
                }
            }
        }.execute();
    }

    /**
     * Called on the UI thread with the removed Teacher or Parent after a successful delete that
     * isn't the user leaving; its body here is empty.
     */
    protected void didDeleteUserInClassSucceed(Model model){

    }

    /**
     * Removes a parent from the class by deleting each of their kids from it through KidService,
     * one call per kid. The first exception stops the loop, so kids deleted before it stay deleted
     * while the whole delete is reported as failed. A parent with no kids makes no call and
     * reports success; a null kid list throws inside the try and counts as failure.
     */
    private void doDeleteParent(Parent parent){
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                KidService kidService = new KidService();
                Boolean b;
                try {
                    for (int i = 0; i < parent.getKids().size(); i++) {
                        kidService.delete(clazz.getId(), parent.getKids().get(i).getId());
                    }
                    b = true;

                } catch (Exception e) {
                    e.printStackTrace();
                    b = false;
                }
                return b;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // On success the hook gets the parent; both paths reopen the clickDelete gate.
                if (aBoolean) {
                    showMessageToast("删除成功");
                    clickDelete = true;
                    tagForAnim = true;
                    didDeleteUserInClassSucceed(parent);
                } else {
                    showMessageToast("删除失败");
                    clickDelete = true;
                }
            }
        }.execute();
    }

}
