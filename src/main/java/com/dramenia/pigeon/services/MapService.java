/*
 * Wraps the Baidu location, map and search SDKs behind one lazily created singleton that hands out
 * helper objects. registerAllBroadcast listens for a login action on the local broadcast manager,
 * and onInit initializes the SDK and registers a receiver that logs SDK permission and network
 * errors; unregisterAllBroadcast removes both receivers. The factory methods return a new
 * POI-search, geocoding, location or map-control helper on each call. The search helpers each own
 * one SDK searcher, turn raw SDK results into Location objects for a listener set on them, and are
 * released through onDestroy. The location helper feeds each GPS fix into a reverse geocode and
 * reports the resolved address. Location is a mutable, chainable value holder whose static ERROR
 * field is shared state written by its builders and by the POI callbacks.
 */
package com.dramenia.pigeon.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.VersionInfo;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.models.Model;
import com.dramenia.pigeon.utils.IAllBroadcast;
import com.dramenia.pigeon.utils.LogDog;

import java.util.ArrayList;
import java.util.List;

/**
 * description: 地图服务
 */
public class MapService extends SimpleReceiverListener implements IAllBroadcast {

    /**
     * Single shared instance, created on the first getInstance call and kept for the life of the
     * process.
     */
    private static MapService mapService;
    /**
     * Application context, so registering receivers and initializing the SDK do not hold on to an
     * activity.
     */
    private Context appContext;
    /**
     * The one map manager whose sdkReceiver is registered in initSDK and unregistered in
     * unregisterAllBroadcast; getProxyMapInstance returns other instances.
     */
    private ProxyToMapManager sdkManager = new ProxyToMapManager();

    /**
     * Private so that instances come only from getInstance; it reads the application instance,
     * which therefore must already exist.
     */
    private MapService(){
        appContext = PigeonApplication.getInstance();
    }

    /**
     * Synchronized so two threads calling at once cannot both see null and build two instances.
     */
    public static synchronized MapService getInstance(){
        if (mapService == null){
            mapService = new MapService();
        }
        return mapService;
    }

    /**
     * 初始化百度Sdk，仅限于登陆成功广播
     */
    private static final String INITIALIZE_BAIDUMAP_SDK =
        "com.dramenia.pigeon.app.login";

    /**
     * Listens only for the login action string; initializeReceiver is not declared in this class.
     */
    @Override
    public void registerAllBroadcast() {
        IntentFilter intentFilter = new IntentFilter(INITIALIZE_BAIDUMAP_SDK);
        LocalBroadcastManager.getInstance(appContext)
                .registerReceiver(initializeReceiver,intentFilter);
    }

    /**
     * Initializes the SDK through sdkManager, which also registers its error receiver; each call
     * registers that receiver again.
     */
    @Override
    public void onInit(Context context, Intent intent) {
        sdkManager.initSDK();
    }

    /**
     * Removes both the login receiver and the SDK error receiver that sdkManager registered.
     */
    @Override
    public void unregisterAllBroadcast() {
        LocalBroadcastManager.getInstance(appContext)
                .unregisterReceiver(initializeReceiver);

        LocalBroadcastManager.getInstance(appContext)
                .unregisterReceiver(sdkManager.sdkReceiver);
    }

    /**
     * 地图实例
     * @return MapManager
     */
    public ProxyToMapManager getProxyMapInstance(){
        // Returns a fresh manager, not sdkManager, so the map helpers used by callers are separate
        // from the receiver that the service registered.
        return new ProxyToMapManager();
    }


    /**
     * 获取定位管理对象的新实例，每次调用返回的都是新实例，创建赋值后，
     * 需要手动更新变量以及销毁
     */
    public ProxyToLocationManager getProxyLocationManager(Context context){
        // The caller owns the returned manager: it must call startLocation to get fixes and
        // onDestroy to stop them.
        return new ProxyToLocationManager(context);
    }

    /**
     * 地址转换
     */
    public ProxyToGeoHashManager getProxyGeoHashManager(){
        // Each call makes a new GeoCoder, which the caller must release with onDestroy.
        return new ProxyToGeoHashManager();
    }

    /**
     * 地址搜索
     */
    public ProxyToPoiManager getProxyPoiManager(){
        // Each call makes a new PoiSearch, which the caller must release with onDestroy.
        return new ProxyToPoiManager();
    }

