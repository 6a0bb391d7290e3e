/*
 * Lets the user find a class in the school carried by the ClassRequest extra and ask to join it.
 * onCreate reads the request, sets up the action bar, views and listeners, then starts a
 * ModelLoader that lists all of the school's classes, or searches them by name once text is typed.
 * Each loaded class becomes a row showing its name, its teachers and a joined label. joinStatus
 * checks each row against the classes already on the request and stores the result in
 * joinClassStatus. onItemClick then reads that map to refuse a repeat join or to forward the
 * request to the next screen.
 */
package com.dramenia.pigeon.activities;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.ClassRequest;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.ModelAdapter;
import com.dramenia.pigeon.utils.ModelLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PickClassBaseActivity extends BaseActivity implements TextWatcher, LoaderManager.LoaderCallbacks<List<Clazz>>, AdapterView.OnItemClickListener {

    protected EditText searchEditText;
    private ListView classesListView;
    private TextView tipsTextView;
    private LinearLayout noResultTipsLinearLayout;
    private TextView noResultTipsSchoolNameTextView;
    private ModelLoader<List<Clazz>, String> modelLoader;
    ClassRequest classRequest;
    /**
     * Stays true until the first non-empty search, so the initial school-wide load never shows the
     * no-result panel even when it returns nothing.
     */
    private boolean isFirstLoad = true;
    /**
     * Classes already on the incoming request, read only by joinStatus to mark rows as joined;
     * stays empty when the request carries none.
     */
    private List<Clazz> classes = new ArrayList<Clazz>();
    /**
     * Maps each bound class id to itself when that class is already joined, or to 0 when not;
     * written as rows are bound and read back on click.
     */
    private HashMap<Integer, Integer> joinClassStatus = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_class);
        // initData must run first because the action bar subtitle and the loader both read
        // classRequest; the loader starts last because its results touch the views set up before
        // it.
        initData();
        initActionBar();
        initViews();
        initListeners();
        initModelLoader();
    }

    private void initActionBar() {
        customizeActionBar()
                .setRightButtonVisibility(View.INVISIBLE)
                .setTitle("查找班级")
                .setSubTitle(classRequest.getSchool().getName())
                .show();

    }

    private void initData() {
        // The launching intent must put a ClassRequest under "request", since every later step
        // reads it.
        classRequest = (ClassRequest) getIntent().getSerializableExtra("request");
        if (classRequest.getClazzs() != null) {
            classes = classRequest.getClazzs();
        }
    }

    private void initModelLoader() {
        modelLoader = new ModelLoader<List<Clazz>, String>(this) {
            @Override
            public List<Clazz> loadInBackground() {
                List<Clazz> classes;
                ClassService classService = new ClassService();
                try {
                    // An empty or absent search term falls back to listing every class of the
                    // school, so clearing the search box restores the full list.
                    if (getParam() == null || getParam().isEmpty()) {
                        classes = classService.findClassBySchool(classRequest.getSchool());
                    } else {
                        classes = classService.searchByName(classRequest.getSchool(), getParam());
                    }
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            catchException(e);
                        }
                    });
                    classes = new ArrayList<Clazz>();
                }
                return classes;
            }
        };
        // onCreateLoader hands back the modelLoader built above, so that field must be assigned
        // before this call; restarting replaces any loader kept from an earlier instance.
        getLoaderManager().restartLoader(0, null, this);
    }


    protected void initViews() {
        searchEditText = (EditText) findViewById(R.id.et_search);
        classesListView = (ListView) findViewById(R.id.lv_classes);
        tipsTextView = (TextView) findViewById(R.id.tv_tips);
        noResultTipsLinearLayout = (LinearLayout) findViewById(R.id.ll_no_result);
        noResultTipsSchoolNameTextView = (TextView) findViewById(R.id.tv_no_result_classname);
    }


    protected void initListeners() {
        searchEditText.addTextChangedListener(this);
        classesListView.setOnItemClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        return modelLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<Clazz>> listLoader, final List<Clazz> classes) {
        // The classes parameter shadows the field: rows are built from this loaded list, while
        // joinStatus still reads the field of joined classes. An empty result keeps the previous
        // adapter and shows the no-result panel only after a typed search.
        if (classes.isEmpty()) {
            if (!isFirstLoad) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNoResultTips();
                    }
                });
            }
        } else {
            ListAdapter adapter = new ModelAdapter<Clazz>(this, R.layout.activity_pick_class_list_item, classes) {
                @Override
                protected void bindModelToView(Clazz clazz, View view) {
                    $(view).textView(R.id.tv_class_name).setText(clazz.getName());
                    $(view).textView(R.id.tv_teacher_name).setText(getAllTeacherName(clazz.getTeachers()));
                    joinStatus(view, clazz);

                }

                @Override
                public void setItemClick(int position) {
                    super.setItemClick(position);
                }
            };
            // A fresh adapter replaces the old one on every non-empty load, so each row is rebound
            // and joinStatus refreshes its entry in joinClassStatus.
            classesListView.setAdapter(adapter);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideNoResultTips();
                }
            });
        }
    }

    /*
    * @获取老师名字
    * */
    private String getAllTeacherName(List<Teacher> teacher) {
        StringBuilder teacherName = null;
        // A null or empty list gives null rather than an empty string. Otherwise every name is
        // followed by one space, with a null name counted as empty, so teachers A and B give "A B
        // ".
        if (null != teacher && !teacher.isEmpty()) {
            teacherName = new StringBuilder("");
            for (Teacher teacher1 : teacher) {
                teacherName.append((teacher1.getName() == null ? "" : teacher1.getName()));
                teacherName.append(" ");
            }
            return teacherName.toString();
        }

        return null;
    }


    /*
    * @判断当前ID是否加入班级
    * */
    private void joinStatus(View view, Clazz cla) {
        // 0 stands for not joined. For a class with id 7 that appears in classes, the loop sets 7
        // and the map stores 7→7, showing the label; otherwise it stores 7→0 and the label is
        // hidden.
        int joinedClassId = 0;
        if (classes != null) {
            for (Clazz clazz : classes) {
                if (clazz.getId().equals(cla.getId())) {
                    joinedClassId = clazz.getId();
                }
            }
        }
        joinClassStatus.put(cla.getId(), joinedClassId);
        if (joinClassStatus.containsKey(cla.getId())) {
            // Visibility depends only on whether the stored value equals the class id.
            if (joinClassStatus.get(cla.getId()).equals(cla.getId())) {
                view.findViewById(R.id.tv_join_status).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.tv_join_status).setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // A typed term ends the first-load grace period and hides the list behind the loading view
        // until onLoadFinished clears it. Clearing the box reloads the school-wide list.
        if (searchEditText.getText().length() > 0) {
            isFirstLoad = false;
            classesListView.setVisibility(View.GONE);
            showLoadingView();
            modelLoader.reload(searchEditText.getText().toString());
        } else {
            modelLoader.reload(searchEditText.getText().toString());
            classesListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        final Clazz clazz = (Clazz) parent.getAdapter().getItem(position);
        // The entry was written by joinStatus when this row was bound; a value equal to the id
        // means the class is already joined.
        if (joinClassStatus.get(clazz.getId()).equals(clazz.getId())) {
            showMessageToast("您已经加入了该班级，不能重复加入！");
        } else {
            startSubmitRequestWithProfileOrRequestSuccessActivity(clazz);
        }

    }

    /*
    * 判断跳转Profile 界面或 跳转RequestSuccessActivity
    * 界面
    * */
    private void startSubmitRequestWithProfileOrRequestSuccessActivity(Clazz class1) {
        Intent intent = new Intent();
        // The chosen class is written into the shared classRequest itself before it is sent.
        classRequest.setClazz(class1);
        intent.putExtra("request", classRequest);
        // A user status of 0 goes to the profile-submission screen through an implicit intent
        // matched by action, with the package name as its category. Any other status goes straight
        // to RequestSuccessActivity.
        if (UserService.getInstance().getUser().getStatus() == 0) {
            intent.setAction("com.dramenia.pigeon.SubmitRequestWithProfileActivity");
            intent.addCategory(getPackageName());
        } else {
            intent.putExtra("isFromCreateClassActivity", true);
            intent.putExtra("ProfileActivity", false);
            intent.setClass(this, RequestSuccessActivity.class);
        }
        startActivity(intent);
    }

    private void showNoResultTips() {
        classesListView.setVisibility(View.GONE);
        tipsTextView.setVisibility(View.GONE);
        // Echoes the current search text in the no-result panel.
        noResultTipsSchoolNameTextView.setText(searchEditText.getText());
        noResultTipsLinearLayout.setVisibility(View.VISIBLE);
        showKeyboard();
        hideLoadingView();
    }

    private void hideNoResultTips() {
        tipsTextView.setVisibility(View.VISIBLE);
        noResultTipsLinearLayout.setVisibility(View.GONE);
        classesListView.setVisibility(View.VISIBLE);
        showKeyboard();
        hideLoadingView();
    }

    protected void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
    }
}
