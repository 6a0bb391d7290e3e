/*
 * Opens the device camera app with an output file chosen up front, then hands that file's absolute
 * path back to the caller and closes. The file is picked in onCreate, before the capture starts,
 * so onActivityResult can name it without reading anything from the camera's reply.
 */
package com.dramenia.pigeon.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.dramenia.pigeon.utils.FileUtils;

import java.io.File;

/**
 * Takes one picture with the device camera app into the camera folder and returns its path as the
 * String extra "data" with result code 1 (what ProfileActivity.startCameraActivity expects).
 */
public class CameraActivity extends BaseActivity {
    private static final int CAPTURE_RESULT = 0;
    private static final int RESULT_PICTURE = 1;
    private File pictureFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name is the current time in milliseconds plus ".jpg", created in the camera
        // cache folder.
        pictureFile = new FileUtils(FileUtils.FileFolderType.cameraCacheSave,
                System.currentTimeMillis() + ".jpg").toOnCreateFile();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
        startActivityForResult(intent, CAPTURE_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture sets a result; on cancel the caller gets the default result
        // code and no path.
        if (requestCode == CAPTURE_RESULT && resultCode == RESULT_OK) {
            Intent result = new Intent();
            result.putExtra("data", pictureFile.getAbsolutePath());
            setResult(RESULT_PICTURE, result);
        }
        // Runs in both cases, so this screen never stays open once the camera returns.
        finish();
    }
}