    /**
     * 地址回调必须实现
     */
    public interface OnGeoCoderResultListener{
        /**
         * Receives a forward geocode built from a city and address; it is called only on a
         * successful result.
         */
        void onGeoCoderResult(Location location);

        void onGeoReverseCoderResult(Location location);

        /**
         * Receives one Location per POI near the reverse-geocoded point, after
         * onGeoReverseCoderResult has been called for the same result.
         */
        void onGeoReverseCoderResultFromNearBy(List<Location> poiInfo);
    }

    /**
     * Poi搜索回调时必须实现
     */
    public interface OnPoiResultListener{
        void onPoiResult(List<Location> poiSearchs);

        void onPoiDetailResult(Location poiDetail);

        /**
         * Receives the Location that was searched for, not a result, so the caller can tell which
         * query failed.
         */
        void onPoiSearchError(Location res);
    }

    /**
     * 监听位置更新完成
     */
    public interface OnLocationReceivedListener{
        void onLocationReceived(Location location);
    }

    /**
     * Location类型
     */
    public enum LocationType{
        NONE,//默认值
        DATA_NOT_SET,//通过地图搜索或地址转换得到的位置
        ERROR,//异常的位置(搜索失败)
    }

    /**
     * 坐标点实体
     */
    public final static class Location extends Model{
        /** 最近一次位置处理的类型，所有实例共享 */
        public static LocationType ERROR = LocationType.NONE;

        /**
         * Each field stays null or 0 until a setter, build or update fills it; no builder fills
         * every field.
         */
        private String city,province,district,address,addressName;
        private double latitude,longitude;

        public String getCity() {
            return city;
        }

        public Location setCity(String city) {
            this.city = city;
            return this;
        }

        public String getProvince() {
            return province;
        }

        public Location setProvince(String province) {
            this.province = province;
            return this;
        }

        public double getLatitude() {
            return latitude;
        }

        public Location setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public double getLongitude() {
            return longitude;
        }

        public Location setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public String getDistrict() {
            return district;
        }

        public Location setDistrict(String district) {
            this.district = district;
            return this;
        }

        public String getAddress() {
            return address;
        }

        public Location setAddress(String address) {
            this.address = address;
            return this;
        }

        public Location setAddressName(String addressName) {
            this.addressName = addressName;
            return this;
        }

        public String getAddressName() {
            return addressName;
        }

        /**
         * Copies a GPS fix field by field and returns this, so new Location().build(fix) yields a
         * filled instance; null input returns null and leaves the instance unchanged.
         */
        public Location build(BDLocation res){
            if (res == null) return null;
            else{
                this.province = res.getProvince();
                this.city = res.getCity();
                this.district = res.getDistrict();
                this.address = res.getAddrStr();
                this.latitude = res.getLatitude();
                this.longitude = res.getLongitude();
            }
            return this;
        }

        /**
         * Fills only city, address and coordinates from the reverse geocode; province, district
         * and addressName keep their old values.
         */
        public Location build(ReverseGeoCodeResult res){
            if (res == null) return null;
            else{
                city = res.getAddressDetail().city;
                address = res.getAddress();
                latitude = res.getLocation().latitude;
                longitude = res.getLocation().longitude;
            }
            return this;
        }

        /**
         * Forward geocodes have no city detail, so only the coordinates and address are set, and
         * the shared ERROR flag is marked DATA_NOT_SET.
         */
        public Location build(GeoCodeResult res){
            if (res == null) return null;
            else{
                latitude = res.getLocation().latitude;
                longitude = res.getLocation().longitude;
                address = res.getAddress();
                ERROR = LocationType.DATA_NOT_SET;
            }
            return this;
        }

        /**
         * Combines one nearby POI with its parent reverse geocode: name, city, address and
         * coordinates come from the POI, and province and district come from the parent, which
         * holds them for the whole area.
         */
        public Location build(ReverseGeoCodeResult res,PoiInfo poiInfo){
            if (res == null || poiInfo == null) return null;
            else{
                addressName = poiInfo.name;
                province = res.getAddressDetail().province;
                city = poiInfo.city;
                district = res.getAddressDetail().district;
                address = poiInfo.address;
                latitude = poiInfo.location.latitude;
                longitude = poiInfo.location.longitude;
            }
            return this;
        }

