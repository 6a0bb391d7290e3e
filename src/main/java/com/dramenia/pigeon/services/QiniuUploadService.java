/*
 * Uploads one file to Qiniu storage as soon as an instance is constructed, and the outcome is
 * delivered to the given UpCompletionHandler. The upload options forward progress to the Task and
 * poll its status, so setting the task to CANCELLED stops the transfer.
 */
package com.dramenia.pigeon.services;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Task;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;

public class QiniuUploadService {
    private UploadManager uploadManager;

    /**
     * Files above 512 KiB are sent in 256 KiB chunks; the timeouts are in seconds.
     */
    public static Configuration Config() {
        return new Configuration.Builder()
                .chunkSize(256 * 1024)
                .putThreshhold(512 * 1024)
                .connectTimeout(30)
                .responseTimeout(120)
                .zone(zone())
                .build();
    }

    /**
     * The upload host, read with the app's config (conf_release "qiniu_upload").
     */
    public static Zone zone() {
        // The same address serves as both the primary and the backup upload host.
        ServiceAddress address = new ServiceAddress(AppConfig.uploadUrl);
        return new Zone(address, address);
    }


    public QiniuUploadService(File data, String key, String photoUploadToken, Task task, UpCompletionHandler upCompletionHandler) {
        this.uploadManager = new UploadManager(Config());
        uploadManager.put(data, key, photoUploadToken, upCompletionHandler, UploadOption(task));
    }

    private UploadOptions UploadOption(final Task task) {
        // No extra params, no MIME type and no CRC check; only progress and cancellation are wired
        // to the task.
        return  new UploadOptions(null, null, false,
                new UpProgressHandler(){
                    public void progress(String key, double percent){
                        task.progress(percent);
                    }
                }, new UpCancellationSignal(){
            public boolean isCancelled(){
                return task.getStatus() == Task.Status.CANCELLED;
            }
        });
    }
}
