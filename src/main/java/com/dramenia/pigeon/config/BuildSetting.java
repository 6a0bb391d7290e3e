/*
 * Holds the values of one build configuration file, filled by JSON parsing in AppConfig and read
 * only through getters. AppConfig copies the url, weixin, qiniu_url and qiniu_upload values into
 * its static fields; the other values are only exposed here.
 */
package com.dramenia.pigeon.config;

/**
 * 编译文件类
 */
public class BuildSetting {
	
	/**请求根url*/
	private String url;
	
	/**打包时间*/
	private String setting;
	
	/**百度Key*/
	private String baidumap;
	
	/**环信*/
	private String huanxin;
	
	/**友盟*/
	private String umeng;
	
	/**微信id*/
	private String weixin;
	
	/**极光*/
	private String jpush;
	
	/**七牛*/
	private String qiniu_url;

	/**七牛上传地址*/
	private String qiniu_upload;
	
	/*************************************************
	 * 
	 *	Getter
	 * 
	 *************************************************/

	public String getUrl() {
		return url;
	}

	public String getSetting() {
		return setting;
	}

	public String getBaidumap() {
		return baidumap;
	}

	public String getHuanxin() {
		return huanxin;
	}

	public String getUmeng() {
		return umeng;
	}

	public String getWeixin() {
		return weixin;
	}

	public String getJpush() {
		return jpush;
	}

	public String getQiniuUrl() {
		return qiniu_url;
	}

	public String getQiniuUpload() {
		return qiniu_upload;
	}
}