        /**
         * Marks the shared ERROR flag DATA_NOT_SET before copying name, city, address and
         * coordinates from a POI search hit.
         */
        public Location build(PoiInfo poiInfo){
            if (poiInfo == null) return null;
            else{
                ERROR = LocationType.DATA_NOT_SET;
                addressName = poiInfo.name;
                city = poiInfo.city;
                address = poiInfo.address;
                latitude = poiInfo.location.latitude;
                longitude = poiInfo.location.longitude;
            }
            return this;
        }

        /**
         * Detail results carry no city, so only name, address and coordinates are copied.
         */
        public Location build(PoiDetailResult res){
            if (res == null) return null;
            else{
                ERROR = LocationType.DATA_NOT_SET;
                addressName = res.getName();
                address = res.getAddress();
                latitude = res.getLocation().latitude;
                longitude = res.getLocation().longitude;
            }
            return this;
        }



        /**
         * 更新
         * @param data 来源数据
         */
        public Location update(Location data){
            // Copies only the fields that are set in data, leaving the rest of this instance as it
            // is. A zero coordinate counts as unset: with data.latitude 0 and this.latitude 31.2,
            // the result keeps 31.2.
            if (data == null) return null;
            else{
                if(data.province != null)
                    this.province = data.province;
                if(data.city != null)
                    this.city = data.city;
                if(data.district != null )
                    this.district = data.district;
                if(data.address != null  )
                    this.address = data.address;
                if(data.addressName != null)
                    this.addressName = data.addressName;
                if(data.latitude != 0)
                    this.latitude = data.latitude;
                if(data.longitude != 0)
                    this.longitude = data.longitude;
            }
            return this;
        }

        /**
         * Two locations match when the other one is present, their address strings are equal and
         * both coordinates are exactly equal as doubles.
         */
        public boolean compare(@Nullable Location location){
            return location != null
                    && location.address.equals(address)
                    && location.latitude == latitude
                    && location.longitude == longitude;
        }

    }

    /**
     * 销毁接口，统一管理
     */
    protected interface TypeMethod{
        /**
         * Implemented by the three SDK helpers; after calling it the helper's searcher is released
         * and the helper should not be used again.
         */
        void onDestroy();
    }

    /**
     * 坐标点搜索，使用百度开放API
     */
    public class ProxyToPoiManager implements
            OnGetPoiSearchResultListener,TypeMethod{
        /**
         * Created in init and bound to this object as its listener, so every search result comes
         * back through onGetPoiResult or onGetPoiDetailResult.
         */
        private PoiSearch mPoiFinder;
        /**
         * May be null; the callbacks check it and drop results when it is.
         */
        private OnPoiResultListener onPoiResultListener;
        /**
         * The last Location passed to a search, kept so a failure callback can hand back the
         * original query.
         */
        private Location location;

        /* 默认搜索半径 */
        private int radius = 2000;

        /**
         * Protected, so outside callers get instances through getProxyPoiManager.
         */
        protected ProxyToPoiManager(){
            init();
        }

        private void init(){
            mPoiFinder = PoiSearch.newInstance();
            mPoiFinder.setOnGetPoiSearchResultListener(this);
        }

        public ProxyToPoiManager setOnPoiResultListener(OnPoiResultListener onPoiResultListener) {
            this.onPoiResultListener = onPoiResultListener;
            return this;
        }

        /* 以下是开放Api封装的方法 */
        public void findLocationByKeyWordInCity(Location location){
            // Keyword search within a city: the query's city limits the search and its address
            // text is the keyword.
            this.location = location;
            mPoiFinder.searchInCity((new PoiCitySearchOption())
                    .city(location.getCity())
                    .keyword(location.getAddress()));
        }

        /**
         * Searches around the query's coordinates, using its address as the keyword, with nearest
         * hits first; the radius given here is used for this one call and the radius field is
         * unchanged.
         */
        public void findLocationByKeyWordFromNearBy(Location location,int radius){
            this.location = location;
            mPoiFinder.searchNearby(new PoiNearbySearchOption()
                    .location(new LatLng(location.getLatitude(),location.getLongitude()))
                    .keyword(location.getAddress())
                    .radius(radius)
                    .sortType(PoiSortType.distance_from_near_to_far));
        }

        /**
         * Same nearby search, with the default radius field of 2000.
         */
        public void findLocationByKeyWordFromNearBy(Location location){
            this.location = location;
            mPoiFinder.searchNearby(new PoiNearbySearchOption()
                .location(new LatLng(location.getLatitude(),location.getLongitude()))
                .keyword(location.getAddress())
                .radius(radius)
                .sortType(PoiSortType.distance_from_near_to_far));
        }

        @Override
        public void onGetPoiResult(PoiResult poiResult) {
            // A null result or any code other than NO_ERROR counts as failure here. The error
            // callback receives the Location that was searched for, not a result.
            if (poiResult == null || poiResult.error != SearchResult.ERRORNO.NO_ERROR){
                // Written before the listener check, so a failure is recorded even when no
                // listener is set.
                Location.ERROR = LocationType.ERROR;
                if (onPoiResultListener != null)
                    onPoiResultListener.onPoiSearchError(location);
            }else{
                // With no listener the hits are neither converted nor kept.
                if (onPoiResultListener != null){
                    List<Location> locations = new ArrayList<>();
                    // Every hit becomes a new Location through build(PoiInfo), and each call also
                    // sets the shared ERROR flag to DATA_NOT_SET.
                    for(PoiInfo info : poiResult.getAllPoi()){
                        locations.add(new Location().build(info));
                    }
                    onPoiResultListener.onPoiResult(locations);
                }
            }
        }

        @Override
        public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
            // Unlike onGetPoiResult, the shared ERROR flag is set only when a listener is present.
            if (poiDetailResult.error != SearchResult.ERRORNO.NO_ERROR){
                if (onPoiResultListener != null){
                    Location.ERROR = LocationType.ERROR;
                    onPoiResultListener.onPoiSearchError(location);
                }
            }else{
                if (onPoiResultListener != null)
                    onPoiResultListener.onPoiDetailResult(new Location().build(poiDetailResult));
            }
        }

