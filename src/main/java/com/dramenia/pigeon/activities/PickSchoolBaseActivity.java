/*
 * Lets the user search schools by name and pick one to carry on to class selection. Each non-empty
 * edit of the search field hides the list, shows the loading view and reloads a ModelLoader with
 * the field's text. The loader queries SchoolService off the main thread, and onLoadFinished
 * either fills the list or shows a no-result panel. Tapping a school copies it into the
 * ClassRequest passed in the launching intent and forwards that request to the class-picking
 * screen. The back key and the action bar's left button both end the screen, logging out first
 * when the intent marks a login-flow start.
 */
package com.dramenia.pigeon.activities;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.ClassRequest;
import com.dramenia.pigeon.models.School;
import com.dramenia.pigeon.services.SchoolService;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.LogDog;
import com.dramenia.pigeon.utils.ModelAdapter;
import com.dramenia.pigeon.utils.ModelLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own TextWatcher, item-click listener and loader callback, so it must be registered
 * with each in onCreate.
 */
public class PickSchoolBaseActivity extends BaseActivity implements
		TextWatcher, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<School>> {

	protected EditText searchEditText;
	protected ListView schoolsListView;
	protected Button createSchoolButton;
	protected TextView recommendTextView;
	private TextView tipsTextView;
	private LinearLayout noResultTipsLinearLayout;
	private TextView noResultTipsSchoolNameTextView;
	private ModelLoader<List<School>, String> modelLoader;

	/**
	 * Stays true until the user first types something, so the empty result of the initial load
	 * shows no "no result" panel.
	 */
	private boolean isFirstLoad = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views are looked up before listeners are attached, since initListeners uses the fields
		// that initViews fills.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_school);
		initActionBar();
		initViews();
		initListeners();
        initModelLoader();
	}

    private void initModelLoader() {
        // The loader is built before restartLoader because onCreateLoader returns this instance
        // rather than creating a new one.
        modelLoader = new ModelLoader<List<School>, String>(this) {
            @Override
            public List<School> loadInBackground() {
            	List<School> schools;
            	// A null or empty search term skips the network call and yields an empty list,
            	// which is also what the first restartLoader produces.
            	if(getParam()!=null && !getParam().isEmpty()){
                    SchoolService schoolService = new SchoolService();
                    try{
                        schools = schoolService.searchByName(getParam());
                    }catch (Exception e){
                        // The error is handed to the UI thread, and an empty list is returned
                        // instead, so onLoadFinished then takes the empty-result path.
                        runOnUiThread(() -> catchException(e));
                        schools = new ArrayList<>();
                    }
                }else
                	schools = new ArrayList<>();
                return schools;
            }
        };
        getLoaderManager().restartLoader(0, null, this);
    }

    private void initActionBar(){
        // The left button goes through the same exit path as the back key.
        customizeActionBar().setRightButtonVisibility(View.INVISIBLE)
                .setLeftButtonClickListener(v -> logOutAndFinishActivity()).show();
    }

    @Override
    public Loader<List<School>> onCreateLoader(int id, Bundle args) {
        return modelLoader;
    }

    protected void initViews(){
        searchEditText = (EditText) findViewById(R.id.et_search);
        schoolsListView = (ListView) findViewById(R.id.lv_schools);
        tipsTextView = (TextView) findViewById(R.id.tv_tips);
        noResultTipsLinearLayout = (LinearLayout) findViewById(R.id.ll_no_result);
        noResultTipsSchoolNameTextView = (TextView) findViewById(R.id.tv_no_result_schoolname);
        createSchoolButton = (Button) findViewById(R.id.btn_create_school);
        recommendTextView = (TextView) findViewById(R.id.tv_recommend);
    }

    protected void initListeners(){
        schoolsListView.setOnItemClickListener(this);
        searchEditText.addTextChangedListener(this);
    }

    @Override
    public void onLoadFinished(Loader<List<School>> loader, List<School> data) {
        // An empty list after the user has typed means no school matched, or the search failed.
        if(data.isEmpty()){
            if(!isFirstLoad)
            	runOnUiThread(() -> showNoResultTips());
        }else{
            // A new adapter is built for each non-empty result, replacing the previous list
            // contents rather than adding to them.
            ListAdapter adapter = new ModelAdapter<School>(this, R.layout.activity_pick_school_list_item, data){
                @Override
                protected void bindModelToView(School model, View view) {
                    // Binds the school's name and address into the row's two text views.
                    $(view).textView(R.id.tv_class_name).setText(model.getName());
                    $(view).textView(R.id.tv_address).setText(model.getAddress());
                }
            };
            recommendTextView.setVisibility(View.GONE);
            schoolsListView.setAdapter(adapter);
            runOnUiThread(() -> hideNoResultTips());
        }
    }

    @Override
    public void onLoaderReset(Loader<List<School>> loader) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typing "ab" calls this twice, reloading with "a" and then "ab". Each reload reads the
        // whole field text rather than s.
        if(s.toString().length()>0){
            LogDog.i(s.toString().length());
            isFirstLoad = false;
            showLoadingView();
            schoolsListView.setVisibility(View.GONE);
            createSchoolButton.setVisibility(View.GONE);
            recommendTextView.setVisibility(View.GONE);
            modelLoader.reload(searchEditText.getText().toString());
        }else
            afterTextChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * A no-argument overload, distinct from the TextWatcher callback above, used to reset the
     * views when the search text becomes empty.
     */
    protected void afterTextChanged() {
    	createSchoolButton.setVisibility(View.GONE);
        schoolsListView.setVisibility(View.GONE);
        tipsTextView.setVisibility(View.VISIBLE);
        noResultTipsLinearLayout.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter here is the ModelAdapter set in onLoadFinished, so position maps straight to
        // a School in the loaded list.
        School school = (School) parent.getAdapter().getItem(position);
        startPickClassActivity(school);
    }
    
    private void startPickClassActivity(School school){
    	Intent intent = new Intent();
    	// Targets the next screen implicitly by action string, narrowed by a category equal to
    	// this app's package name.
    	intent.setAction("com.dramenia.pigeon.PickClassActivity");
    	intent.addCategory(getPackageName());
    	// Expects the launching intent to carry a ClassRequest under "request". The same request
    	// object gets the chosen school and is forwarded under the same key.
    	ClassRequest classRequest = (ClassRequest) getIntent().getSerializableExtra("request");
    	classRequest.setSchool(school);
    	intent.putExtra("request", classRequest);
    	startActivity(intent);
    }

    private void showNoResultTips(){
        schoolsListView.setVisibility(View.GONE);
        tipsTextView.setVisibility(View.GONE);
        // Echoes the current search text so the panel names what found nothing.
        noResultTipsSchoolNameTextView.setText(searchEditText.getText());
        noResultTipsLinearLayout.setVisibility(View.VISIBLE);
        hideLoadingView();
    }

    private void hideNoResultTips(){
        tipsTextView.setVisibility(View.GONE);
        noResultTipsLinearLayout.setVisibility(View.GONE);
        schoolsListView.setVisibility(View.VISIBLE);
        showCreateSchool();
        hideLoadingView();
    }
    
    private void showCreateSchool(){
    	// Whether creating a new school is offered depends on the launching intent. It defaults to
    	// hidden when the extra is absent.
    	if(getIntent().getBooleanExtra("createSchoolButton", false))
    		createSchoolButton.setVisibility(View.VISIBLE);
    	else
    		createSchoolButton.setVisibility(View.GONE);
    }
    
    private void logOutAndFinishActivity(){
    	// Logout happens only when the launching intent sets isFromLoginActivity. Otherwise the
    	// screen just closes.
    	if(getIntent().getBooleanExtra("isFromLoginActivity", false))
    		UserService.getInstance().logout();
    	finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		logOutAndFinishActivity();
		}
    	// After finishing, the key event is still passed to the default handling.
    	return super.onKeyDown(keyCode, event);
    }

}
