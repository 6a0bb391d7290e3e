/*
 * Previews a notification passed in the intent extra "post", with the current user's name and a
 * formatted send time, and lets the teacher pick target classes from a grid. A ModelLoader fetches
 * the teacher's classes through ClassService, and onLoadFinished binds each class name into the
 * grid. Each tap toggles a class in selectedClassList and swaps its check icon. The action-bar
 * button then gathers the selected classes, or shows a toast when none are picked.
 */
package com.dramenia.pigeon.activities.teacher;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Post;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.ModelAdapter;
import com.dramenia.pigeon.utils.ModelLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * 通知消息预览界面
 */
public class PostPreviewActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Clazz>>,
                                                                 AdapterView.OnItemClickListener {
    private Post post;
    private User user;
    private TextView messageContentTextView;
    private TextView usernameTextView;
    private GridView classesGridView;
    private TextView sentAtTextView;

    /**
     * Selected classes keyed by class id, so the same class can never be held twice.
     */
    private Hashtable<Integer, Clazz> selectedClassList = new Hashtable<Integer, Clazz>();

    private ModelLoader<List<Clazz>, String> modelLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_preview);
        // Order matters: initData must set post and user before initViews reads them, and
        // initViews must assign classesGridView before initListeners attaches to it.
        initData();
        initActionBar();
        initViews();
        initListeners();
        initModelLoader();
    }

    private void initActionBar(){
        customizeActionBar()
                .setRightButtonText("发送")
                .setRightButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitPost();
                    }
                })
                .show();
    }

    private void initData(){
        // The launching intent must carry a Post under "post"; without it post is null and the
        // following dereferences throw.
        post = (Post) getIntent().getSerializableExtra("post");
        System.out.println(post.getMessage());
        user = UserService.getInstance().getUser();
    }

    private void initViews(){
        messageContentTextView = (TextView) findViewById(R.id.tv_message_content);
        messageContentTextView.setText(
                post.getMessage());
        usernameTextView = (TextView) findViewById(R.id.tv_username);
        usernameTextView.setText(user.getName());
        classesGridView = (GridView) findViewById(R.id.gv_classes);
        sentAtTextView = (TextView) findViewById(R.id.tv_sentAt);
        sentAtTextView.setText(sentAtFormat(post.getSentAt()));
    }

    /**
     * Builds a new formatter on each call, giving year-month-day and 24-hour time with seconds in
     * the default time zone.
     */
    private static String sentAtFormat(Date date){
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        return formatter.format(date);
    }

    private void initListeners(){
        classesGridView.setOnItemClickListener(this);
    }

    private void initModelLoader(){
        // Built before initLoader runs, because onCreateLoader returns this very instance instead
        // of creating one.
        modelLoader = new ModelLoader<List<Clazz>, String>(this) {
            @Override
            public List<Clazz> loadInBackground() {
                ClassService classService = new ClassService();
                List<Clazz> result;
                try {
                    result = classService.findClassByTeacher();
                }catch (final Exception e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            catchException(e);
                        }
                    });
                    result = new ArrayList<Clazz>();
                }
                return result;
            }
        };
        // Loader id 0 with no arguments; the LoaderManager then calls onCreateLoader and later
        // onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * With nothing selected only a toast is shown; otherwise the selected classes are copied out
     * in the Hashtable's enumeration order, not in tap order.
     */
    private void submitPost(){
        if (selectedClassList.size()==0){
            showMessageToast("请选择要发送通知的班级");
        }else {
            List<Clazz> tmp = new ArrayList<Clazz>();
            Enumeration<Integer> selectedClassEnumeration = selectedClassList.keys();
            while(selectedClassEnumeration.hasMoreElements()) {
                tmp.add(selectedClassList.get(selectedClassEnumeration.nextElement()));
            }
            System.out.println(tmp.size());
        }
    }

    @Override
    public Loader<List<Clazz>> onCreateLoader(int id, Bundle args) {
        return modelLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<Clazz>> loader, List<Clazz> data) {
        // Only the class name is bound per cell; the check icon changes only in onItemClick.
        ListAdapter adapter = new ModelAdapter<Clazz>(this, R.layout.layout_classes_gridview_item, data) {
            @Override
            protected void bindModelToView(Clazz model, View view) {
                $(view).textView(R.id.tv_class_name).setText(model.getName());
                System.out.println(model.getName());
            }
        };
        classesGridView.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<List<Clazz>> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Clazz selectedClass = (Clazz) parent.getAdapter().getItem(position);
        // Each tap flips the state: a selected class gets the unchecked icon and is removed,
        // otherwise it gets the checked icon and is added, so tapping one class twice leaves the
        // map unchanged.
        if (selectedClassList.containsKey(selectedClass.getId())){
            ((ImageView) view.findViewById(R.id.iv_class_checked)).setImageResource(R.drawable.ic_check_18x18);
            selectedClassList.remove(selectedClass.getId());
        }else {
            ((ImageView) view.findViewById(R.id.iv_class_checked)).setImageResource(R.drawable.ic_checked_18x18);
            selectedClassList.put(selectedClass.getId(), selectedClass);
        }
    }
}
