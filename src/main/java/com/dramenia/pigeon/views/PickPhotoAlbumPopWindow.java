/*
 * Shows a full-screen album picker: a list of albums that fades in and slides up, reports the
 * chosen album to a Listener, then animates out and dismisses itself. The constructor inflates the
 * layout, starts the entry animations and wires clicks in initViews, fills the list in
 * initAdapter, and shows the window at once. Choosing a row and tapping around the list both go
 * through outAnimator, which dismisses only once its slide-out ends.
 */
package com.dramenia.pigeon.views;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.Album;
import com.dramenia.pigeon.utils.ModelAdapter;

import java.util.List;

/**
 * 图片相册选择
 */
@SuppressWarnings("deprecation")
public class PickPhotoAlbumPopWindow extends PopupWindow implements
        OnItemClickListener {

    private View view;
    private Context context;
    private ListView albumListView;
    private Listener listener;

    /**
     * context must be an Activity, because the constructor casts it to reach the window's decor
     * view.
     */
    public PickPhotoAlbumPopWindow(Context context, List<Album> albumList) {
        this.context = context;
        view = View.inflate(context, R.layout.activity_photo_album, null);
        initViews();
        initAdapter(albumList);
        // 设置pop属性
        this.setWidth(LayoutParams.MATCH_PARENT);
        this.setHeight(LayoutParams.MATCH_PARENT);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setContentView(view);
        this.setBackgroundDrawable(new ColorDrawable(context.getResources()
                .getColor(R.color.translucent)));
        // The screen's window is the anchor; showAtLocation only needs a view for its window token.
        this.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void initViews() {
        // 透明动画
        ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(300).start();
        // 平移动画
        ObjectAnimator.ofFloat(view, "translationY", 350f, 0f)
                .setDuration(500).start();
        albumListView = (ListView) view.findViewById(R.id.lv_album);
        albumListView.setOnItemClickListener(this);
        // 点击其他地方关闭弹窗
        view.setOnClickListener(v -> outAnimator());

    }

    /**
     * 初始化相册适配器
     *
     * @param albumList
     */
    private void initAdapter(List<Album> albumList) {
        ListAdapter adapter = new ModelAdapter<Album>(context,
                R.layout.item_photo_album, albumList) {
            @Override
            protected void bindModelToView(Album item, View view) {
                ViewQueryEx.getInstance(view).$(R.id.iv_photo)
                        .placeholder(R.drawable.pic_load_start)
                        .forEmptyUri(R.drawable.pic_load_start)
                        .onFail(R.drawable.pic_load_failed)
                        .displayRound(
                                "file://"
                                        + item.getPhotoList().get(0)
                                        .getImagerUrl(), 0)
                        .$(R.id.tv_album_name).text(item.getBucketName())
                        .$(R.id.tv_photo_count).text(item.getCount() + "")
                        .$(R.id.iv_select).gone(item.getIsSelected());
            }
        };
        albumListView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Album album = (Album) parent.getAdapter().getItem(position);
        if (listener != null) {
            // The listener hears of the choice before the popup animates out. Without a listener
            // the popup still closes.
            listener.onItemClick(album);
        }
        outAnimator();
    }

    /**
     * 关闭动画
     */
    private void outAnimator() {
        // 透明动画
        ObjectAnimator.ofFloat(albumListView, "alpha", 1f, 0f).setDuration(300)
                .start();
        // 平移动画
        ObjectAnimator lvAnimator = ObjectAnimator.ofFloat(albumListView,
                "translationY", 0f, 350f);
        lvAnimator.setDuration(300);
        lvAnimator.start();
        lvAnimator.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Dismiss is posted so it runs after the animator has finished its end callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onItemClick(Album album);
    }
}