        @Override
        public void onDestroy() {
            // Releases the SDK searcher; any search still running will not report back.
            mPoiFinder.destroy();
        }
    }

    /***
     * 地址与经纬度的相互转换，使用百度开放API
     */
    public class ProxyToGeoHashManager implements
            OnGetGeoCoderResultListener,TypeMethod{
        /**
         * Created in init with this object as its listener, so results come back through
         * onGetGeoCodeResult and onGetReverseGeoCodeResult.
         */
        private GeoCoder mGeoCoderFinder;
        /**
         * May be null; results are then logged but not forwarded.
         */
        private OnGeoCoderResultListener onGeoCoderResultListener;

        protected ProxyToGeoHashManager(){
            init();
        }

        private void init(){
            // The searcher is bound to this instance, so two managers never receive each other's
            // results.
            mGeoCoderFinder = GeoCoder.newInstance();
            mGeoCoderFinder.setOnGetGeoCodeResultListener(this);
        }

        /* 以下是开放Api封装的方法 */
        protected void findLocationByLatLng(BDLocation bdLocation){
            // Protected overload used by the location manager to reverse-geocode a raw GPS fix
            // without building a Location first.
            LatLng latLng = new LatLng(bdLocation.getLatitude(),bdLocation.getLongitude());
            mGeoCoderFinder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
        }

        public void findLocationByLatLng(Location location){
            LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());
            mGeoCoderFinder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
        }

        /**
         * Forward geocode: turns a city and address text into coordinates, which arrive in
         * onGetGeoCodeResult.
         */
        public void findLatLngAndAddressByLocation(Location location){
            mGeoCoderFinder.geocode(new GeoCodeOption()
                    .city(location.getCity())
                    .address(location.getAddress()));
        }

        public ProxyToGeoHashManager setOnGeoCoderResultListener(OnGeoCoderResultListener onGeoCoderResultListener) {
            this.onGeoCoderResultListener = onGeoCoderResultListener;
            return this;
        }

        @Override
        public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
            // Logs any non-null result, even a failed one; only a successful result goes on to the
            // listener.
            if (geoCodeResult != null)
                LogDog.i(geoCodeResult.getAddress());
            if (onGeoCoderResultListener != null && geoCodeResult != null
                    && geoCodeResult.error == SearchResult.ERRORNO.NO_ERROR){
                onGeoCoderResultListener.onGeoCoderResult(new Location().build(geoCodeResult));
            }
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
            // As with geocoding, a failed reverse geocode (no address detail, location or POIs) is
            // dropped.
            if (reverseGeoCodeResult != null && reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR){
                LogDog.i(reverseGeoCodeResult.getAddress());
                if (onGeoCoderResultListener != null){
                    // The main address goes first, so listeners receive it before the nearby list
                    // built from the same result.
                    onGeoCoderResultListener.onGeoReverseCoderResult(new Location().build(reverseGeoCodeResult));

                    // One Location per nearby POI, each getting province and district from the
                    // parent result.
                    List<Location> lists = new ArrayList<>();
                    for (PoiInfo info:reverseGeoCodeResult.getPoiList()){
                        lists.add(new Location().build(reverseGeoCodeResult,info));
                    }
                    onGeoCoderResultListener.onGeoReverseCoderResultFromNearBy(lists);
                }
            }
        }

        @Override
        public void onDestroy() {
            mGeoCoderFinder.destroy();
        }
    }

    /***
     * 位置更新
     */
    public class ProxyToLocationManager implements BDLocationListener,TypeMethod{
        //定位相关
        private LocationClient mLocClient;
        /**
         * Gets the resolved address for each fix; it may be null, in which case fixes are still
         * geocoded but not reported.
         */
        private OnLocationReceivedListener locationReceiveListener;
        private Context context;
        /**
         * Created lazily at the first fix and released in onDestroy, so a restart builds a new
         * one.
         */
        private ProxyToGeoHashManager geoHashManager;

        protected ProxyToLocationManager(Context context){
            this.context = context;
            init();
        }

        public ProxyToLocationManager setOnLocationReceiveListener(
                OnLocationReceivedListener locationReceiveListener) {
            this.locationReceiveListener = locationReceiveListener;
            return this;
        }

        private void init(){
            // The client is made and this object is registered as its listener before options are
            // set; no fixes arrive until startLocation is called.
            mLocClient = new LocationClient(context);
            mLocClient.registerLocationListener(this);

            // GPS is on and coordinates are in bd09ll, the system the Baidu map and geocoder use,
            // so the coordinates go into the reverse geocode without conversion.
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true); // 打开gps
            option.setCoorType("bd09ll"); // 设置坐标类型
            option.setScanSpan(1000);
            mLocClient.setLocOption(option);
        }

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // Each fix starts a reverse geocode on this manager's one GeoCoder, made at the first
            // fix and destroyed in onDestroy. With the one-second scan span, this runs about once
            // per second while the client is started. Only the reverse-address callback forwards a
            // result to the listener.
            if(bdLocation != null){
                // Built through the outer service so its GeoCoder is tied to this manager; only
                // the reverse-address callback is wired to the listener, and the other two
                // callbacks do nothing.
                if (geoHashManager == null) geoHashManager = MapService.this.getProxyGeoHashManager()
                        .setOnGeoCoderResultListener(new OnGeoCoderResultListener() {

                            @Override
                            public void onGeoCoderResult(Location location) {}

                            @Override
                            public void onGeoReverseCoderResult(Location location) {
                                if (location != null && locationReceiveListener != null){
                                    locationReceiveListener.onLocationReceived(location);
                                }
                            }

                            @Override
                            public void onGeoReverseCoderResultFromNearBy(List<Location> poiInfo) {}

                        });
                // Sends each fix to the shared GeoCoder; the listener hears about it only once the
                // reverse geocode succeeds.
                geoHashManager.findLocationByLatLng(bdLocation);
            }
        }

        /**
         * Starts periodic fixes on the scan span set in init; it must follow construction, and
         * onDestroy stops it.
         */
        public void startLocation(){
            mLocClient.start();
        }

        @Override
        public void onDestroy() {
            // Stops location updates and destroys the GeoCoder. The registered listener stays on the
            // client, so restarting resumes the callbacks, with a new GeoCoder at the next fix.
            mLocClient.stop();
            if (geoHashManager != null) {
                geoHashManager.onDestroy();
                geoHashManager = null;
            }
        }
    }

    /**
     * 地图控制相关
     */
    public class ProxyToMapManager{
        /**
         * Logs the SDK API version on every broadcast it gets, then logs an error line that names
         * which of the two error actions fired.
         */
        private BroadcastReceiver sdkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogDog.i("Baidu MapVersion:" + VersionInfo.getApiVersion());

                // Compares against the same literal action strings added to the filter in initSDK;
                // an action outside the filter never reaches this receiver.
                if (intent.getAction().equals
                        ("permission check error")) {
                    LogDog.e("permission check error");
                }
                if (intent.getAction().equals
                        ("network error")) {
                    LogDog.e("network error");
                }
            }
        };

        /**
         * Initializes the SDK with the application context before any map view or search object is
         * built; onInit calls it.
         */
        protected void initSDK(){
            SDKInitializer.initialize(appContext);

            /* 使用局部广播监听SDK错误 */
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("permission check error");
            iFilter.addAction("network error");
            // Registered with the local broadcast manager, so only broadcasts sent through it on
            // those two actions are seen here.
            LocalBroadcastManager.getInstance(appContext)
                    .registerReceiver(sdkReceiver,iFilter);
        }

        public void setDefaultMapControlAndUiSetting(BaiduMap mapControl){
            setDefaultUiSetting(mapControl);

            setDefaultMapControl(mapControl);
        }

        /**
         * Starts from the map's current status, so the center is kept while tilt and rotation
         * reset to 0 and zoom goes to 16.5; a null map is ignored.
         */
        public void setDefaultMapControl(BaiduMap mapControl) {
            if (mapControl != null){
                MapStatus ms = new MapStatus.Builder(mapControl.getMapStatus())
                        .overlook(0)//俯视角
                        .rotate(0)//旋转角
                        .zoom(16.5f)//缩放级别
                        .build();
                MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
                mapControl.animateMapStatus(u);
            }
        }

        /**
         * Leaves only panning enabled, turns off the compass, and ignores a null map.
         */
        public void setDefaultUiSetting(BaiduMap mapControl){
            if (mapControl != null){
                UiSettings uiSettings = mapControl.getUiSettings();
                uiSettings.setZoomGesturesEnabled(false);//禁止缩放手势
                uiSettings.setScrollGesturesEnabled(true);//允许滑动手势
                uiSettings.setRotateGesturesEnabled(false);//禁止旋转手势
                uiSettings.setOverlookingGesturesEnabled(false);//禁止俯视手势
                uiSettings.setCompassEnabled(false);//禁止指南针
            }
        }

        /**
         * Hides the scale and zoom widgets drawn over the view; with zoom gestures off as well,
         * the zoom level set by setDefaultMapControl stays fixed.
         */
        public void setDefaultMapControlInView(MapView mapView){
            if (mapView != null){
                //隐藏比例尺控件、缩放控件
                mapView.showScaleControl(false);
                mapView.showZoomControls(false);
            }
        }

        /**
         * Pans to the target without drawing a marker and keeps the current zoom.
         */
        public void moveToTargetLocationInMap(BaiduMap map,Location location){
            updateMapStatus(map,location);
        }

        /**
         * Draws the location layer at the given point and then pans the map there;
         * drawMyLocationInMap does the same without moving the map.
         */
        public void moveToMyLocationInMap(BaiduMap map,Location myLocation){
            // The heading is fixed at 100 and does not come from a sensor.
            MyLocationData locData = new MyLocationData.Builder()
                    .direction(100)
                    .latitude(myLocation.getLatitude())
                    .longitude(myLocation.getLongitude())
                    .build();


            // NORMAL mode with direction display off and no custom marker (null), so the layer
            // shows the given point and does not follow it.
            MyLocationConfiguration.LocationMode mCurrentMode
                    = MyLocationConfiguration.LocationMode.NORMAL;
            MyLocationConfiguration config = new MyLocationConfiguration(
                    mCurrentMode,false,null);
            // The configuration is applied before the layer is enabled and filled with data.
            map.setMyLocationConfigeration(config);

            // 开启定位图层
            map.setMyLocationEnabled(true);
            map.setMyLocationData(locData);

            updateMapStatus(map,myLocation);
        }

        /**
         * Same layer setup as moveToMyLocationInMap, but the map view stays where it is.
         */
        public void drawMyLocationInMap(BaiduMap map,Location myLocation){
            MyLocationData locData = new MyLocationData.Builder()
                    .direction(100)
                    .latitude(myLocation.getLatitude())
                    .longitude(myLocation.getLongitude())
                    .build();


            MyLocationConfiguration.LocationMode mCurrentMode
                    = MyLocationConfiguration.LocationMode.NORMAL;
            MyLocationConfiguration config = new MyLocationConfiguration(
                    mCurrentMode,false,null);
            map.setMyLocationConfigeration(config);

            // 开启定位图层
            map.setMyLocationEnabled(true);
            map.setMyLocationData(locData);

        }

        /**
         * Moves only the center, since newLatLng carries no zoom or tilt, and animates to it.
         */
        private void updateMapStatus(BaiduMap map,Location location){
            LatLng ll = new LatLng(location.getLatitude(),
                    location.getLongitude());
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
            map.animateMapStatus(u);
        }
    }




}
