/*
 * Shows a photo from the "imageUrl" extra as a square as wide as the screen and lets the user edit
 * its caption, filled in first from the "message" extra. onCreate reads both extras before the
 * views are built, because initViews and initData use them. Saving returns the edited text under
 * "message" with result code 2 and closes the screen.
 */
package com.dramenia.pigeon.activities.teacher;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.bitmap.TagBitmapDisplayer;
import com.dramenia.pigeon.models.Photo;
import com.dramenia.pigeon.views.ExpandedEditText;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class EditorialPhotoActivity extends BaseActivity {
    private ImageView photoImageView;
    private ExpandedEditText contentEditText;
    private String message;
    private String imageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editorial_photo);
        message=getIntent().getStringExtra("message");
        imageUrl=getIntent().getStringExtra("imageUrl");
        initActionBar();
        initViews();
        initListener();
        initData();
    }

    private void backPhotoActivity(Photo photo){
        if (photo!=null){
            finish();
        }
    }
    protected void initActionBar(){
        customizeActionBar().setTitle("编辑图片")
                .setRightButtonText("保存")
                .setRightButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        save();
                    }
                })
                .show();
    }

    private void initViews() {
        photoImageView=(ImageView) findViewById(R.id.iv_editorialphoto);
        contentEditText=(ExpandedEditText)findViewById(R.id.et_content);
        if (message!=null){
            contentEditText.setText(message);
            // Puts the cursor after the existing text, so editing continues at its end.
            contentEditText.setSelection(contentEditText.length());
        }

    }

    private void initListener(){
    }

    private void initData() {
        // The screen width in pixels is used for both sides, so a display 1080 pixels wide gives a
        // 1080 x 1080 view; these params assume a FrameLayout parent.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(initScreenSize(),initScreenSize());
        photoImageView.setLayoutParams(layoutParams);
        photoView(R.id.iv_editorialphoto,imageUrl);
    }

    public int initScreenSize(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        return dm.widthPixels;
    }


    /**
     * Loads the URL into the view with the given id, caching on disk and in memory, down-sampling
     * by powers of two and decoding to RGB_565, which takes two bytes per pixel instead of four
     * for ARGB_8888.
     */
    public ImageView photoView(int id,String url) {
        final ImageView imageView = (ImageView) findViewById(id);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new TagBitmapDisplayer(url, new FadeInBitmapDisplayer(100))).cacheOnDisk(true)
                .cacheInMemory(true).considerExifParams(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)

                .build();
        // The URL is stored as the view's tag, and the completion callback sets the bitmap only
        // while the tag still matches the loaded URI, so an earlier load does not overwrite a
        // later one into the same view.
        imageView.setTag(url);

        ImageLoader.getInstance().displayImage(imageView.getTag().toString(), imageView,
                options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        if (imageView.getTag().toString().equals(imageUri)) {
                            imageView.setImageBitmap(loadedImage);
                        }
                    };
                });
        return imageView;
    }

    /**
     * The caption is returned as typed, including an empty string; the photo itself is not changed
     * here.
     */
    private void save() {
        String content=contentEditText.getText().toString();
        Intent intent=new Intent();
        intent.putExtra("message",content);
        setResult(2, intent);
        finish();
    }
        private void hideKeyboard(){
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(photoImageView.getWindowToken(), 0);
        }

}
