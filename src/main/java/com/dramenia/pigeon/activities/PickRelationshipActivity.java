/*
 * Shows the relationships from Relationship.all(), loaded through a ModelLoader, and returns the
 * one the user taps. An optional "relationship" extra marks the current choice with a check, found
 * by comparing codes. A tap returns the tapped relationship with result code CLOSE and finishes.
 */
package com.dramenia.pigeon.activities;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.Relationship;
import com.dramenia.pigeon.utils.LogDog;
import com.dramenia.pigeon.utils.ModelAdapter;
import com.dramenia.pigeon.utils.ModelLoader;

import java.util.List;

public class PickRelationshipActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Relationship>>{

    public static final int OPEN = 10;
    /**
     * Result code used for every result this activity sets.
     */
    public static final int CLOSE = 11;


    private ModelLoader<List<Relationship>,Void> modelLoader;
    private ListView listView;
    /**
     * The current choice from the intent; when it is absent this stays null and no row is checked.
     */
    private Relationship relationship;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relationship);
        initViews();
        // initViews runs first because the loader's result sets listView's adapter.
        initLoader();
        initListeners();
        initActionBar();
    }

    protected void initActionBar() {
        customizeActionBar().setRightButtonVisibility(View.INVISIBLE).show();
    }

    private void initLoader() {
        if (getIntent().getSerializableExtra("relationship") != null){
            relationship = (Relationship) getIntent().getSerializableExtra("relationship");
        }

        modelLoader = new ModelLoader<List<Relationship>, Void>(PickRelationshipActivity.this) {
            @Override
            public List<Relationship> loadInBackground() {

                return Relationship.all();
            }
        };

        // initLoader reuses an existing loader with id 0, so onCreateLoader runs only when none
        // exists yet.
        getLoaderManager().initLoader(0, null, this);
    }

    protected void initListeners() {
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                Intent result_intent = new Intent();
                // Returns the tapped item, not the relationship received on start.
                result_intent.putExtra("relationship", (Relationship) adapterView.getAdapter().getItem(pos));
                setResult(CLOSE, result_intent);
                finish();
            }
        });
    }

    protected void initViews() {
        listView = (ListView) findViewById(R.id.relationship_lv);
    }

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        return modelLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<Relationship>> listLoader, List<Relationship> relationships) {

        // Each bind compares the row's code with the current choice using equals, so every row's
        // getCode() must be non-null.
        listView.setAdapter(new ModelAdapter<Relationship>(this,R.layout.item_relationship_listview,relationships) {
            @Override
            protected void bindModelToView(Relationship relationship, View view) {
                findTextViewById(view,R.id.tv_item_relationship_label).setText(relationship.getText());

                // Hidden first, so a recycled row keeps no check mark of another relationship.
                findImageViewById(view,R.id.img_item_relationship_icon_select).setVisibility(View.GONE);
                if(PickRelationshipActivity.this.relationship != null){
                    LogDog.i(relationship.getCode().equals(PickRelationshipActivity.this.relationship.getCode()));

                    if (relationship.getCode().equals(PickRelationshipActivity.this.relationship.getCode())){
                        findImageViewById(view,R.id.img_item_relationship_icon_select).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Returns the relationship received on start, which may be null, with CLOSE.
     */
    private void onActivityFinish(){
        Intent result_intent = new Intent();
        result_intent.putExtra("relationship", relationship);
        setResult(CLOSE, result_intent);
        finish();
    }

}
