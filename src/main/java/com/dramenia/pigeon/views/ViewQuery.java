/*
 * Wraps a parent view to look up children by id and to load images into them through the
 * process-wide Universal Image Loader singleton. The constructor gives that loader a default
 * configuration if nothing has yet. Three loaders differ in sizing, placeholders and display: a
 * square full-width photo that records its load state in tags, a subsampled image with static
 * placeholder bitmaps, and a rounded avatar. The first two compare the view's plain tag with the
 * finished URI, so a reused view only shows the bitmap for its latest URL.
 */
package com.dramenia.pigeon.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.bitmap.TagBitmapDisplayer;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.models.Contact;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ViewQuery {
    private View parent;
    /**
     * The three placeholder bitmaps are decoded once, when the class is loaded, and are shared by
     * all instances; PigeonApplication.getInstance() must already return the application by then.
     */
    private static Bitmap startBitmap = BitmapFactory.decodeResource(PigeonApplication.getInstance().getResources(),
            R.drawable.pic_load_start);
    private static Bitmap errorBitmap = BitmapFactory.decodeResource(PigeonApplication.getInstance().getResources(),
            R.drawable.pic_load_failed);

    private static Bitmap avatar = BitmapFactory.decodeResource(PigeonApplication.getInstance().getResources(),
            R.drawable.ic_avatar_36);

    public ViewQuery(View parent) {
        this.parent = parent;

        // ImageLoader is a singleton, so init runs only on first use, and later instances keep
        // whatever configuration is already in place.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(PigeonApplication.getInstance());
            ImageLoader.getInstance().init(config);
        }
    }

    /**
     * The lookups cast without checking; an id that is absent gives null, and a view of another
     * type throws ClassCastException.
     */
    public TextView textView(int id) {
        return (TextView) parent.findViewById(id);
    }

    public Button button(int id) {
        return (Button) parent.findViewById(id);
    }

    public View view(int id) {
        return parent.findViewById(id);
    }

    public ImageView imageView(int id) {
        return (ImageView) parent.findViewById(id);
    }
    
    /**
     * The parent's tag_photo_unload tag tracks the photo: false at the start, true when the
     * current URL completes, and false again if it fails. The image view's own tag_photo_unload
     * holds the string "null" until it loads and then holds the loaded URI.
     */
    public ImageView imageView(int id, String url, int screenWidth) {
	    parent.setTag(R.id.tag_photo_unload, false);
	    
	    final ImageView imageView = imageView(id);
	    // The view is forced into a screenWidth by screenWidth square, for example 1080 by 1080.
	    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth, screenWidth);
	    imageView.setLayoutParams(layoutParams);
	    
	    DisplayImageOptions options = new DisplayImageOptions.Builder()
	            .displayer(new TagBitmapDisplayer(url, new FadeInBitmapDisplayer(250))).cacheOnDisk(true)
	            .cacheInMemory(true)
	            .showImageOnLoading(R.drawable.pic_load_start)
	            .showImageOnFail(R.drawable.pic_load_failed)
	            .resetViewBeforeLoading(true)
	            .imageScaleType(ImageScaleType.EXACTLY)
	            .bitmapConfig(Bitmap.Config.RGB_565).build();

	    // The URL is stored as the plain tag before the load starts so that both callbacks can
	    // compare against it.
	    imageView.setTag(url);
	    imageView.setTag(R.id.tag_photo_unload, "null");
	 
	 ImageLoader.getInstance().displayImage(url, imageView, options, new SimpleImageLoadingListener() {
	   @Override
	   public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	    // If the view was reused for URL B while URL A was still loading, A's completion sees the
	    // tag B and is ignored, which leaves B's state untouched.
	    if (imageView.getTag().toString().equals(imageUri)) {
	     parent.setTag(R.id.tag_photo_unload, true);
	     imageView.setTag(R.id.tag_photo_unload, imageUri);
	     imageView.setImageBitmap(loadedImage);
	    }
	   }

	   @Override
	   public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	    super.onLoadingFailed(imageUri, view, failReason);
	    if (imageView.getTag().equals(imageUri)) {
	     parent.setTag(R.id.tag_photo_unload, false);
	    }
	   }
	  });

	    return imageView;
	}

    /**
     * IN_SAMPLE_POWER_OF_2 decodes at a power-of-two subsample such as 1/2 or 1/4. The loading and
     * failure images come from the static bitmaps in the callbacks rather than from the options.
     */
    public ImageView squareImageView(int id, String url) {
        final ImageView imageView = imageView(id);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new TagBitmapDisplayer(url, new FadeInBitmapDisplayer(100))).cacheOnDisk(true)
                .cacheInMemory(true).considerExifParams(false).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        imageView.setTag(url);


        ImageLoader.getInstance().displayImage(imageView.getTag().toString(), imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // The start and failure bitmaps are set without the tag check that completion
                // uses.
                imageView.setImageBitmap(startBitmap);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                imageView.setImageBitmap(errorBitmap);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (imageView.getTag().toString().equals(imageUri))
                    imageView.setImageBitmap(loadedImage);
            }
        });

        return imageView;
    }

    /**
     * The same avatar drawable is shown while loading, for an empty URI and on failure, and
     * loading waits 100 ms. No listener is attached, so no load-state tags are set.
     */
    public ImageView roundedImageView(int id, String url, int radius) {
        ImageView view = imageView(id);
        view.setTag(url);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new TagBitmapDisplayer(url, new RoundedBitmapDisplayer(radius))).cacheInMemory(true)
                .cacheOnDisk(true).showImageOnLoading(R.drawable.ic_avatar_36)
                .showImageForEmptyUri(R.drawable.ic_avatar_36).showImageOnFail(R.drawable.ic_avatar_36)
                .bitmapConfig(Bitmap.Config.RGB_565).delayBeforeLoading(100).build();

        ImageLoader.getInstance().displayImage(url, view, options);

        return view;
    }

    /**
     * Returns the char code of the pinyin's first character, so "zhang" gives 'z', which is 122.
     * An empty pinyin throws StringIndexOutOfBoundsException.
     */
    public int pinyinInitial(Contact contact, int groupOfType) {
        return contact.getPinyin().charAt(0);
    }
}
