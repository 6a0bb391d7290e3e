/*
 * Wraps the global ImageLoader singleton and bundles a display-options builder, a configuration
 * builder, and an optional target view and url. onInit initializes the singleton once and keeps a
 * reference to it. setImageSetting and toView record how an image should be shown, using the
 * nested ImageSetting.
 */
package com.dramenia.pigeon.utils;

import android.content.Context;
import android.widget.ImageView;

import com.dramenia.pigeon.chat.PigeonApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class ImageLoaderProxy {

    private ImageSetting imageSetting;
    private ImageLoader imageLoader;
    private Context appContext;
    private ImageView view;
    private String url;
    private DisplayImageOptions.Builder displayBuilder;
    private ImageLoaderConfiguration.Builder configBuilder;


    /**
     * Only prepares fresh builders tied to the application context; no view or url is set.
     */
    public ImageLoaderProxy() {
        appContext = PigeonApplication.getInstance();
        displayBuilder = new DisplayImageOptions.Builder();
        configBuilder = new ImageLoaderConfiguration.Builder(appContext);
    }


    public ImageLoaderProxy(ImageView view,String url) throws Exception {
        appContext = PigeonApplication.getInstance();
        this.displayBuilder = new DisplayImageOptions.Builder();
        this.configBuilder = new ImageLoaderConfiguration.Builder(appContext);
        // A null view stays null. Only the url is validated, and the exception is thrown after the
        // fields have already been set.
        this.view = view instanceof ImageView ? view : null;
        this.url = (url != null && !url.equals("") ? url : "");
        if (url == null || url.equals(""))
            throw new Exception("view is not ImageView or url maybe null");
    }

    public ImageLoaderProxy(ImageView view,String url,DisplayImageOptions.Builder builder) throws Exception {
        appContext = PigeonApplication.getInstance();
        this.configBuilder = new ImageLoaderConfiguration.Builder(appContext);
        this.view = view instanceof ImageView ? view : null;
        this.url = (url != null && !url.equals("") ? url : "");
        // Uses the caller's display builder instead of a new one, so later changes made through
        // getDisplayImageOptionsBuilder affect that same builder.
        this.displayBuilder=builder;
        if (url == null || url.equals(""))
            throw new Exception("view is not ImageView or url maybe null");
    }


    public ImageLoaderConfiguration.Builder getImageLoaderConfigurationBuilder(){
        return this.configBuilder;
    }

    public DisplayImageOptions.Builder getDisplayImageOptionsBuilder(){
        return this.displayBuilder;
    }

    /**
     * 初始化方法
     * @return
     */
    public ImageLoaderProxy onInit(ImageLoaderConfiguration configuration) {

        // A null configuration falls back to the library default for the application context.
        if (configuration == null)
            configuration = ImageLoaderConfiguration.createDefault(appContext);

        // The singleton is initialized only once per process, so the configuration from the first
        // onInit is used and later ones are ignored.
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(configuration);

        imageLoader = ImageLoader.getInstance();
        return this;
    }

    public ImageLoaderProxy setImageSetting(ImageSetting imageSetting){
        this.imageSetting=imageSetting;
        return this;
    }



    public ImageLoaderProxy toView(){
        // Supplies a default setting with no size, no animation and no rounding when none was set,
        // then returns this for chaining.
        if(imageSetting==null)
            imageSetting=new ImageSetting(null,false,false);



        return this;
    }

    /**
     * Plain holder of display preferences: a target size, an animation flag and a rounding flag.
     */
    public static class ImageSetting {
        /**是否使用圆角进行显示**/
        private boolean isRound;
        /**是否使用渐进动画**/
        private boolean isAnim;

        /**显示尺寸**/
        private ImageSize imageSize;

        public ImageSetting(ImageSize imageSize,boolean isAnim,boolean isRound){
            this.imageSize=imageSize;
            this.isAnim=isAnim;
            this.isRound=isRound;
        }

        public ImageSize getImageSize(){
            return this.imageSize;
        }

        /**
         * Replaces the size with a new ImageSize; a null size passed to the constructor stays null
         * until this method is called.
         */
        public void setImageSize(int w,int h){
            this.imageSize=new ImageSize(w,h);
        }

        public boolean isAnim(){
            return this.isAnim;
        }

        public void setAnim(boolean isAnim){
            this.isAnim=isAnim;
        }

        public void setRound(boolean isRound){
            this.isRound=isRound;
        }

        public boolean isRound(){
            return this.isRound;
        }

    }

}
