/*
 * Fluent helper over a parent view: getInstance wraps the parent, $ selects a child and starts a
 * fresh image-options builder with defaults, and later calls act on that child until the next $.
 * Order matters: placeholder, forEmptyUri and onFail change the builder, so they must come before
 * display or displayRound, which build the options and start the load. text, button, progressBar
 * and gone check the selected view's type and do nothing on a mismatch, while click, longClick and
 * size act on it directly.
 */
package com.dramenia.pigeon.views;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.bitmap.TagBitmapDisplayer;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ViewQueryEx {
    private final View parent;
    private View view;
    private DisplayImageOptions.Builder optionsBuilder;

    /**
     * Each call creates a new instance, so the selected view and the builder are never shared
     * between callers.
     */
    public static ViewQueryEx getInstance(View view) {
        return new ViewQueryEx(view);
    }

    private ViewQueryEx(View view) {
        this.parent = view;

        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(PigeonApplication.getInstance());
            ImageLoader.getInstance().init(config);
        }

        if (optionsBuilder != null)
            optionsBuilder = null;
    }

    /**
     * Must be called before any other chained method: view and optionsBuilder start out null, so
     * calling click or placeholder first throws NullPointerException. Creating a new builder here
     * drops any options from the previous selection. The defaults are memory and disk caching,
     * RGB_565, resetting the view, EXACTLY scaling and a 100 ms delay.
     */
    public ViewQueryEx $(int id) {
        view = parent.findViewById(id);

        optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY).delayBeforeLoading(100);

        return this;
    }

    public ViewQueryEx text(CharSequence text) {
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }

        return this;
    }
    
    public ViewQueryEx button(CharSequence text) {
	    if (view instanceof Button) {
	        ((Button) view).setText(text);
	    }

	    return this;
	}
    
    /**
     * When the view is a ProgressBar, a null Integer throws NullPointerException on unboxing.
     */
    public ViewQueryEx progressBar(Integer progressStatus) {
    	if(view instanceof ProgressBar){
    		((ProgressBar) view).setProgress(progressStatus);
    	}
    	return this;
    }
    
    public ViewQueryEx progressBar(Drawable res) {
    	if(view instanceof ProgressBar){
    		((ProgressBar) view).setProgressDrawable(res);
    	}
    	return this;
    }

    /**
     * The selected view must be an ImageView; any other type throws ClassCastException.
     */
    public ViewQueryEx size(int width, int height) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);

        ((ImageView) view).setLayoutParams(layoutParams);

        return this;
    }

    public ViewQueryEx placeholder(int id) {
        optionsBuilder.showImageOnLoading(id);

        return this;
    }

    public ViewQueryEx forEmptyUri(int id) {
	    optionsBuilder.showImageForEmptyUri(id);
	    
	    return this;
	}
    
    public ViewQueryEx onFail(int id) {
	    optionsBuilder.showImageOnFail(id);
	    
	    return this;
	}
    

    /**
     * The displayer is set first, because builder() freezes the builder into options and starts
     * the load.
     */
    public ViewQueryEx displayRound(String url, int radius) {
        optionsBuilder.displayer(new TagBitmapDisplayer(url, new RoundedBitmapDisplayer(radius)));

        builder(url);

        return this;
    }

    public ViewQueryEx display(String url) {
        optionsBuilder.displayer(new TagBitmapDisplayer(url, new FadeInBitmapDisplayer(250)));

        builder(url);

        return this;
    }

    /**
     * The options are always built, but the load starts only for an ImageView; for any other view
     * they are discarded. The plain tag holds the URL, and tag_photo_unload stays "null" until the
     * matching URI completes.
     */
    private void builder(String url) {
        DisplayImageOptions options = optionsBuilder.build();

        if (view instanceof ImageView) {
            final ImageView image = (ImageView) view;
            image.setTag(url);
            image.setTag(R.id.tag_photo_unload, "null");
            ImageLoader.getInstance().displayImage(url, image, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The tag is checked for null before being compared, so a view whose tag was
                    // cleared in the meantime is skipped.
                    if (image.getTag() != null && image.getTag().toString().equals(imageUri)) {
                        image.setTag(R.id.tag_photo_unload, imageUri);
                    }
                }
            });
        }
    }

    public ViewQueryEx click(View.OnClickListener listener) {
        view.setOnClickListener(listener);

        return this;
    }

    public ViewQueryEx longClick(View.OnLongClickListener longClickListener) {
        view.setOnLongClickListener(longClickListener);

        return this;
    }

    /**
     * Button is a TextView, so it is covered by the first branch; other view types keep their
     * visibility. A null isGone throws NullPointerException when it is unboxed in goneView.
     */
    public ViewQueryEx gone(Boolean isGone) {
        if (view instanceof TextView) {
            goneView(view, isGone);
        } else if (view instanceof ImageView) {
            goneView(view, isGone);
        }

        return this;
    }

    /**
     * GONE also frees the view's layout space; INVISIBLE is never used.
     */
    private void goneView(View view, Boolean isGone) {
        if (isGone) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }



}
