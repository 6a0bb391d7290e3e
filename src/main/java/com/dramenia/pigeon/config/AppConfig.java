/*
 * Holds the app's endpoint settings in static fields, which start from built-in values and are
 * overwritten from a JSON file in assets. initEnvironment always loads the release file, while
 * selectEnvironment maps the enum to one of three file names and loads that file. readAssetsFile
 * parses the whole file through JSONUtils into a BuildSetting, and updateAppConfig copies four of
 * its values over the fields. Any failure is only printed, so the previous values stay in place.
 */
package com.dramenia.pigeon.config;

import android.content.Context;

import com.dramenia.pigeon.utils.JSONUtils;

import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class AppConfig {
	
	/**
	 * 编译访问的url
	 */
	public static String url = "http://api.test.school-app.example/v1.1";
	
	/**
	 * 七牛图片服务器url
	 */
	public static String photoUrl = "http://photos.school-app.example/";
	
	/**
	 * 微信应用的唯一标示
	 */
	public static String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";

	/**
	 * 七牛上传地址
	 */
	public static String uploadUrl = "http://upload.photos.school-app.example";
	
	/** 
     * 开发环境状态 
     */  
	public enum SelectConfig{  
		develop,
		test,
		produce
    }
    
    /** 
     * 初始化编译模式（默认正式版） 
     */  
    public static void initEnvironment(Context context){
        //正式版本 
        String config_temp = "conf_release" ;
        readAssetsFile(context,config_temp);
    }
    
    /** 
     * 选择编译模式
     * @param context
     * @param mSelectConfig
     */
    public static void selectEnvironment(Context context,SelectConfig mSelectConfig){
        String config_temp = "" ;
        switch(mSelectConfig){
            case develop:
            	//开发环境 
	            config_temp = "conf_debug" ;
                break;
            case test:
            	//测试环境 
            	config_temp = "conf_QA" ;
                break;
            case produce:
            	//正式版本 
            	config_temp = "conf_release" ;
                break;
            default:
                break;
        }
        readAssetsFile(context,config_temp);
    }
    
    /**
     * 读取本地配置文件 assets - conf 
     */
	private static void readAssetsFile(Context context,String fileName){
		try (InputStream in = context.getResources().getAssets().open(fileName)) {
			// available() is taken as the full file size, and a single read fills the buffer from
			// it.
			int length = in.available();  
			byte[] buffer = new byte[length]; 
			in.read(buffer); 
			String result = EncodingUtils.getString(buffer, "UTF-8");
			JSONUtils<BuildSetting> mSetting = new JSONUtils<BuildSetting>(result){};
			updateAppConfig(mSetting);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 读取并覆盖本地配置
	 * 
	 * @param buildSetting
	 */
	private static void updateAppConfig(JSONUtils<BuildSetting> buildSetting) {
		// Assigns the four fields in order; if a call throws partway, the fields already assigned
		// keep their new values and readAssetsFile prints the error.
		url = buildSetting.JSONStringToObject().getUrl();
		photoUrl = buildSetting.JSONStringToObject().getQiniuUrl();
		WX_APP_ID = buildSetting.JSONStringToObject().getWeixin();
		uploadUrl = buildSetting.JSONStringToObject().getQiniuUpload();
	}
}
