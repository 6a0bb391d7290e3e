/*
 * Lets the user pick an address by searching for points of interest near a location the caller
 * passes in, and returns the choice as an activity result. The two MapService proxies are obtained
 * when the instance is built and register this activity as their listener, so search results
 * arrive in onPoiResult or onPoiSearchError. onCreate reads the location and starts a nearby
 * search, then searches again as the user types. Tapping a row or the cancel button ends the
 * activity with result code 5.
 */
package com.dramenia.pigeon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.services.MapService;
import com.dramenia.pigeon.utils.ModelAdapter;

import java.util.List;

public class SearchLocationActivity extends BaseActivity implements TextWatcher,MapService.OnPoiResultListener,MapService.OnGeoCoderResultListener,AdapterView.OnItemClickListener {
    private ListView searchListView;
    private EditText searchEditText;

    /**
     * These initializers run at construction, before onCreate, so the listeners are in place
     * before any search is issued.
     */
    private MapService.ProxyToGeoHashManager proxyToGeoHashManager = MapService.getInstance().getProxyGeoHashManager().setOnGeoCoderResultListener(this);
    private MapService.ProxyToPoiManager proxyToPoiManager = MapService.getInstance().getProxyPoiManager().setOnPoiResultListener(this);
    private MapService.Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_address);

        initViews();
        initActionBar();
        // initData must run before initLocation, because the first search uses the location read
        // from the intent.
        initData();
        initLocation();
        initListeners();

    }

    private void initLocation() {
        proxyToPoiManager.findLocationByKeyWordFromNearBy(location);
        showLoadingView();
    }

    private void initListeners() {
        searchListView.setOnItemClickListener(this);
        searchEditText.addTextChangedListener(this);
    }

    private void initData() {
        location = (MapService.Location) getIntent().getSerializableExtra("location");
    }

    private void initActionBar() {
        customizeActionBar()
                .setRightButtonClickListener(v -> backToCreateSchoolActivity())
                .setTitle("搜索地址")
                .setRightButtonText("取消")
                .show();
    }

    private void backToCreateSchoolActivity() {
        // Cancel returns the launching intent with the same code 5 used for a selection, so the
        // caller receives an intent either way.
        setResult(5,getIntent());
        finish();
    }

    private void initViews() {
        searchListView = (ListView) findViewById(R.id.lv_search);
        searchEditText = (EditText) findViewById(R.id.et_search);
    }

    @Override
    public void onGeoCoderResult(MapService.Location location) {

    }

    @Override
    public void onGeoReverseCoderResult(MapService.Location location) {

    }

    @Override
    public void onGeoReverseCoderResultFromNearBy(List<MapService.Location> locations) {
        searchListView.setVisibility(View.VISIBLE);
        searchListView.setAdapter(new ModelAdapter<MapService.Location>(this,R.layout.activity_pick_school_list_item,locations) {
            @Override
            protected void bindModelToView(MapService.Location model, View view) {
                $(view).textView(R.id.tv_class_name).setText(model.getAddressName());
                $(view).textView(R.id.tv_address).setText(model.getAddress());
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The rows come from the ModelAdapter set in onPoiResult or
        // onGeoReverseCoderResultFromNearBy, so each item is a MapService.Location.
        MapService.Location location = (MapService.Location) parent.getAdapter().getItem(position);
        Intent intent = new Intent();
        // The choice goes back under the same "location" key that initData reads, which requires
        // the location to be Serializable.
        intent.putExtra("location",location);
        setResult(5,intent);
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Searching starts at two characters. Typing "a" hides the list, while "ab" writes "ab"
        // into the location's address and searches near it. The same object is reused, so its
        // address always holds the last query.
        if (s.toString().length() >= 2) {
            showLoadingView();
            location.setAddress(s.toString());
            proxyToPoiManager.findLocationByKeyWordFromNearBy(location);
        } else {
            searchListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onPoiResult(List<MapService.Location> locations) {
        hideLoadingView();
        searchListView.setVisibility(View.VISIBLE);
        searchListView.setAdapter(new ModelAdapter<MapService.Location>(this,R.layout.activity_pick_school_list_item,locations) {
            @Override
            protected void bindModelToView(MapService.Location model, View view) {
                $(view).textView(R.id.tv_class_name).setText(model.getAddressName());
                $(view).textView(R.id.tv_address).setText(model.getAddress());
            }
        });
    }

    @Override
    public void onPoiDetailResult(MapService.Location location) {

    }

    @Override
    public void onPoiSearchError(MapService.Location location) {
        hideLoadingView();
        searchListView.setVisibility(View.GONE);
        // The toast names the address and city carried by the location that failed.
        showMessageToast("没有查询到关于:" + location.getAddress() + " 在" + location.getCity() + "中");
    }
}
