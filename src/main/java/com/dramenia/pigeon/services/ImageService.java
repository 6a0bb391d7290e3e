/*
 * Uploads a local image file to cloud storage and returns the key it was saved under, blocking the
 * calling thread until the upload finishes. It fetches an upload token from the app server, starts
 * the upload with a completion handler, and waits on a latch that the handler releases.
 */
package com.dramenia.pigeon.services;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.ServiceException;
import com.dramenia.pigeon.models.UploadToken;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;

/**
 * 图片Service
 * 
 * 
 */
public class ImageService {

  /**
   * 图片上传，阻塞直到上传结束
   * 
   * @param photoUrl
   *          图片地址
   * @return String
   * @throws Exception
   */
  public String upload(String photoUrl) throws Exception {
    // A null photoUrl skips the upload and returns null.
    String url = null;
    if (photoUrl != null) {
      url = generateUrlPath();
      UploadManager uploadManager = new UploadManager(QiniuUploadService.Config());
      final CountDownLatch latch = new CountDownLatch(1);
      // A one-element array lets the anonymous handler hand the response back, since captured
      // locals must be final.
      final ResponseInfo[] result = new ResponseInfo[1];
      uploadManager.put(photoUrl, url, getToken(), new UpCompletionHandler() {
        @Override
        public void complete(String key, ResponseInfo info, JSONObject response) {
          result[0] = info;
          latch.countDown();
        }
      }, null);
      try {
        latch.await();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      // A missing or failed response becomes a ServiceException carrying the response text.
      if (result[0] == null || !result[0].isOK()) {
        throw new ServiceException(String.valueOf(result[0]));
      }
    }
    return url;
  }

  private String getToken() throws Exception {
    UploadToken uploadToken = new Request<UploadToken>() { } //
    .GET(AppConfig.url + "/photos/uploadTokenNew") //
    .send() //
    .getData();
    return uploadToken.getToken();
  }

  private String generateUrlPath() {
    StringBuffer buffer = new StringBuffer("9ye");
    buffer.append(System.currentTimeMillis());
    return buffer.toString();
  }

}
