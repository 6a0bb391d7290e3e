/*
 * Shows a pull-to-refresh feed of class photos, with in-progress uploads listed above the loaded
 * photos, and lets the user pick, upload, caption, save and delete photos. A ModelLoader fetches
 * pages in the background (my photos, all photos, or one class, depending on classify), and
 * onLoadFinished merges each page into photos. Uploads are Tasks run on a TaskExecutor, and
 * getAllTask copies the executor's task list into tasks. PhotoAdapter renders tasks first and
 * photos after them, and the UploadPhotoTaskListener bound to each upload row moves a finished
 * upload into photos. The picker and the caption editor are started through the parent activity,
 * and their results arrive in onActivityResult, which uses photoTask to attach the caption.
 */
package com.dramenia.pigeon.activities;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.teacher.EditorialPhotoActivity;
import com.dramenia.pigeon.chat.ChatActivity;
import com.dramenia.pigeon.fragments.NetworkErrorFragment;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Photo;
import com.dramenia.pigeon.models.Task;
import com.dramenia.pigeon.models.TaskHandler;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.PhotoService;
import com.dramenia.pigeon.services.RequestService;
import com.dramenia.pigeon.services.TaskExecutor;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.DateTime;
import com.dramenia.pigeon.utils.FileUtils;
import com.dramenia.pigeon.utils.LogDog;
import com.dramenia.pigeon.utils.ModelLoader;
import com.dramenia.pigeon.views.MenuPopWindow;
import com.dramenia.pigeon.views.PhotoClassifyPopWindow;
import com.dramenia.pigeon.views.PhotoViewActivityPopWindow;
import com.dramenia.pigeon.views.ViewQueryEx;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Photo>>,NetworkErrorFragment.NetworkErrorListener {

    /**
     * Used by UploadPhotoTaskListener to tell whether a finished upload is the task whose caption
     * is being edited.
     */
    public Task getPhotoTask() {
        return photoTask;
    }

    /**
     * The task last handed to startEditorialPhotoActivity. It is read when the editor's result
     * returns and when that task's upload succeeds, so the caption lands on the right photo.
     */
    private Task photoTask;
    private RequestsBroadcastReceiver requestsReceiver;
    private static final int GALLERY_RESULT = 6;
    /**
     * Photos loaded so far, newest page appended at the end. Uploads that finish are inserted at
     * index 0.
     */
    private List<Photo> photos = new ArrayList<Photo>();
    /**
     * Reversed snapshot of the executor's tasks, shown before photos in the list. It only changes
     * when getAllTask runs again.
     */
    private List<Task> tasks = new ArrayList<Task>();
    private TaskExecutor taskExecutor;
    private PhotoAdapter photoAdapter;
    PhotoService photoService = new PhotoService();
    private MenuPopWindow menuPopWindow;
    private String photoUploadToken;
    private ArrayList<Task> images = new ArrayList<Task>();
    private ModelLoader<List<Photo>, String> modelLoader;
    private PullToRefreshListView photosListView;
    /**
     * Stays null until the first findClass result arrives. Until then, uploading and class
     * filtering both report that the user has joined no class.
     */
    private List<Clazz> classes = null;
    private User me = new User();
    private static final String MY_PHOTO = "我的照片";
    private static final String ALL_PHOTO = "全部照片";
    /**
     * Selects what the loader fetches: MY_PHOTO, ALL_PHOTO, or otherwise a class id as a string.
     */
    private String classify;
    private static final int ZOOM_RESULT = 16;
    /**
     * True when no delete is in flight. It is set false once a delete is confirmed and back to
     * true on every outcome, so a second delete is refused with a toast meanwhile.
     */
    private Boolean deletePhotoStatus = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = UserService.getInstance().getUser();
        classify = MY_PHOTO;
        setContentView(R.layout.activity_photo);
        // Uploads started in onActivityResult run on this executor, and getAllTask reads their
        // list back from it.
        taskExecutor = new TaskExecutor(5);
        // initActionBar is called with null here, so it does not touch modelLoader, which
        // initModelLoader only creates afterwards.
        showLoadingView();
        initActionBar(null);
        initViews();
        initReceiver();
        // The upload token is fetched in the background, and the picker result reads whatever
        // value it holds by then.
        photoToken();
        initModelLoader();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Classes and the request badge are refreshed on every resume, so joining a class
        // elsewhere takes effect on return.
        findClass();
        joinRequest();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with initReceiver; the receiver was registered in onCreate and is released here.
        if (requestsReceiver != null) {
            unregisterReceiver(requestsReceiver);
        }
    }

    protected void initReceiver() {
        requestsReceiver = new RequestsBroadcastReceiver();
        // The action string is this class's name, so any broadcast sent with that action refreshes
        // the request badge.
        IntentFilter intentFilter_Request = new IntentFilter(PhotoActivity.class.getName());
        registerReceiver(requestsReceiver, intentFilter_Request);
    }

    private class RequestsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            joinRequest();
        }
    }
    private void joinRequest(){
        // Shows the left-button new-request marker only when at least one request exists.
        int count = RequestService.getInstance().getAllRequestsCount();
        customizeActionBar().setLeftNewRequestMsg(count > 0).show();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    /**
     * 通过班级初始化头部
     */
    private void initActionBar(String title) {
        // A non-empty title means the filter has just changed: callers set classify first, so this
        // reload fetches the new selection. A null or empty title just shows MY_PHOTO without
        // reloading.
        if (title != null && !title.isEmpty()) {
            modelLoader.reload();
        } else {
            title = MY_PHOTO;
        }
        customizeActionBar()
                .setRightButtonText("")
                .setRightButtonRightIcon(R.drawable.ic_photo_camera_50x40)
                .setRightButtonClickListener(v->showPopMenu(v))
                .setTitle(title)
                .setTitleButtonIcon(R.drawable.icon_arr_down)
                .setTitleClickListener(v -> this.showPostClass(v))
                .setLeftButtonIcon(R.drawable.ic_sb_open_20x18)
                .setLeftButtonText("")
                .setLeftButtonClickListener(v->toggleLeftSideMenu())
                .show();
    }

    /**
     * Initial views.
     */
    private void initViews() {
        photosListView = (PullToRefreshListView) findViewById(R.id.lv_photos);
        // BOTH lets pull-down reload the first page and pull-up load the next one. onLoadFinished
        // narrows this to the start only when a page comes back empty.
        photosListView.setMode(PullToRefreshBase.Mode.BOTH);
        photosListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_release));
        photosListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.refresh_start_pull));
        photosListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.refresh_end_pull));
        photosListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.loding_text));
        photosListView.setEmptyView(View.inflate(this, R.layout.layout_photo_empty, null));
        photoAdapter = new PhotoAdapter();
        photosListView.setAdapter(photoAdapter);
        photosListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                modelLoader.reload();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                modelLoader.loadMore();
            }
        });

    }

    private void initModelLoader() {
        modelLoader = new ModelLoader<List<Photo>, String>(this) {
            @Override
            public List<Photo> loadInBackground() {
                // isReload tells a fresh first page apart from a next page. For a fresh page,
                // classify picks my photos, all photos, or the photos of the class whose id it
                // holds.
                if (isReload()) {
                    try {
                        return getClassify().equals(MY_PHOTO) ? photoService.loadMyPhotos() : (getClassify().equals(ALL_PHOTO)?photoService.loadAllPhotos():photoService.loadPhotosByClass(getClassify()));
                    } catch (Exception e) {
                        // On failure the error is shown on the UI thread, and control falls
                        // through to the empty list below. That empty list makes onLoadFinished
                        // stop pull-up loading.
                        runOnUiThread(() -> catchException(e));
                    }
                } else {
                    try {
                        return photoService.loadMore();
                    } catch (Exception e) {
                        runOnUiThread(() -> catchException(e));
                    }
                }
                return new ArrayList<>();

            }
        };
        // Loader id 0; onCreateLoader just returns the modelLoader built above, so this must
        // follow its creation.
        getLoaderManager().initLoader(0, null, this);
    }

    private void photoToken() {
        runInBackground(() -> {
            try {
                photoUploadToken = photoService.findToken();
            } catch (final Exception e) {
                runOnUiThread(() -> catchException(e));
            }
        });
    }

    private void findClass() {
        runInBackground(() -> {
            try {
                ClassService classServices = new ClassService();
                List<Clazz> classz = classServices.findClass();
                // The list is assigned on the UI thread, where isClass and showPostClass read it.
                runOnUiThread(() -> classes = classz);
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> catchException(e));
            }
        });
    }

    /**
     * Opens the picker only if the user belongs to at least one class. A null or empty list shows
     * a toast instead.
     */
    private void isClass(List<Clazz> classes) {
        if (classes != null && !classes.isEmpty()) {
            startPickImageGridActivity();
        } else {
            showMessageToast("您还没有加入班级不能上传图片!");
        }
    }

    @Override
    public Loader<List<Photo>> onCreateLoader(int i, Bundle bundle) {
        return modelLoader;
    }

    @Override
    public void onLoaderReset(Loader<List<Photo>> listLoader) {
    }

    @Override
    public void onLoadFinished(Loader<List<Photo>> listLoader, List<Photo> data) {
        // The refresh spinner is ended first, whichever way the load went.
        photosListView.onRefreshComplete();
        // A reload replaces the list and restores both pull directions. A load-more only appends.
        if (modelLoader.isReload()) {
            photos.clear();
            hideLoadingView();
            photosListView.setMode(PullToRefreshBase.Mode.BOTH);
        }
        // An empty page (including the empty list returned after an error) disables pull-up. For
        // example, a reload that returns nothing leaves only pull-down to try again.
        if (data == null || data.isEmpty()) {
            photosListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            showMessageToast(getResources().getString(R.string.photo_scroll_to_bottom));
        } else {
            photos.addAll(data);
            LogDog.i(photoService.getPhotos().size());
        }
        photoAdapter.notifyDataSetChanged();
        joinRequest();
        // Refreshes the task snapshot, so uploads started or finished in the meantime appear on
        // the same notify pass as later ones.
        getAllTask();
    }

    @Override
    public void reloadListener() {
        // Called from the network-error fragment's retry: removes the fragment and fetches the
        // first page again.
        removeNetworkErrorFragment(R.id.rl_network_error_container);
        modelLoader.reload();
    }

    @Override
    public void catchException(Exception ex) {
        super.catchException(ex);
        showNetworkErrorFragment(ex, R.id.rl_network_error_container);
    }

    public void onAvatarClick(User user) {
        // Tapping your own avatar or name does nothing; any other author opens a chat with that
        // user.
        if (!me.getUsername().equals(user.getUsername())) {
            startChatActivity(user);
        }
    }

    private void onPhotoClick(View view, Photo photo) {
        if (photo != null && !photo.equals("")) {
            // Compares the URL stored on the image view with the photo's xxhdpi URL. On a match
            // the photo opens in the viewer popup; otherwise the feed is reloaded.
            String photoUrl = view.findViewById(R.id.iv_photo).getTag(R.id.tag_photo_unload).toString();
            LogDog.i(photoUrl);
            if (photoUrl.equals(photo.getUrl().getXxhdpi())) {
                new PhotoViewActivityPopWindow(this, view, photo) ;
            } else {
                modelLoader.reload();
            }
        }
    }

    private boolean onPhotoLongClick(View view, Photo photo) {
        boolean b = false;
        // Upload rows pass a null photo; the long press is still reported as consumed, but no menu
        // is shown.
        if (photo == null) {
            b = true;
        } else {
            List<String> list = new ArrayList<String>();
            // Only the photo's author gets delete and edit-text entries; everyone gets save.
            if (me.getUsername().equals(photo.getAuthor().getUsername())) {
                list.add(getResources().getString(R.string.delete_photo));
                list.add("编辑文字");
            }
            list.add(getResources().getString(R.string.save_photo));
            menuPopWindow = new MenuPopWindow(this,
                    new MenuItemOnClickListener(photo),
                    list,
                    R.drawable.btn_popwindow_item_warning_selector,getResources().getString(R.string.delete_photo));
            menuPopWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
            menuPopWindow.update();
            // Consumed too, so releasing the press doesn't also tap the photo.
            b = true;
        }
        return b;
    }

    private class MenuItemOnClickListener implements View.OnClickListener {
        private Photo photo;

        public MenuItemOnClickListener(Photo photo) {
            this.photo = photo;
        }

        public void onClick(View v) {
            // Each menu entry carries its label as a tag, so the tag is matched against the same
            // strings used to build the list.
            if (v.getTag().equals(getResources().getString(R.string.save_photo))) {
                downloadOriginalPhoto(photo.getUrl().getOriginal());
                menuPopWindow.dismiss();
            }
            if (v.getTag().equals(getResources().getString(R.string.delete_photo))) {
                showDeleteDialog(photo);
                menuPopWindow.dismiss();
            }
            if (v.getTag().equals("编辑文字")) {
                // The photo is wrapped in a fresh Task so that the editor's result, read through
                // photoTask, updates this existing photo via updatePhoto.
                Task task = new Task();
                task.setPhoto(photo);
                startEditorialPhotoActivity(task, photo.getUrl().getXxhdpi());
            }
            menuPopWindow.dismiss();
        }
    }

    private void onCancelButtonClick(Task task) {
        task.cancelled();
    }

    private void onResetButtonClick(Task task) {
        task.reset();
    }

    private boolean isTask(Object model) {
        return model instanceof Task;
    }

    private boolean isPhoto(Object model) {
        return model instanceof Photo;
    }

    /**
     * One listener is created per bind of an upload row. Each callback first checks that the row
     * still shows this task, because recycled rows get a new tag when rebound, so updates for a
     * task no longer on screen are ignored.
     */
    public class UploadPhotoTaskListener implements TaskHandler {
        private View view;

        public UploadPhotoTaskListener(View view) {
            this.view = view;
        }

        @Override
        public void onStarted(Task task) {
            if (view.getTag() == task) {
                runOnUiThread(() -> showExecutingViewIn(view, task));
            }
        }

        @Override
        public void onProgress(Task task, double progress) {
            if (view.getTag() == task) {
                runOnUiThread(() -> showExecutingViewIn(view, task));
            }
        }

        @Override
        public void onSuccess(Task task, Photo photo) {
            // If the editor was opened on this upload, the caption typed there is copied onto the
            // server's photo before it is listed.
            if (getPhotoTask() != null && getPhotoTask() == task) {
                photo.setMessage(getPhotoTask().getPhoto().getMessage());
                getPhotoTask().setPhoto(photo);
                photos.add(0, getPhotoTask().getPhoto());
            } else {
                photos.add(0, photo);
            }
            // The list's own service counts it too, so the next page starts after it.
            photoService.getPhotos().add(0, photos.get(0));
            showExecutingViewIn(view, task);
            // The finished task leaves the upload rows before the snapshot is refreshed, so the
            // photo appears once, at the top of the photo section.
            tasks.remove(task);
            getAllTask();
            photoAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFailure(Exception ex, Task task) {
            // An exception goes to the error fragment. Otherwise the row switches to its failed
            // state with the reset button visible.
            if (ex != null) {
                runOnUiThread(() -> catchException(ex));
            } else if (view.getTag() == task) {
                runOnUiThread(() -> showFailedViewIn(view, task));
            }
        }

        @Override
        public void onCancelled(Task task) {
            if (view.getTag() == task) {
                getAllTask();
                showExecutingViewIn(view, task);
                photoAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onReset(Task task) {
            if (view.getTag() == task) {
                showExecutingViewIn(view, task);

            }
        }
    }

    private void showPendingViewIn(View view, Task task) {
        view.findViewById(R.id.ll_failed).setVisibility(View.GONE);
        view.findViewById(R.id.btn_editor).setVisibility(View.VISIBLE);
    }

    /**
     * Used for every non-failed state. It hides the failure bar, shows the add-text button,
     * updates progress and status, and rebinds the buttons.
     */
    private void showExecutingViewIn(View view, Task task) {
        view.findViewById(R.id.ll_failed).setVisibility(View.GONE);
        view.findViewById(R.id.btn_editor).setVisibility(View.VISIBLE);
        refreshViewProgress(view, task);
        onButtonClick(view, task);
    }

    private void showFailedViewIn(View view, Task task) {
        // The failed layout swaps the add-text button for the failure bar and empties the progress
        // bar.
        view.findViewById(R.id.ll_failed).setVisibility(View.VISIBLE);
        view.findViewById(R.id.btn_editor).setVisibility(View.GONE);
        showFailedProgress(view, task);
        onButtonClick(view, task);
    }

    private void refreshViewProgress(View view, Task task) {
        ViewQueryEx.getInstance(view)
                .$(R.id.pb_progress_horizontal)
                .progressBar((int) (task.getProgress() * 100))
                .progressBar(getResources().getDrawable(R.drawable.progressbar_mini))
                .$(R.id.tv_status).text(statusText(task.getStatus()))
                .$(R.id.btn_editor).button("添加文字");
    }

    private void showFailedProgress(View view, Task task) {
        ViewQueryEx.getInstance(view)
                .$(R.id.pb_progress_horizontal)
                .progressBar(0)
                .progressBar(getResources().getDrawable(R.drawable.progress_failure_bg))
                .$(R.id.tv_status).text(statusText(task.getStatus()));
    }

    private void onButtonClick(View view, Task task) {
        ViewQueryEx.getInstance(view)
                .$(R.id.btn_editor).click((k) -> startEditorialPhotoActivity(task, "file://" + task.getImageUrl()))
                .$(R.id.btn_cancel).click((k) -> onCancelButtonClick(task))
                .$(R.id.btn_reset).click((k) -> onResetButtonClick(task));
    }

    public String statusText(Task.Status status) {
        // CREATING and ONGOING both read as uploading. A status not listed leaves text null.
        String text = null;
        switch (status) {
            case PENDING:
                text = "等待上传...";
                break;
            case ONGOING:
                text = "上传中...";
                break;
            case SUSPEND:
                text = "暂停";
                break;
            case SUCCEEDED:
                text = "上传成功";
                break;
            case FAILED:
                text = "照片上传失败";
                break;
            case CANCELLED:
                text = "取消";
                break;
            case CREATING:
                text = "上传中...";

        }
        return text;
    }

    private void showDeleteDialog(Photo photo) {
        // The dialog is shown only when no delete is running. Confirming starts the delete and
        // blocks further requests until deletePhoto resets the flag.
        if (deletePhotoStatus) {
            showMessageDialog("照片删除后不可以恢复！", "", getResources().getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deletePhoto(photo);
                            deletePhotoStatus = false;
                        }
                    });
        } else {
            showMessageToast("正在删除照片...");
        }
    }

    private void downloadOriginalPhoto(String url) {
        // Loads the original-size image and saves the bitmap to the photo-save folder with a
        // toast. No failure callback is overridden, so a failed download does nothing visible.
        ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                new FileUtils(PhotoActivity.this, FileUtils.FileFolderType.photoSave, loadedImage).isNeedToast(true).toSave();
            }
        });
    }

    private void deletePhoto(Photo photo) {
        runInBackground(() -> {
                    try {
                        // The service's boolean decides success. Both a false result and an
                        // exception show the failure toast and clear the in-flight flag.
                        Boolean aBoolean = photoService.delete(photo.getId());
                        runOnUiThread(() -> {
                            if (aBoolean) {
                                deletedPhotosRefreshView(photo);
                                showMessageToast("删除成功");
                                deletePhotoStatus = true;
                            } else {
                                showMessageToast("删除失败");
                                deletePhotoStatus = true;
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(() -> {
                            showMessageToast("删除失败");
                            deletePhotoStatus = true;
                        });
                    }
        });

    }

    private void deletedPhotosRefreshView(Photo photo) {
        // Removal uses the photo's equals. If that empties the list, the first page is fetched
        // again.
        photos.remove(photo);
        if (photos == null || photos.isEmpty()) {
            modelLoader.reload();
        }
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            // Request code 2 is the text editor started by startEditorialPhotoActivity. Code 0
            // with PHOTOSUCCESS is the picker started by startPickImageGridActivity.
            if (requestCode == 2 && requestCode == 2) {
                Task task = getPhotoTask();
                task.getPhoto().setMessage(data.getStringExtra("message"));
                if (getPhotoTask().getStatus() == Task.Status.CREATING) {
                    // While the upload is still CREATING, the caption is sent 5000 ms later. By
                    // then updatePhoto acts on whatever status the task has reached.
                    new Handler().postDelayed(() -> updatePhoto(task),5000);
                } else {
                    updatePhoto(task);
                }
                photoAdapter.notifyDataSetChanged();
            } else if (requestCode == 0 && resultCode == PickPhotoActivity.PHOTOSUCCESS) {
                // Each picked image becomes a new upload Task with the current token and an empty
                // caption, then starts at once on the executor. The snapshot and notify afterwards
                // make the new rows appear.
                images = (ArrayList<Task>) data.getSerializableExtra("image");
                if (images != null) {
                    for (Task image : images) {
                        Task task = new Task(image.getImageUrl(), photoUploadToken);
                        Photo photo = new Photo();
                        photo.setMessage("");
                        task.setPhoto(photo);
                        task.executeOnExecutor(taskExecutor);
                    }
                    getAllTask();
                    photoAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    private void getAllTask() {
        // Copying keeps the adapter's list stable between calls. Reversing means the order shown
        // is the executor's order backwards.
        tasks = new ArrayList<>(taskExecutor.getAllTasks());
        Collections.reverse(tasks);
    }

    private void updatePhoto(Task task) {
        // Sends the caption when the status is null (an edit of an already posted photo),
        // SUCCEEDED or CREATING. FAILED, ONGOING and any other status are only logged.
        if (task.getStatus() == null) {
            submitText(task.getPhoto());
        } else if (task.getStatus().equals(Task.Status.SUCCEEDED)) {
            submitText(task.getPhoto());
        } else if (task.getStatus().equals(Task.Status.FAILED)) {
            LogDog.i("failed");
        } else if (task.getStatus().equals(Task.Status.CREATING)) {
            submitText(task.getPhoto());
        } else if (task.getStatus().equals(Task.Status.ONGOING)) {
            LogDog.i(task.getStatus());
        } else {
            LogDog.i(task.getStatus());
        }
    }

    private void submitText(Photo photo) {
        runInBackground(() -> {
                    try {
                        Photo photo1 = photoService.update(photo);
                        runOnUiThread(() -> LogDog.i(photo1.getMessage()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(() -> catchException(e));
                    }
        });

    }

    private void runInBackground(Runnable runnable) {
        // The pool executor lets these jobs run in parallel instead of queuing behind other
        // AsyncTasks on the serial default.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                runnable.run();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showPopMenu(View v) {
        List<String> btnList = new ArrayList<>();
        btnList.add("选择图片");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is hidden before the popup opens at the bottom of the screen.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        menuPopWindow = new MenuPopWindow(this, new PopMenuButtonOnClick(btnList), btnList);
        menuPopWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        menuPopWindow.update();
    }

    private class PopMenuButtonOnClick implements View.OnClickListener {

        private List<String> list;

        public PopMenuButtonOnClick(List<String> list) {
            this.list = list;
        }

        @Override
        public void onClick(View v) {
            // The only entry is the picker. It goes through isClass, so it is refused while
            // classes is null or empty.
            if (v.getTag().toString().equals(list.get(0))) {
                isClass(classes);
            }
            menuPopWindow.dismiss();
        }
    }

    private void startPickImageGridActivity() {
        Intent intent = new Intent(this, PickPhotoActivity.class);
        // The request goes through the parent activity with code 0, the code onActivityResult
        // checks for picker results.
        getParent().startActivityForResult(intent, 0);
    }

    private void startChatActivity(User user) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
    }

    private void startEditorialPhotoActivity(Task task, String imageUrl) {
        // Must be set before the editor starts, since onActivityResult reads the task back through
        // getPhotoTask.
        photoTask = task;
        Intent intent = new Intent(this, EditorialPhotoActivity.class);
        intent.putExtra("imageUrl", imageUrl);
        intent.putExtra("message", task.getPhoto().getMessage());
        getParent().startActivityForResult(intent, 2);
    }

    protected void toggleLeftSideMenu() {
        // The parent is cast to MainTabActivity, so this only works while hosted there. The left
        // drawer view is opened or closed depending on the drawer's state.
        DrawerLayout leftDrawer = ((MainTabActivity) getParent()).mDrawerLayout;
        RelativeLayout leftRelative = (RelativeLayout) ((MainTabActivity) getParent()).mDrawerLayout.findViewById(R.id.left_drawer);
        if (leftDrawer.isDrawerOpen(Gravity.LEFT)) {
            leftDrawer.closeDrawer(leftRelative);
        } else {
            leftDrawer.openDrawer(leftRelative);
        }
    }

    /**
     * Returns the display width in pixels. Callers use it for both sides, which makes upload masks
     * and photos square.
     */
    public int initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        return screenWidth;
    }

    @Override
    public void onLoading() {

    }

    /**
     * Positions before tasks.size() are uploads, the rest are photos. For example, with 2 tasks
     * and 3 photos the count is 5, and position 3 maps to photos.get(1).
     */
    class PhotoAdapter extends BaseAdapter {

        private static final int TYPE_TASK = 0;
        private static final int TYPE_PHOTO = 1;

        private final LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        public PhotoAdapter() {

        }

        private View createViewFromResource(View convertView, ViewGroup viewGroup, int resource) {
            View view;

            if (convertView == null) {
                view = inflater.inflate(resource, null);
            } else {
                view = convertView;
            }
            return view;
        }

        @Override
        public int getCount() {
            return tasks.size() + photos.size();
        }

        @Override
        public Object getItem(int position) {
            return (position < tasks.size()) ? tasks.get(position) : photos.get(position - tasks.size());
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return (position < tasks.size()) ? TYPE_TASK : TYPE_PHOTO;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep convertView matched: upload rows are only recycled into upload
            // rows, and photo rows into photo rows.
            return 2;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            Object model = getItem(position);
            String url = null;
            String avatar = null;
            String name = null;
            String sentAt = null;
            String message = null;
            Photo photo = null;
            if (isTask(model)) {
                Task task = (Task) model;
                view = createViewFromResource(view, viewGroup, R.layout.activity_photo_upload_item);
                // The task is stored as the row's tag for the listener's identity checks. Setting
                // a new handler on each bind points the task's callbacks at this row.
                view.setTag(task);
                task.setTaskHandler(new UploadPhotoTaskListener(view));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(initScreenSize(), initScreenSize());
                view.findViewById(R.id.ll_upload_mask).setLayoutParams(params);
                message = task.getPhoto().getMessage();
                // Upload rows show the current user's avatar and name, since the user is the
                // uploader. A missing avatar is passed as the string "null".
                avatar = me.getAvatar() == null ? "null" : me.getAvatar();
                name = me.getName();
                url = "file://" + task.getImageUrl();
                if (task.getStatus().equals(Task.Status.FAILED)) {
                    showFailedViewIn(view, task);
                } else {
                    showExecutingViewIn(view, task);
                }
            } else if (isPhoto(model)) {
                photo = (Photo) model;
                view = createViewFromResource(view, viewGroup, R.layout.activity_photo_list_item);
                url = photo.getUrl() == null ? null : photo.getUrl().getXxhdpi();
                avatar = photo.getAuthor().getAvatar() == null ? "null" : photo.getAuthor().getAvatar();
                name = photo.getAuthor().getName();
                // sentAt is turned into a string before formatting.
                sentAt = DateTime.formatSendTime(photo.getSentAt() + "");
                message = photo.getMessage();
                LogDog.i(avatar);
            }
            // Final copies for the click lambdas. For an upload row itemphoto is null, so its
            // photo clicks receive null and its avatar and name are the user's own.
            Photo itemphoto = photo;
            View itemView = view;
            ViewQueryEx.getInstance(view)
                    .$(R.id.iv_avatar)
                    .placeholder(R.drawable.ic_avatar_36)
                    .forEmptyUri(R.drawable.ic_avatar_36)
                    .onFail(R.drawable.ic_avatar_36)
                    .displayRound(avatar, getResources().getDimensionPixelSize(R.dimen.icon_large))
                    .click(v -> onAvatarClick(itemphoto == null ? me : itemphoto.getAuthor()))
                    .$(R.id.tv_author).text(name).click(v -> onAvatarClick(itemphoto == null ? me : itemphoto.getAuthor()))
                    .$(R.id.tv_sentAt).text(sentAt)
                    .$(R.id.iv_photo).size(initScreenSize(), initScreenSize()).placeholder(R.drawable.pic_load_start)
                    .forEmptyUri(R.drawable.pic_load_start)
                    .onFail(R.drawable.pic_load_failed)
                    .display(url)
                    .click(v -> onPhotoClick(itemView, itemphoto))
                    .longClick(v -> onPhotoLongClick(itemView, itemphoto))
                    .$(R.id.tv_message).gone(message == null || message.isEmpty()).text(message);
            return view;
        }
    }

    private void showPostClass(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (classes!=null && !classes.isEmpty()){
            // The popup gets the current classify, and its listener applies the chosen filter.
            new PhotoClassifyPopWindow(this, view, classes, classify).setListener(new PhotoClassPopWindowListener());
    }else{
            showMessageToast("您还没有加入班级!");
        }
    }

    private class PhotoClassPopWindowListener implements PhotoClassifyPopWindow.Listener {
        public void onPhotoClass(Clazz clazz) {
            // A class choice stores the class id as a string. The loader then passes it to
            // loadPhotosByClass, and initActionBar triggers the reload.
            classify = clazz.getId() + "";
            initActionBar(clazz.getName());
        }
        public void onAllPhoto() {
            classify = ALL_PHOTO;
            initActionBar(ALL_PHOTO);
        }
        public void onMyPhoto() {
            classify = MY_PHOTO;
            initActionBar(MY_PHOTO);
        }
    }

    public String getClassify(){
        return classify;
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back calls exit() and still passes the key on to the superclass.
            exit();
        }
        return super.onKeyUp(keyCode, event);
    }
}
