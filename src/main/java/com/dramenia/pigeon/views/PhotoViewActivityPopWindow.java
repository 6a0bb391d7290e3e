/*
 * Shows one photo full-screen in a popup with a fade-in, an optional caption and pinch-zoom, and
 * fades out and dismisses itself when the image is tapped. The constructor inflates the layout,
 * finds the views in initViews, loads the image and sets up touch handling in loadPhotos, and then
 * shows the window at once. The touch field links the zoom and tap callbacks. A scale change
 * clears it, so the tap that ends a pinch does not close the popup, and each finger lift turns it
 * back on 500 ms later through restoreTouchLater.
 */
package com.dramenia.pigeon.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.Photo;
import com.dramenia.pigeon.utils.LogDog;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;
import uk.co.senab.photoview.PhotoViewAttacher.OnScaleChangeListener;
import uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener;

/**
 * 图片放大
 */
@SuppressWarnings("deprecation")
public class PhotoViewActivityPopWindow extends PopupWindow {
    private Context context;
    private TextView contentTextView;
    private View view;
    private PhotoView photoImageView;
    private FrameLayout linearLayout;
    private ViewQuery viewQuery;
    private PhotoViewAttacher photoViewAttacher;
    /**
     * Whether a tap may close the popup. It starts true, any zoom change sets it false, and the
     * timer in restoreTouchLater sets it back to true.
     */
    private Boolean touch = true;
    private Photo photo;

    public PhotoViewActivityPopWindow(Context con, View parent, Photo photoObj) {
        context = con;
        photo = photoObj;
        view = View.inflate(context, R.layout.activity_photo_view, null);
        // initViews must run before loadPhotos, because loadPhotos attaches the zoom handler to
        // the photoImageView that initViews finds.
        initViews();
        loadPhotos();
        // 设置pop属性
        this.setWidth(LayoutParams.MATCH_PARENT);
        this.setHeight(LayoutParams.MATCH_PARENT);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setContentView(view);
        this.setBackgroundDrawable(new ColorDrawable(context
                .getResources().getColor(android.R.color.black)));
        // The popup is on screen as soon as it is built; parent only supplies the window it
        // attaches to.
        this.showAtLocation(parent, Gravity.CENTER, 0, 0);
        this.update();
    }

    private void initViews() {
        linearLayout = (FrameLayout) view.findViewById(R.id.ll_view);
        Animation animation = AnimationUtils.loadAnimation(context,
                R.anim.alpha);
        linearLayout.startAnimation(animation);
        photoImageView = (PhotoView) view.findViewById(R.id.iv_photo);
        contentTextView = (TextView) view.findViewById(R.id.tv_content);
        // A caption gets a translucent strip behind it. A null or empty message leaves the strip
        // transparent and the text blank, so no empty bar shows over the photo.
        if (photo.getMessage() != null && !photo.getMessage().isEmpty()) {
            contentTextView.setText(photo.getMessage());
            contentTextView.setBackgroundColor(context.getResources().getColor(
                    R.color.background_translucent));
        } else {
            contentTextView.setBackgroundColor(context.getResources().getColor(
                    R.color.background_transparent));
            contentTextView.setText("");
        }
    }

    /**
     * 淡出效果
     */
    private void hidden() {
        Animation animation = AnimationUtils.loadAnimation(context,
                R.anim.alpha_out);
        // Fades the content out; the popup stays up until the listener below dismisses it.
        linearLayout.startAnimation(animation);
        animation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Dismiss is posted rather than called here, so it runs after the animation
                // callback has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });

            }
        });
    }

    private void loadPhotos() {
        viewQuery = new ViewQuery(view);
        viewQuery.squareImageView(R.id.iv_photo, photo.getUrl().getXxhdpi());
        // The attacher handles zoom, pan and tap detection for the image. The touch listener set
        // next replaces the image's listener, so it must hand every event to the attacher.
        photoViewAttacher = new PhotoViewAttacher(photoImageView);
        photoImageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Forwarding first keeps zoom and taps working; apart from scheduling the reset on
                // lift, the switch below only logs.
                photoViewAttacher.onTouch(v, event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        LogDog.e("onTouchEvent action:ACTION_DOWN");
                        break;
                    case MotionEvent.ACTION_MOVE:
                        LogDog.e("onTouchEvent action:ACTION_MOVE");
                        break;
                    case MotionEvent.ACTION_UP:
                        LogDog.e("onTouchEvent action:ACTION_UP");
                        restoreTouchLater();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        LogDog
                                .e("onTouchEvent action:ACTION_CANCEL");
                        break;
                }
                return true;
            }
        });

        // 当PhotoView的图片有改变的时候会触发的事件
        photoViewAttacher.setOnScaleChangeListener(new OnScaleChangeListener() {
            @Override
            public void onScaleChange(float scaleFactor, float focusX,
                                      float focusY) {
                // Any scale change, even a small one during a pinch, blocks tap-to-close until
                // restoreTouchLater runs.
                touch = false;
            }
        });

        // 当photoview的图片被点击的时候
        photoViewAttacher.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                if (touch) {
                    hidden();
                }
            }
        });
    }

    /**
     * Each call makes its own Timer, which sets touch back to true after 500 ms and then cancels
     * itself. Several quick lifts just schedule several resets.
     */
    public void restoreTouchLater() {
        Timer timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                touch = true;
                timer.cancel();
            }
        };
        timer.schedule(tt, 500);
    }
}
