/*
 * Shows a paged feed of photo posts in a pull-to-refresh list, with pages fetched from
 * PhotoFeedService by a background loader. Pulling down calls reload on the loader and pulling up
 * calls loadMore. loadInBackground then asks the service for either the first page or the next
 * one. onLoadFinished clears the adapter after a reload and then appends the new page. Each row
 * shows author, time, message and photo: tapping the author opens a chat, tapping the photo opens
 * a viewer, and a long press offers a save menu. Load errors go to the UI thread, which shows a
 * network error fragment whose retry restarts the refresh.
 */
package com.dramenia.pigeon.activities;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.chat.ChatActivity;
import com.dramenia.pigeon.fragments.NetworkErrorFragment;
import com.dramenia.pigeon.models.Photo;
import com.dramenia.pigeon.models.PhotoFeed;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.PhotoFeedService;
import com.dramenia.pigeon.utils.DateTime;
import com.dramenia.pigeon.utils.FileUtils;
import com.dramenia.pigeon.utils.LogDog;
import com.dramenia.pigeon.utils.ModelAdapter;
import com.dramenia.pigeon.utils.ModelLoader;
import com.dramenia.pigeon.views.MenuPopWindow;
import com.dramenia.pigeon.views.PhotoViewActivityPopWindow;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class PhotoFeedActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<List<PhotoFeed>>,
        NetworkErrorFragment.NetworkErrorListener {

    /**
     * Backing list given to the adapter in initPullToRefreshListView.
     */
    private List<PhotoFeed> photoFeeds = new ArrayList<>();
    private PullToRefreshListView photosListView;
    private ModelLoader<List<PhotoFeed>,String> modelLoader;
    private ModelAdapter<PhotoFeed> listAdapter;
    /**
     * Holds the most recently shown save menu, and MenuItemOnClickListener dismisses whichever
     * window this field holds when an item is clicked.
     */
    private MenuPopWindow menuPopWindow;
    PhotoFeedService photoFeedService = new PhotoFeedService();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        // The loading view is hidden in onLoadFinished only when the finished load was a reload.
        showLoadingView();
        // The list and adapter must exist before the loader starts, because onLoadFinished uses
        // both.
        initPullToRefreshListView();

        modelLoader = new ModelLoader<List<PhotoFeed>, String>(this) {
            @Override
            public List<PhotoFeed> loadInBackground() {
                List<PhotoFeed> modelList = null;
                // isReload picks the query: find for a fresh first page, otherwise findNext for
                // the following page.
                if( isReload()){
                    try {
                        modelList = photoFeedService.find();
                    } catch (final Exception e) {
                        // The loader runs off the main thread, so the error is posted to the UI
                        // thread for catchException, while modelList stays null and null is
                        // returned.
                        runOnUiThread(() -> catchException(e));
                    }
                }
                else {
                    try {
                        modelList = photoFeedService.findNext();
                    } catch (final Exception e) {
                        runOnUiThread(() -> catchException(e));
                    }
                }

                return modelList;
            }
        };
        // onCreateLoader returns modelLoader, so modelLoader has to be assigned above before this
        // call.
        getLoaderManager().initLoader(0, null, this);
        initActionBar();

    }

    protected void initActionBar() {
        customizeActionBar()
                .setRightButtonVisibility(View.INVISIBLE)
                .setLeftButtonIcon(R.drawable.ic_sb_open_20x18)
                .setLeftButtonText("")
                .setLeftButtonClickListener(v -> toggleLeftSideMenu());
    }

    @Override
    protected  void onResume() {
        super.onResume();
        customizeActionBar().show();
    }

    @Override
    protected  void onStart() {
        super.onStart();
    }

    /**
     * Width of the default display in pixels, used as the target size each time a row's photo is
     * bound.
     */
    public  int initScreenSize()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        return screenWidth;
    }

    private void initPullToRefreshListView() {

        photosListView = (PullToRefreshListView) findViewById(R.id.lv_photos);
        // BOTH enables pulling down at the top and pulling up at the bottom, and onLoadFinished
        // narrows this to PULL_FROM_START once a page comes back empty.
        photosListView.setMode(PullToRefreshBase.Mode.BOTH);
        photosListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.refresh_release));
        // The start (header) and end (footer) loading layouts get different pull labels.
        photosListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.refresh_start_pull));
        photosListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.refresh_end_pull));
        photosListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.loding_text));
        photosListView.setEmptyView(View.inflate(this,R.layout.layout_feed_photo_empty, null));

        listAdapter = new ModelAdapter<PhotoFeed>(this, R.layout.activity_photo_list_item, photoFeeds){
            @Override
            protected void bindModelToView(PhotoFeed model, View view) {
                $(view).textView(R.id.tv_author).setText(model.getAuthor().getName());
                $(view).imageView(R.id.iv_avatar).setOnClickListener(v -> startChatActivity(model.getAuthor()));
                $(view).textView(R.id.tv_author).setOnClickListener(v -> startChatActivity(model.getAuthor()));
                $(view).textView(R.id.tv_sentAt).setText(DateTime.formatSendTime(model.getSentAt()));
                // A missing URL loads an empty string, and the screen width sizes the image.
                $(view).imageView(R.id.iv_photo, model.getUrl() == null ? "" : model.getUrl().getXxhdpi(),initScreenSize());
                $(view).roundedImageView(R.id.iv_avatar, model.getAuthor().getAvatar(),getResources().getDimensionPixelSize(R.dimen.icon_large));
                if(model.getMessage() != null && !model.getMessage().isEmpty()){
                    $(view).textView(R.id.tv_message).setText(model.getMessage());
                    $(view).textView(R.id.tv_message).setVisibility(ListView.VISIBLE);
                }
                else{
                    // A null message becomes an empty one on the model, so the Photo built below
                    // carries an empty string rather than null.
                    model.setMessage("");
                    $(view).textView(R.id.tv_message).setVisibility(ListView.GONE);

                }
                // The tap handler is attached only when a URL exists. A recycled row with a null
                // URL keeps the tap handler of the model it showed before, which ignores the tap
                // because the image tag doesn't match. The long press is this model's in every row.
                if(model.getUrl() !=null){
                    // The viewer gets a Photo carrying only the message and URL set here.
                    Photo photo = new Photo();
                    photo.setMessage(model.getMessage());
                    photo.setUrl(model.getUrl());
                    view.findViewById(R.id.iv_photo).setOnClickListener(v -> showPhotoFeedViewClickListener(view,photo));

                }
                view.findViewById(R.id.iv_photo).setOnLongClickListener(v -> onLongClickPhoto(model,view));

            }
        };

        photosListView.setAdapter(listAdapter);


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

    /**
     * Returning true consumes the long press, so releasing it doesn't also tap the photo.
     */
    final Boolean onLongClickPhoto(PhotoFeed  photoFeed,View view){

        if(photoFeed.getUrl()!= null){

            List<String> list = new ArrayList<>();
            list.add(getResources().getString(R.string.save_photo));
            // The menu has a single save item, and its listener keeps the original-size URL, while
            // the row displays the xxhdpi one.
            menuPopWindow = new MenuPopWindow(PhotoFeedActivity.this,new MenuItemOnClickListener(photoFeed.getUrl().getOriginal()),list);
            menuPopWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
            menuPopWindow.update();
        }
        else {

            // Shown when the row has no URL to save from.
            showMessageToast("无法保存图片");
        }
        return true;
    }


    final void showPhotoFeedViewClickListener(View view,Photo photo){

        if(photo == null || photo.equals(""))
            return;

        // The tag stored under tag_photo_unload on the row's image view is compared with this
        // photo's xxhdpi URL, and the viewer opens only on an exact match.
        String photoUrl = view.findViewById(R.id.iv_photo).getTag(R.id.tag_photo_unload).toString();
        LogDog.i(photoUrl+","+photo.getUrl().getXxhdpi());
        if(photoUrl.equals(photo.getUrl().getXxhdpi())) {
            new PhotoViewActivityPopWindow(PhotoFeedActivity.this, view,photo);
        }
    }


    private void doLoadBitmapOriginal(String url) {

        // The full image is downloaded asynchronously and saved only in onLoadingComplete, so a
        // load that never completes saves nothing and shows no toast.
        ImageLoader.getInstance().loadImage(url,new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Writes the bitmap into the photoSave folder and asks FileUtils to show a toast.
                new FileUtils (PhotoFeedActivity.this, FileUtils.FileFolderType.photoSave, loadedImage)
                        .isNeedToast(true).toSave();
            }
        });
    }

    @Override
    public Loader<List<PhotoFeed>> onCreateLoader(int id, Bundle bundle) {
        // The same loader is returned for any id.
        return modelLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<PhotoFeed>> loader, List<PhotoFeed> data) {
        // The refresh indicator is stopped for both reloads and load-more before the isReload
        // branch below.
        listAdapter.notifyDataSetChanged();

        photosListView.onRefreshComplete();

        // After a reload the adapter is emptied before the new page is appended, the initial
        // loading view is hidden and pulling up is allowed again.
        if(modelLoader.isReload()) {
            listAdapter.clear();
            hideLoadingView();
            //refresh时允许上拉加载
            photosListView.setMode(PullToRefreshBase.Mode.BOTH);
        }

        // A null or empty result, including the null returned after an exception, counts as the
        // end of the feed, so pulling up is switched off and a toast is shown.
        if(data!= null && !data.isEmpty()) {
            listAdapter.addAll(data);
        }else {
            //加载完时只允许下拉刷新
            photosListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            showMessageToast(getResources().getString(R.string.photo_scroll_to_bottom));
        }
    }

    @Override
    public void onLoaderReset(Loader<List<PhotoFeed>> loader) {

    }

    public void startChatActivity(User user) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
    }

    protected void toggleLeftSideMenu() {
        // Casts getParent to MainTabActivity, so this activity must be hosted inside one, and the
        // drawer is opened or closed through its left_drawer child.
        DrawerLayout mDrawer = ((MainTabActivity)getParent()).mDrawerLayout;
        RelativeLayout mDrawerRelativeLayout = (RelativeLayout)((MainTabActivity)getParent()).mDrawerLayout.findViewById(R.id.left_drawer);
        if(mDrawer.isDrawerOpen(Gravity.LEFT)) {
            mDrawer.closeDrawer(mDrawerRelativeLayout);
        } else {
            mDrawer.openDrawer(mDrawerRelativeLayout);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // exit runs when the back key is released, and the event is still passed on to the base
        // class.
        if(keyCode == event.KEYCODE_BACK)
        {
            exit();
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void reloadListener(){
        // Retry from the error fragment: the fragment is removed and the list is put back into its
        // refreshing state.
        removeNetworkErrorFragment(R.id.rl_network_error_container);
        photosListView.setRefreshing();
    }

    @Override
    public void catchException(Exception ex){
        super.catchException(ex);
        // After the base handling, the error fragment is placed in rl_network_error_container.
        showNetworkErrorFragment(ex,R.id.rl_network_error_container);
    }

    private class MenuItemOnClickListener implements View.OnClickListener {

        private String url;

        public MenuItemOnClickListener(String  url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            // Items are told apart by their tag text, compared with the save_photo and cancel
            // strings: save starts the download before closing the menu, and any other tag leaves
            // the menu open.
            if (v.getTag().toString().equals(getResources().getString(R.string.save_photo))) {
                PhotoFeedActivity.this.doLoadBitmapOriginal(url);
                menuPopWindow.dismiss();
            }
            if (v.getTag().toString().equals(getResources().getString(R.string.cancel))) {
                menuPopWindow.dismiss();
            }
        }
    }

}
