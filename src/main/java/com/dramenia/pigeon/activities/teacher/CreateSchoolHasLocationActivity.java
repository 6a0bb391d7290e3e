/*
 * Lets a teacher name a kindergarten and pin its place on a Baidu map before going on to class
 * creation. The incoming ClassRequest supplies the starting name and a keyword search near the
 * stored coordinates, and the results fill the pick list and recenter the map. Dragging the map
 * reverse-geocodes its center into the address labels and the list. Picking a list row, a
 * search-screen result or a keyword hit moves the map with isClick set, so that move is not
 * geocoded again. Saving reverse-geocodes the chosen location and passes the resulting School on
 * in a TeacherRequest.
 */
package com.dramenia.pigeon.activities.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.activities.SearchLocationActivity;
import com.dramenia.pigeon.models.ClassRequest;
import com.dramenia.pigeon.models.School;
import com.dramenia.pigeon.models.TeacherRequest;
import com.dramenia.pigeon.services.MapService;
import com.dramenia.pigeon.utils.ModelAdapter;

import java.util.List;

public class CreateSchoolHasLocationActivity extends BaseActivity implements AdapterView.OnItemClickListener, BaiduMap.OnMapStatusChangeListener, MapService.OnGeoCoderResultListener, MapService.OnPoiResultListener {

    private EditText schoolNameEditText;
    private MapView mapView;
    private TextView tagAddressTextView;
    private ListView nearbyAddressListView;
    private TextView addressTextView;
    private ImageView searchImageView;

    /**
     * Both managers come from the shared MapService singleton with this activity as listener.
     * updateModelFromView swaps the geocoder listener on this same manager for the save's lookup,
     * and hands it back to this activity once that lookup has answered.
     */
    private MapService.ProxyToGeoHashManager proxyToGeoHashManager = MapService.getInstance().getProxyGeoHashManager().setOnGeoCoderResultListener(this);
    private MapService.ProxyToPoiManager proxyToPoiManager = MapService.getInstance().getProxyPoiManager().setOnPoiResultListener(this);

    /**
     * Rebuilt by bindModelToAdapterView for each new result list, so row positions and the hooked
     * row refer only to the latest list.
     */
    private ModelAdapter<MapService.Location> modelAdapter;

    private School school;

    /**
     * The request this screen was started with; initData reads its school for the starting name
     * and coordinates.
     */
    private ClassRequest request;

    private BaiduMap mBaiduMap;

    private MapService.ProxyToMapManager proxyToMapManager;

    /**
     * True while the map is being moved by code (a list pick, a search result or a keyword hit),
     * so the status-change finish that follows skips reverse geocoding and keeps the current list.
     * Any touch on the map clears it, so drags by the user are geocoded again.
     */
    private boolean isClick = false;

    /**
     * The place the screen currently points at: it is sent to the search screen and
     * reverse-geocoded on save. List picks and search results copy into it, while drag lookups
     * replace it.
     */
    private MapService.Location location = new MapService.Location();

