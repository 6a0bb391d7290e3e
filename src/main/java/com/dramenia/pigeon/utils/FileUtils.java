/*
 * Saves images to, and reads files from, three app folders on external storage, and creates those
 * folders when the class loads. Each instance is set up for one job by its constructor: reading a
 * path, saving bytes or a compressed bitmap, or only building a path or File. Reads and saves run
 * in an AsyncTask and report back through a Handler, which turns message codes into toasts and
 * callbacks. Saved or created files flagged as cache are recorded in a shared static list, and
 * clearCache deletes those files in the background.
 */
package com.dramenia.pigeon.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dramenia.pigeon.chat.PigeonApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.util.EncodingUtils;

/**
 *
 *
 * FileUtils klass = new FileUtils(FileFolderType,"文件名");
 * string path = klass.toOnCreatePath();
 *
 * File file = klass.toOnCreateFile();
 *
 */
public class FileUtils {








    private Context mContext;





    /**
     * SD卡存储根目录地址
     */
    private static String SDPATH = Environment.getExternalStorageDirectory().toString();

    /**
     * 文件地址
     */
    private String enterPath;
    /**
     * Bytes written by toSaveImp; only the two saving constructors set this field.
     */
    private byte[] data;
    private FileCompletedWriteCallBack completedWriteCallBack;

    /**
     * 是否提示弹出
     */
    private boolean isNeedToast = false;
    /**
     * 是否是缓存文件
     */
    private boolean isCacheFile = false;
    /**
     * 缓存文件集合
     */
    private static List<String> cacheList = Collections.synchronizedList(new ArrayList<String>());


    private String filePath;


    /**
     * 读取成功后的回调接口
     */
    private FileCompleteReadCallBack completedReadCallBack;

    private String fileName;

    /**
     * 要读取文件的类型 图片/文本
     */
    private FileType fileType;

    /**
     * Runs once, from the static initializer, when the class loads. Each folder is created,
     * together with any missing parents, only if it does not exist yet.
     */
    private static void buildFilePath() {
        File buildCameraCacheSave = new File(SDPATH + "/beixin_camera");
        if (!buildCameraCacheSave.exists()) {
            buildCameraCacheSave.mkdirs();
            buildCameraCacheSave.canWrite();
        }
        File buildPhotoSave = new File(SDPATH + "/beixin_image");
        if (!buildPhotoSave.exists()) {
            buildPhotoSave.mkdirs();
            buildPhotoSave.canWrite();
        }
        File buildUploadCacheSave = new File(SDPATH + "/beixin_upload");
        if (!buildUploadCacheSave.exists()) {
            buildUploadCacheSave.mkdirs();
            buildUploadCacheSave.canWrite();
        }
    }


    static {
        buildFilePath();
    }

    /**
     * 构造方法 用于读取文件使用
     *
     * @param filePath 文件路径
     */
    public FileUtils(String filePath) {
        this.filePath = filePath;

    }

