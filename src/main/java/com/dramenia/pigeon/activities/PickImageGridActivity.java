/*
 * Shows every image in the device's external media store as a square grid and lets the user pick
 * several to return to the caller. findPhoto queries image ids and file paths, newest id first.
 * getColumnData wraps that cursor in a ModelLoader that turns each row into a Photo and closes the
 * cursor. Each tap toggles a photo in two maps kept in step, hashMap by path and hashMapStatus by
 * id, and selectTotal counts the picks. The complete button is enabled only while something is
 * picked, and donePhotoActivity returns the picked Tasks as the "image" extra.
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

public class PickImageGridActivity extends BaseActivity implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Photo>> {

    private GridView gridView;
    private Button completeButton;
    private TextView numberText;
    private List<Photo> photos = new ArrayList<>();
    private ContentResolver contentResolver;
    private ModelLoader<List<Photo>, String> modelLoader;
    private RelativeLayout relativeLayout;
    /**
     * Selected images keyed by file path; its values become the returned list and its emptiness
     * drives the complete button.
     */
    private Map<String, Task> hashMap = new HashMap<String, Task>();
    /**
     * Selection state by photo id, read whenever a row is bound; an id missing from it counts as
     * unselected.
     */
    private Map<Integer, Boolean> hashMapStatus = new HashMap<Integer, Boolean>();
    private ArrayList<Task> image = new ArrayList<Task>();
    /**
     * Number of currently selected photos, shown in numberText.
     */
    private int selectTotal = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_image_grid);
        initViews();
        initListeners();
        findPhoto();
        initActionBar();
    }

    private void initViews() {
        gridView = (GridView) findViewById(R.id.gv_gridview);
        numberText = (TextView) findViewById(R.id.tv_number);
        completeButton = (Button) findViewById(R.id.btn_complete);
        relativeLayout = (RelativeLayout) findViewById(R.id.rl_view_buttom);
        // Alpha 222 out of 255 leaves the bottom bar slightly see-through.
        relativeLayout.getBackground().setAlpha(222);
        // Runs after the button is found, so the button starts disabled because nothing is picked
        // yet.
        buttonStatus();
    }

    private void initListeners() {
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                donePhotoActivity();
            }
        });
        gridView.setOnItemClickListener(this);
    }


    /**
     * 初始化ActionBar
     */
    protected void initActionBar() {
        customizeActionBar()
                .setRightButtonVisibility(View.INVISIBLE)
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backPhotoActivity();
                    }
                })
                .show();
    }


    private void findPhoto() {
        //查找所有图片
        contentResolver = getContentResolver();
        //指定你想要的列
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        //实现图片的查询，返回cursor为指向满足指定条件的行数据的集合
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media._ID + " DESC");
        // The query itself runs here; only the reading of the cursor is done inside the loader.
        getColumnData(cursor);
    }


    private void getColumnData(final Cursor cursor) {
        modelLoader = new ModelLoader<List<Photo>, String>(this) {
            @Override
            public List<Photo> loadInBackground() {
                // Rows are appended to the photos field rather than a new list, and the cursor is
                // closed after one pass, so it can be read only once.
                if (cursor.moveToFirst()) {
                    //获取指定列的索引
                    int photoIDIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    int photoPathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    do {
                        //根据索引值获取数据
                        int photoID = cursor.getInt(photoIDIndex);
                        String imagePath = cursor.getString(photoPathIndex);
                        Photo photo = new Photo();
                        photo.setId(photoID);
                        photo.setImagerUrl(imagePath);
                        photos.add(photo);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                return photos;
            }
        };
        // A loader kept over a rotation holds the earlier cursor and instance: this one replaces it.
        getLoaderManager().restartLoader(0, null, this);
    }


    @Override
    public Loader<List<Photo>> onCreateLoader(int i, Bundle bundle) {
        return modelLoader;
    }


    @Override
    public void onLoadFinished(Loader<List<Photo>> listLoader, List<Photo> photos) {
        ListAdapter adapter = new ModelAdapter<Photo>(this, R.layout.activity_pick_image_grid_itme, photos) {
            @Override
            protected void bindModelToView(final Photo photo, View view) {
                // The thumbnail and its overlay are both sized from initScreenSize, so four
                // squares fit across the screen width.
                $(view).imageView(R.id.iv_photo, "file://" + photo.getImagerUrl(), initScreenSize());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(initScreenSize(), initScreenSize());
                $(view).textView(R.id.tv_image_bg).setLayoutParams(layoutParams);
                // Rows are recycled, so the check mark and overlay are reset from hashMapStatus on
                // every bind instead of kept on the view.
                if (hashMapStatus.containsKey(photo.getId())) {
                    if (hashMapStatus.get(photo.getId())) {
                        view.findViewById(R.id.iv_isselected).setVisibility(View.VISIBLE);
                        $(view).textView(R.id.tv_image_bg).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.iv_isselected).setVisibility(View.GONE);
                        $(view).textView(R.id.tv_image_bg).setVisibility(View.GONE);
                    }
                } else {
                    view.findViewById(R.id.iv_isselected).setVisibility(View.GONE);
                    $(view).textView(R.id.tv_image_bg).setVisibility(View.GONE);
                }
                buttonStatus();
            }
        };
        gridView.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<List<Photo>> listLoader) {

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

        final Photo photo = (Photo) parent.getAdapter().getItem(position);

        Task task = new Task();
        task.setImageUrl(photo.getImagerUrl());
        // The path decides whether this tap selects or deselects; the id map is updated alongside
        // so that rebinding shows the same state.
        if (hashMap.containsKey(photo.getImagerUrl())) {
            selectTotal--;
            hashMap.remove(photo.getImagerUrl());
            hashMapStatus.put(photo.getId(), false);
            // The tapped view is updated directly because the adapter is not told to redraw.
            refreshStatus(photo.getId(), selectTotal, view);

        } else {

            selectTotal++;
            hashMap.put(photo.getImagerUrl(), task);
            hashMapStatus.put(photo.getId(), true);
            refreshStatus(photo.getId(), selectTotal, view);

        }
    }


    /**
     * 刷新状态
     */
    private void refreshStatus(Integer id, int selectTotal, View view) {
        numberText.setText(selectTotal + "");
        buttonStatus();
        if (hashMapStatus.get(id)) {
            view.findViewById(R.id.iv_isselected).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_image_bg).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.iv_isselected).setVisibility(View.GONE);
            view.findViewById(R.id.tv_image_bg).setVisibility(View.GONE);
        }

    }


    /**
     * 按钮状态
     */
    private void buttonStatus() {
        if (hashMap.isEmpty()) {
            completeButton.setEnabled(false);
        } else {
            completeButton.setEnabled(true);
        }
    }


    /**
     * 返回
     */
    private void backPhotoActivity() {
        finish();
    }

    /**
     * 完成
     */
    private void donePhotoActivity() {

        // Values come out in HashMap order, not in the order the photos were tapped.
        Collection<Task> c = hashMap.values();
        Iterator<Task> it = c.iterator();
        for (; it.hasNext(); ) {
            LogDog.i(it.hasNext());
            image.add(it.next());
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("image", image);
        intent.putExtras(bundle);
        // Uses result code 1, not RESULT_OK, so the caller has to check for 1 before reading the
        // "image" ArrayList of Tasks.
        setResult(1, intent);
        finish();
    }

    /**
     * 根据屏幕宽度创建正方形
     */
    public int initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //pix
        int screenWidth = dm.widthPixels;
        // A quarter of the width less 8 pixels; on a 1080-pixel-wide screen each square is 1080 /
        // 4 - 8 = 262 pixels.
        return screenWidth / 4 - 8;
    }
}