    private MapService.ProxyToLocationManager proxyToLocationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_school);
        initView();
        initData();
        initListener();
        initActionBar();
    }

    /**
     * Requires the "request" extra with a school whose latitude and longitude strings parse as
     * doubles, otherwise parseDouble throws. The school name is both the edit text and the search
     * keyword (set as address), and the hits arrive in onPoiResult.
     */
    private void initData() {
        request = (ClassRequest) getIntent().getSerializableExtra("request");
        schoolNameEditText.setText(request.getSchool().getName());
        location = new MapService.Location();
        location.setCity(request.getSchool().getCity());
        location.setAddress(request.getSchool().getName());
        location.setLatitude(Double.parseDouble(request.getSchool().getLatitude()));
        location.setLongitude(Double.parseDouble(request.getSchool().getLongitude()));
        proxyToPoiManager.findLocationByKeyWordInCity(location);
    }

    /**
     * The left button leaves without saving; the right button runs save, which only goes on when
     * the name is not empty.
     */
    private void initActionBar() {
        customizeActionBar().setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }).setBackgroundTransparent().setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        }).setTitle("创建幼儿园").setRightButtonText("创建").show();
    }

    private void initView() {
        schoolNameEditText = (EditText) findViewById(R.id.et_school_name);
        mapView = (MapView) findViewById(R.id.mp_finder);
        tagAddressTextView = (TextView) findViewById(R.id.tv_tag_address);
        nearbyAddressListView = (ListView) findViewById(R.id.lv_address_school);
        addressTextView = (TextView) findViewById(R.id.tv_address);
        searchImageView = (ImageView) findViewById(R.id.img_finder);
        initMapView();
    }

    /**
     * The touch listener resets isClick on any touch, so the drag that follows is reverse-geocoded
     * in updateMapState. Location updates only draw the device's own position and never change the
     * chosen location.
     */
    private void initMapView() {
        mBaiduMap = mapView.getMap();
        mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent event) {
                isClick = false;
            }
        });
        proxyToMapManager = MapService.getInstance().getProxyMapInstance();
        proxyToMapManager.setDefaultMapControlAndUiSetting(mBaiduMap);
        proxyToMapManager.setDefaultMapControlInView(mapView);
        proxyToLocationManager = MapService.getInstance().getProxyLocationManager(this);
        proxyToLocationManager.setOnLocationReceiveListener(new MapService.OnLocationReceivedListener() {
            @Override
            public void onLocationReceived(MapService.Location location) {
                proxyToMapManager.drawMyLocationInMap(mBaiduMap, location);
            }
        }).startLocation();
    }

    private void initListener() {
        mBaiduMap.setOnMapStatusChangeListener(this);
        nearbyAddressListView.setOnItemClickListener(this);
        addressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearchLocationActivity();
            }
        });
        searchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearchLocationActivity();
            }
        });
    }

    /**
     * Passes the current location to the search screen; request code 5 is matched in
     * onActivityResult together with result code 5.
     */
    private void startSearchLocationActivity() {
        Intent intent = new Intent();
        intent.putExtra("location",location);
        intent.setClass(CreateSchoolHasLocationActivity.this, SearchLocationActivity.class);
        startActivityForResult(intent, 5);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only result code 5 with data counts as a pick; any other result leaves the screen as it
        // was.
        if (requestCode == 5 && resultCode == 5 && data != null) {
            // Copies the pick into the existing location object and sets isClick before the camera
            // move, so that move does not start a drag lookup that would overwrite the list.
            location.update((MapService.Location)data.getSerializableExtra("location"));
            isClick = true;
            proxyToMapManager.moveToTargetLocationInMap(mBaiduMap, location);
            // getProxyGeoHashManager makes a new manager, so this listener answers only this lookup;
            // the screen's own manager keeps this activity as its listener.
            MapService.getInstance().getProxyGeoHashManager().setOnGeoCoderResultListener(new MapService.OnGeoCoderResultListener() {
                @Override
                public void onGeoCoderResult(MapService.Location location) {

                }

                @Override
                public void onGeoReverseCoderResult(MapService.Location location) {

                }

                @Override
                public void onGeoReverseCoderResultFromNearBy(List<MapService.Location> locations) {
                    // Moves the picked place to the head of the nearby list: an equal entry is
                    // removed, then the pick is inserted at index 0 unless the first entry already
                    // compares as the same place. With nearby [A, P, B] and pick P the list
                    // becomes [P, A, B], so the default hook on row 0 marks the pick.
                    MapService.Location locationFromResult = (MapService.Location) data.getSerializableExtra("location");
                    if (locations.contains(locationFromResult)) {
                        locations.remove(locationFromResult);
                    }
                    if(locations.isEmpty() || ! locationFromResult.compare(locations.get(0))){
                        locations.add(0, locationFromResult);
                    }

                    bindModelToAdapterView(locations);

                }
            }).findLocationByLatLng(location);
            // The labels show the pick at once, before the nearby lookup answers.
            bindModelToView((MapService.Location) data.getSerializableExtra("location"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private List<MapService.Location> repairList(List<MapService.Location> locations) {
        return null;
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChange(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        updateMapState(mapStatus);
    }

    /**
     * Builds a fresh Location from the map center with only its coordinates set. The lookup is
     * skipped while isClick is set by a move made in code.
     */
    private void updateMapState(MapStatus mapStatus) {
        MapService.Location location = new MapService.Location();
        location.setLatitude(mapStatus.target.latitude);
        location.setLongitude(mapStatus.target.longitude);
        if (! isClick) proxyToGeoHashManager.findLocationByLatLng(location);

    }

    /**
     * Returns false and shows a toast when the name field is empty; a name of only spaces passes.
     */
    private boolean validate() {
        boolean isValidate= true;
        if (schoolNameEditText.getText().toString() == null || schoolNameEditText.getText().toString().equals("")) {
            isValidate = false;
            showMessageToast(getResources().getString(R.string.school_name_can_not_empty));
        }

        return isValidate;
    }

    private void save() {
        if (validate()) {
            updateModelFromView();
        }
    }

    /**
     * Saving is asynchronous: the School is built and the next screen started only when the
     * reverse geocode of the current location answers, using the name as typed at that moment.
     */
    private void updateModelFromView() {
        proxyToGeoHashManager.setOnGeoCoderResultListener(new MapService.OnGeoCoderResultListener() {
            @Override
            public void onGeoCoderResult(MapService.Location location) {

            }

            @Override
            public void onGeoReverseCoderResult(MapService.Location location) {
                school = new School();
                school.setLocation(location);
                school.setName(schoolNameEditText.getText().toString());
                startCreateClassActivity(school);
            }

            @Override
            public void onGeoReverseCoderResultFromNearBy(List<MapService.Location> locations) {
                // The save's lookup has answered; later drags reverse-geocode into this screen again.
                proxyToGeoHashManager.setOnGeoCoderResultListener(CreateSchoolHasLocationActivity.this);
            }
        }).findLocationByLatLng(location);
    }

    /**
     * Wraps the school in a new TeacherRequest under the same "request" key this screen reads its
     * own input from.
     */
    private void startCreateClassActivity(School school) {
        Intent intent = new Intent(CreateSchoolHasLocationActivity.this, CreateClassActivity.class);
        TeacherRequest request = new TeacherRequest();
        request.setSchool(school);
        intent.putExtra("request", request);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Location updates, the searches holding this screen as listener and the map view end
        // with the screen.
        proxyToLocationManager.onDestroy();
        proxyToGeoHashManager.onDestroy();
        proxyToPoiManager.onDestroy();
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onGeoCoderResult(MapService.Location location) {

    }

    /**
     * Drag lookups replace the location reference outright, unlike list picks and search results,
     * which copy into it.
     */
    @Override
    public void onGeoReverseCoderResult(MapService.Location location) {
        bindModelToView(location);
        this.location = location;
    }

    @Override
    public void onGeoReverseCoderResultFromNearBy(List<MapService.Location> locations) {
        bindModelToAdapterView(locations);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // isClick is set before the map moves, so the status-change finish that follows keeps this
        // list and selection.
        isClick = true;
        modelAdapter.setItemClick(position);
        modelAdapter.notifyDataSetChanged();
        MapService.Location location = modelAdapter.getItem(position);
        // update copies into the shared location, so the search screen and save see the pick.
        this.location.update(location);
        proxyToMapManager.moveToTargetLocationInMap(mapView.getMap(), location);
        bindModelToView(location);
    }

    private void bindModelToView(MapService.Location location) {
        addressTextView.setText(location.getAddress());
        tagAddressTextView.setText(location.getAddress());
    }

    @Override
    public void onPoiResult(List<MapService.Location> locations) {
        bindModelToAdapterView(locations);
        // Centers the map on the first hit, so at least one result is expected; isClick marks the
        // move as made in code so it is not reverse-geocoded.
        proxyToMapManager.moveToTargetLocationInMap(mBaiduMap, modelAdapter.getItem(0));
        isClick = true;
    }

    @Override
    public void onPoiDetailResult(MapService.Location location) {

    }

    @Override
    public void onPoiSearchError(MapService.Location location) {

    }

    /**
     * Each call makes a new adapter with row 0 hooked. A row shows the hook when its index, found
     * by indexOf over the bound list, equals the adapter's selected row.
     */
    private void bindModelToAdapterView(final List<MapService.Location> locations) {
        modelAdapter = new ModelAdapter<MapService.Location>(this, R.layout.layout_pick_address_list_item, locations) {
            @Override
            protected void bindModelToView(MapService.Location model, View view) {
                $(view).textView(R.id.tv_class_name).setText(model.getAddressName());
                $(view).textView(R.id.tv_address).setText(model.getAddress());
                $(view).textView(R.id.tv_address).setSingleLine(true);                                                  //设置单行显示
                // Caps the address width at 20 ems.
                $(view).textView(R.id.tv_address).setMaxEms(20);
                $(view).textView(R.id.tv_address).setEllipsize(TextUtils.TruncateAt.END);                               //设置省略号写入位置
                $(view).imageView(R.id.img_hook).setBackgroundResource(R.drawable.icon_hook2);
                if (locations.indexOf(model) == itemClick) {
                    $(view).imageView(R.id.img_hook).setVisibility(View.VISIBLE);
                } else {
                    $(view).imageView(R.id.img_hook).setVisibility(View.GONE);
                }
            }
        };
        modelAdapter.setItemClick(0);
        nearbyAddressListView.setAdapter(modelAdapter);

    }
}