    /**
     * 构造方法 用于存储BITMAP使用
     *
     * @param mPictureFileFolderType 保存的路径
     * @param mBitmap                图片
     */
    public FileUtils(Context context, FileFolderType mPictureFileFolderType, Bitmap mBitmap) {
        /**图片质量压缩**/
        Bitmap bitmap = BitmapUtils.compress(mBitmap);

        // After BitmapUtils.compress, the result is encoded as PNG into memory; toSave later
        // writes these bytes unchanged.
        ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 30, mByteArrayOutputStream);
        this.mContext = context;
        this.data = mByteArrayOutputStream.toByteArray();
        this.enterPath = getPathByPictureFileType(mPictureFileFolderType);
    }

    /**
     * 构造方法 用于存储使用
     *
     * @param mPictureFileFolderType 保存的路径
     * @param data                   图片二进制
     */
    public FileUtils(Context context, FileFolderType mPictureFileFolderType, byte[] data) {
        this.data = data;
        this.enterPath = getPathByPictureFileType(mPictureFileFolderType);
        this.mContext = context;
    }

    /**
     * 构造方法 生成文件使用
     *
     * @param mPictureFileFolderType 保存的路径
     */
    public FileUtils(FileFolderType mPictureFileFolderType) {
        // Without a file name, toOnCreatePath and toOnCreateFile return the folder itself.
        this.enterPath = getPathByPictureFileType(mPictureFileFolderType);
    }

    /**
     * 构造方法 生成文件使用
     *
     * @param mPictureFileFolderType 保存的路径
     * @param fileName               文件名
     */
    public FileUtils(FileFolderType mPictureFileFolderType, String fileName) {
        this.enterPath = getPathByPictureFileType(mPictureFileFolderType);
        this.fileName = fileName;
    }



    /**
     * 获得路径信息
     *
     * @param type 获得路径类型
     * @return 路径
     */
    private String getPathByPictureFileType(FileFolderType type) {
        // Any type that matches no case, including null, leaves the empty string as the folder.
        String path = "";

        if (type == FileFolderType.cameraCacheSave)
            path = SDPATH + "/beixin_camera";
        if (type == FileFolderType.photoSave)
            path = SDPATH + "/beixin_image";
        if (type == FileFolderType.uploadCameraSave)
            path = SDPATH + "/beixin_upload";

        return path;
    }

    /**
     * 保存成功后回调接口
     *
     * @param callback 成功后回调接口
     */
    public FileUtils setOnFileSaveInSDCardSuccessCallBack(FileCompletedWriteCallBack callback) {
        this.completedWriteCallBack = callback;
        return this;
    }

    /**
     * 读取成功后回调接口
     *
     * @param callback 读取成功后回调接口
     */
    public FileUtils setOnFileReadToObjectSuccessCallBack(FileCompleteReadCallBack callback) {
        this.completedReadCallBack = callback;
        return this;
    }

    /**
     * 设置是否为缓存文件 默认为存储
     *
     * @param isCache 参数
     */
    public FileUtils setIsCache(boolean isCache) {
        // This flag is read when a path is built or when a save completes, so set it before
        // calling those methods.
        this.isCacheFile = isCache;
        return this;
    }

    /**
     * 是否提示Toast默认不提示
     *
     * @param isNeedToast 参数
     */
    public FileUtils isNeedToast(boolean isNeedToast) {
        // When true, toasts report each read or save result.
        this.isNeedToast = isNeedToast;
        return this;
    }


    /**
     * 指定读取的文件类型
     * <p/>
     * FileUtils mFileUtil=new FileUtils(filePath);
     * mFileUtil.setFileType().toRead();
     *
     * @param fileType
     * @return 当前对象
     */
    public FileUtils setFileType(FileType fileType) {
        // Set this before toRead; without it the read is reported as failed.
        this.fileType = fileType;
        return this;
    }


    // 1: 保存成功 2: 保存失败 3: 读取成功 4: 读取失败
    private Handler sendMessageHandler = new Handler() {
        // The handler is created with each instance and binds to the Looper of the thread that
        // builds the instance. Instances must therefore be built on a thread that has a Looper,
        // and all toasts and callbacks run on that thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    toSuccessSave(msg.obj);
                    break;
                case 2:
                    toFailedSave(msg.obj);
                    break;
                case 3:
                    toSuccessRead(msg.obj);
                    break;
                case 4:
                    toFailedRead(msg.obj);
                    break;
            }
        }
    };


    /**
     * 读取信息
     */
    private void toReadImp() {

        try {
            FileInputStream inputStream = new FileInputStream(filePath);

            // The whole file is read in one call into a buffer sized by available(), and that same
            // length is passed to decodeByteArray.
            int lens = inputStream.available();

            byte[] buffer = new byte[lens];
            inputStream.read(buffer);

            LogDog.i();

            Message message = Message.obtain();
            message.what = 3;

            // Code 3 carries a Bitmap or a UTF-8 String; when no fileType is set, the message
            // switches to failure code 4 with an explanatory text.
            if (fileType == FileUtils.FileType.Bitmap) {
                message.obj = BitmapFactory.decodeByteArray(buffer, 0, lens);
            }
            if (fileType == FileUtils.FileType.Text) {
                message.obj = EncodingUtils.getString(buffer, "UTF-8");
            }
            if (fileType == null) {
                message.what = 4;
                message.obj = "Are you input param for FileType?";
            }

            inputStream.close();
            // Sent through the handler so that the result is handled on its thread rather than on
            // the AsyncTask worker.
            sendMessageHandler.sendMessage(message);

        } catch (IOException e) {
            // An IO failure, such as a missing file, is reported as code 4 with the exception
            // text.
            Message message = Message.obtain();
            message.what = 4;
            message.obj = e.toString();
            sendMessageHandler.sendMessage(message);
            e.printStackTrace();
        }

    }


    /**
     * 读取失败
     *
     * @param obj 错误信息
     */
    private void toFailedRead(Object obj) {
        // Read toasts fall back to the application context when no context was given, because the
        // reading constructor sets none.
        if (isNeedToast)
            Toast.makeText(mContext != null ? mContext : PigeonApplication.getInstance(), "读取失败：" + obj, Toast.LENGTH_SHORT).show();
    }

    /**
     * 读取成功
     *
     * @param obj 传递给回调的信息
     */
    private void toSuccessRead(Object obj) {
        if (isNeedToast)
            Toast.makeText(mContext != null ? mContext : PigeonApplication.getInstance(), "读取成功", Toast.LENGTH_SHORT).show();

        if (completedReadCallBack != null)
            completedReadCallBack.onFileReadToObjectSuccessCallBack(obj);
    }

    /**
     * 保存失败
     *
     * @param obj 错误信息
     */
    private void toFailedSave(Object obj) {
        if (isNeedToast)
            Toast.makeText(mContext, "保存失败：" + obj, Toast.LENGTH_SHORT).show();
    }

    /**
     * 保存成功
     *
     * @param obj 传递给回调的信息
     */
    private void toSuccessSave(Object obj) {
        if (isNeedToast)
            Toast.makeText(mContext, "保存成功：" + obj, Toast.LENGTH_SHORT).show();

        // Only saves made with setIsCache(true) are recorded for clearCache; the path recorded is
        // the one toSaveImp sent, folder plus file name.
        if (isCacheFile)
            cacheList.add((String) obj);
        if (completedWriteCallBack != null)
            completedWriteCallBack.onFileSaveInSDCardSuccessCallBack((String) obj);

    }

    /**
     * 异步删除已登记的缓存文件
     */
    public static void clearCache() {

        // Does nothing when the list is empty. The worker holds the list's lock for the whole
        // loop, as iterating a synchronized list requires, so concurrent adds wait until every
        // entry has been deleted and removed.
        if (!cacheList.isEmpty()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    synchronized (cacheList) {
                        Iterator<String> iterator = cacheList.iterator();
                        while (iterator.hasNext()) {
                            deleteFileForCache(iterator.next());
                            iterator.remove();
                        }
                    }

                    return null;
                }
            }.execute();
        }

    }

    /**
     * Paths that no longer exist are skipped, so duplicate entries in the list do no harm.
     */
    private static void deleteFileForCache(String filePath) {
        File deleteFile = new File(filePath);
        if (deleteFile.exists())
            deleteFile.delete();
    }

    /**
     * 当文件生成时调用
     *
     * @return 全路径
     */
    public final String toOnCreatePath() {

        // Each call with a file name adds another entry, so calling twice records the path twice;
        // a folder-only path is never recorded.
        if (isCacheFile)
            if (fileName != null)
                cacheList.add(enterPath + "/" + fileName);

        return fileName == null ? enterPath : enterPath + "/" + fileName;
    }

    /**
     * 当需要操作生成的文件时,调用该方法
     *
     * @return 生成的文件
     */
    public final File toOnCreateFile() {
        // Builds the File without creating anything on disk; the cache entry uses its absolute
        // path.
        File mFile = fileName == null ? new File(enterPath) : new File(enterPath, fileName);

        if (isCacheFile)
            if (fileName != null)
                cacheList.add(mFile.getAbsolutePath());

        return mFile;
    }

    /**
     * 开始读取，读取成功后回调回调接口
     */
    public final void toRead() {
        // Returns at once; the result arrives later through the read callback on the handler's
        // thread, and only on success.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                toReadImp();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.execute();

    }

    /**
     * 保存完毕调用回调接口
     */
    public final void toSave() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                toSaveImp();
                return null;
            }
        }.execute();

    }

    /**
     * 存储过程
     */
    private void toSaveImp() {
        // Each save gets a new name from the current time in milliseconds and always a .png
        // extension, for example <folder>/<millis>.png.
        String filename = System.currentTimeMillis() + ".png";

        try {
            File jpgFile = new File(enterPath, filename);
            FileOutputStream outputStream = new FileOutputStream(jpgFile);

            outputStream.write(data);
            outputStream.close();
            Message msg = new Message();
            msg.what = 1;
            // This full path is what the write callback and the cache list receive.
            msg.obj = enterPath + "/" + filename;
            sendMessageHandler.sendMessage(msg);
        } catch (IOException e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = 2;
            msg.obj = e.toString();
            sendMessageHandler.sendMessage(msg);
        }
    }

    /**
     * Called with the saved file's full path after a successful save; a failed save only shows a
     * toast.
     */
    public interface FileCompletedWriteCallBack {
        public void onFileSaveInSDCardSuccessCallBack(String path);
    }

    /**
     * 读取成功后回调接口
     */
    public interface FileCompleteReadCallBack {
        /**
         * Receives a Bitmap or a String, depending on the requested FileType.
         */
        public void onFileReadToObjectSuccessCallBack(Object obj);

    }

    /**
     * 需要保存的文件主目录属性
     */
    public enum FileFolderType {
        /**
         * 保存相机缓存图片地址信息
         */
        cameraCacheSave,
        /**
         * 保存全部图片地址信息
         */
        photoSave,

        /**
         * 上传数据缓存文件目录
         */
        uploadCameraSave
    }

    /**
     * 读取的文件类型
     * FileType.xxx
     */
    public enum FileType {
        /**
         * Decoded with BitmapFactory from the raw bytes.
         */
        Bitmap,


        /**
         * 文本
         */
        Text
    }


}
