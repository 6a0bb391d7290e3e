/*
 * Lets the user pick images from the device's external media store in a grid and returns the picks
 * as Task objects that each hold an image path. onCreate queries MediaStore on the calling thread,
 * then a ModelLoader walks that cursor, grouping photos by BUCKET_ID into albums and filling the
 * shared photos list. onLoadFinished builds tmpList, the combined album first and then the
 * buckets, and shows all photos. The album button passes tmpList to PickPhotoAlbumActivity, and
 * its result swaps the grid to that album's photos. Taps toggle a selection kept in two maps, one
 * keyed by path and one by photo id, and the complete button returns the path-keyed tasks with
 * PHOTOSUCCESS.
 */
package com.dramenia.pigeon.activities;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.Album;
import com.dramenia.pigeon.models.Photo;
import com.dramenia.pigeon.models.Task;
import com.dramenia.pigeon.utils.LogDog;
import com.dramenia.pigeon.utils.ModelAdapter;
import com.dramenia.pigeon.utils.ModelLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PickPhotoActivity extends BaseActivity implements AdapterView.OnItemClickListener,LoaderManager.LoaderCallbacks<List<Photo>>{

    private GridView gridView;
    private ModelLoader<List<Photo>, String> modelLoader;
    private ContentResolver contentResolver;
    /**
     * PHOTOSTART serves as both the loader id and the request code for the album picker.
     * PHOTOSUCCESS (1) matches the result code set by PickPhotoAlbumActivity.
     */
    public static final int PHOTOSTART = 0;
    public static final int PHOTOSUCCESS = 1;
    /**
     * Every photo in cursor order, newest _ID first; the loader returns this same list and the
     * combined album reuses it as its photo list.
     */
    private List<Photo> photos = new ArrayList<Photo>();
    /**
     * Selected photos keyed by image path, each value a Task holding that path; whether it is
     * empty enables the complete button, and its values are what gets returned.
     */
    private Map<String, Task> hashMap = new HashMap<String, Task>();
    /**
     * Selection marks keyed by photo id: a photo tapped and then deselected stays here as false,
     * so a present key alone does not mean selected.
     */
    private Map<Integer,Boolean> hashMapStatus = new HashMap<Integer, Boolean>();
    /**
     * Row count of the cursor, used as the count of the combined album; it stays 0 when the store
     * has no images.
     */
    private int totalNum;
    /**
     * Albums keyed by BUCKET_ID, filled only by the loader.
     */
    private HashMap<String,Album> albumHashMap = new HashMap<String,Album>();
    private TextView numberText;
    private Button completeButton;
    private Button pickAlbumButton;
    private RelativeLayout relativeLayout;
    private ArrayList<Task> image = new ArrayList<Task>();
    /**
     * Combined album at index 0 followed by the buckets; it stays empty until onLoadFinished, and
     * isSelected flips its flags.
     */
    private ArrayList<Album> tmpList = new ArrayList<Album>();
    /**
     * Shown in numberText; it rises and falls together with hashMap, so it always equals hashMap's
     * size.
     */
    private int  selectTotal = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_photo);
        contentResolver = getContentResolver();
        // initViews must run before initListeners, because the listeners attach to the views it
        // looks up.
        initViews();
        initListeners();
        findPhoto();
        initActionBar();
    }

    private void initViews() {
        gridView = (GridView)findViewById(R.id.gv_gridview);
        numberText = (TextView)findViewById(R.id.tv_number);
        completeButton = (Button)findViewById(R.id.btn_complete);
        pickAlbumButton  = (Button)findViewById(R.id.btn_pick_album);
        relativeLayout = (RelativeLayout)findViewById(R.id.rl_view_buttom);

        // hashMap is still empty here, so this starts the complete button disabled.
        buttonStatus();
    }

    private void initListeners() {
        completeButton.setOnClickListener(v -> donePhotoActivity());
        pickAlbumButton.setOnClickListener(v -> startPickPhotoAlbumActivity());
        gridView.setOnItemClickListener(this);
    }

    protected void initActionBar() {

        customizeActionBar()
                .setLeftButtonVisibility(View.INVISIBLE)
                .setTitle("相机胶卷")
                .setRightButtonText("取消")
                .setRightButtonClickListener(v -> backPhotoActivity())
                .show();
    }

    /**
     * Projection for the media query; the loader turns only _ID, DATA, BUCKET_ID and
     * BUCKET_DISPLAY_NAME into model fields.
     */
    private String[] columns = { MediaStore.Images.Media._ID,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.PICASA_ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };
    private void findPhoto() {

        // Sorting by _ID descending puts the most recently added images first, both in the grid
        // and in each album.
        Cursor cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null,
                null, MediaStore.Images.Media._ID + " DESC");
        getColumnData(cursor);
    }

    /**
     * The anonymous loader captures this cursor, reads it and closes it in loadInBackground, so
     * nothing else may close or move it.
     */
    private void getColumnData(final Cursor cursor){

        modelLoader = new ModelLoader<List<Photo>, String>(PickPhotoActivity.this) {
            @Override
            public List<Photo> loadInBackground() {
                // On an empty store moveToFirst is false: photos stays empty, totalNum stays 0 and
                // the cursor is still closed below.
                if (cursor.moveToFirst()) {
                    int photoIDIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                    int photoPathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    int photoNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                    int photoTitleIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
                    int photoSizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
                    int bucketDisplayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                    int bucketIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID);
                    int picasaIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.PICASA_ID);

                    totalNum = cursor.getCount();
                    LogDog.i(totalNum);
                    do {

                        int _id = cursor.getInt(photoIDIndex);
                        String name = cursor.getString(photoNameIndex);
                        String path = cursor.getString(photoPathIndex);
                        String title = cursor.getString(photoTitleIndex);
                        String size = cursor.getString(photoSizeIndex);
                        String bucketName = cursor.getString(bucketDisplayNameIndex);
                        String bucketId = cursor.getString(bucketIdIndex);
                        String picasaId = cursor.getString(picasaIdIndex);

                        // Rows that share a BUCKET_ID share one Album, named by the first such
                        // row; rows in buckets A, B, A give two albums, A with count 2 and B with
                        // count 1.
                        Album album = albumHashMap.get(bucketId);
                        if ( album == null){
                            album = new Album();
                            albumHashMap.put(bucketId,album);
                            album.photoList = new ArrayList<Photo>();
                            album.bucketName = bucketName;
                            // Bucket albums start as true and the combined album as false, since
                            // isSelected uses false to mark the album the grid currently shows.
                            album.setIsSelected(true);
                        }
                        album.count++;

                        Photo photo = new Photo();
                        photo.setId(_id);
                        photo.setImagerUrl(path);

                        album.photoList.add(photo);
                        photos.add(photo);

                    } while (cursor.moveToNext());
                }
                cursor.close();

                // Returns the field itself, so the grid, the combined album and this loader result
                // all share one list.
                return photos;
            }
        };

        // A loader kept over a rotation holds the earlier cursor and instance: this one replaces it.
        getLoaderManager().restartLoader(PHOTOSTART,null,this);
    }

    /**
     * Rebuilds tmpList from albumHashMap in HashMap order, which is unspecified, then inserts in
     * front a combined album with count totalNum and all photos, titled like the action bar.
     */
    public List<Album> getImagesBucketList() {
        tmpList = new ArrayList<Album>();
        Iterator<Map.Entry<String, Album>> itr = albumHashMap.entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry<String,Album> entry = itr.next();
            tmpList.add(entry.getValue());
        }

        Album album = new Album();
        album.setBucketName("相机胶卷");
        album.setCount(totalNum);
        album.setIsSelected(false);
        album.setPhotoList(photos);
        tmpList.add(0,album);

        return tmpList;
    }

    @Override
    public Loader<List<Photo>> onCreateLoader(int id, Bundle bundle) {
        // restartLoader calls this on each restart, so modelLoader must be assigned before that
        // call, as getColumnData does.
        return modelLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<Photo>> listLoader, List<Photo> photos) {
        // tmpList is built here, on the UI thread, once the albums are complete. Until then the
        // album picker button passes an empty list.
        getImagesBucketList();
        setGridAdapter(photos);
    }

    @Override
    public void onLoaderReset(Loader<List<Photo>> listLoader) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns RESULT_CANCELED, which differs from PHOTOSUCCESS, so the grid
        // and title stay unchanged.
        if (requestCode == PHOTOSTART && resultCode == PHOTOSUCCESS && data != null){
            Album album = (Album) data.getSerializableExtra("album");
            isSelected(album);
            // Marks come from hashMapStatus by id, so photos already picked in another album still
            // show as selected here.
            setGridAdapter(album.getPhotoList());
        }
    }

    /**
     * Matches albums by bucket name, not id: the chosen album and any other with the same name
     * become false, and every other album becomes true.
     */
    private void isSelected(Album album) {
        for (int i=0; i < tmpList.size(); i++) {
            if (album.getBucketName().equals(tmpList.get(i).getBucketName())) {
                tmpList.get(i).setIsSelected(false);
            }else{
                tmpList.get(i).setIsSelected(true);
            }
        }
        customizeActionBar().setTitle(album.getBucketName()).show();
    }

    /**
     * A new adapter is built on each call; since each bind reads hashMapStatus, marks survive
     * switching albums.
     */
    private void setGridAdapter(final List<Photo> photos) {
        final ListAdapter adapter = new ModelAdapter<Photo>(this, R.layout.activity_pick_image_grid_itme, photos) {

            @Override
            protected void bindModelToView(Photo photo, View view) {
                // initScreenSize is computed again for each bind; a 1080-pixel-wide display gives
                // 1080/4 - 8 = 262 pixels per cell.
                $(view).imageView(R.id.iv_photo,"file://"+photo.getImagerUrl(),initScreenSize());

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(initScreenSize(), initScreenSize());
                $(view).textView(R.id.tv_image_bg).setLayoutParams(layoutParams);

                // A missing id means the photo was never tapped, and false means it was
                // deselected; both hide the mark.
                if (hashMapStatus.containsKey(photo.getId())){

                    if (hashMapStatus.get(photo.getId())){
                        view.findViewById(R.id.iv_isselected).setVisibility(View.VISIBLE);
                        $(view).textView(R.id.tv_image_bg).setVisibility(View.VISIBLE);
                    }else{
                        view.findViewById(R.id.iv_isselected).setVisibility(View.GONE);
                        $(view).textView(R.id.tv_image_bg).setVisibility(View.GONE);
                    }
                }else{
                    view.findViewById(R.id.iv_isselected).setVisibility(View.GONE);
                    $(view).textView(R.id.tv_image_bg).setVisibility(View.GONE);
                }
                // Called on each bind so the complete button follows hashMap while the grid
                // scrolls.
                buttonStatus();
            }
        };

        gridView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Read from the current adapter, so the position refers to the list now shown, whether all
        // photos or one album.
        Photo photo = (Photo)parent.getAdapter().getItem(position);
        Task task = new Task();
        task.setImageUrl(photo.getImagerUrl());

        // Toggles by path: a path already in hashMap is removed, otherwise a Task for it is added;
        // both branches update the count and the tapped cell.
        if (hashMap.containsKey(photo.getImagerUrl())){
            selectTotal --;
            hashMap.remove(photo.getImagerUrl());
            hashMapStatus.put(photo.getId(), false);

            refreshStatus(photo.getId(),selectTotal,view);
        }else{
            selectTotal ++;
            hashMap.put(photo.getImagerUrl(), task);
            hashMapStatus.put(photo.getId(), true);

            refreshStatus(photo.getId(),selectTotal,view);
        }
    }

    /**
     * Updates only the tapped cell's views rather than rebuilding the grid; the selectTotal
     * parameter hides the field of the same name.
     */
    private void refreshStatus(Integer id, int selectTotal,View view) {
        numberText.setText(""+selectTotal);
        buttonStatus();

        // Safe to unbox here, because onItemClick always puts this id before calling.
        if (hashMapStatus.get(id)){
            view.findViewById(R.id.iv_isselected).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_image_bg).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.iv_isselected).setVisibility(View.GONE);
            view.findViewById(R.id.tv_image_bg).setVisibility(View.GONE);
        }
    }

    /**
     * The complete button is enabled exactly when at least one photo is selected.
     */
    private void buttonStatus() {
        if (hashMap.isEmpty()){
            completeButton.setEnabled(false);
        }else{
            completeButton.setEnabled(true);
        }
    }

    private void backPhotoActivity() {
        finish();
    }

    private void startPickPhotoAlbumActivity() {
        Intent intent = new Intent(this,com.dramenia.pigeon.activities.teacher.PickPhotoAlbumActivity.class);
        intent.putExtra("album",tmpList);
        startActivityForResult(intent, PHOTOSTART);
    }

    /**
     * Copies the selected tasks into image in HashMap order, which is unspecified, and returns
     * them under "image" with PHOTOSUCCESS.
     */
    private void donePhotoActivity() {
        Collection<Task> c = hashMap.values();
        Iterator<Task> it = c.iterator();
        while (it.hasNext()) {
            LogDog.i(it.hasNext());
            image.add(it.next());
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("image", image);
        intent.putExtras(bundle);

        setResult(PHOTOSUCCESS, intent);
        finish();
    }

    /**
     * Cell edge in pixels: a quarter of the screen width minus 8, so a 720-pixel display gives
     * 172.
     */
    public int initScreenSize(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        return screenWidth/4 -8;
    }
}
