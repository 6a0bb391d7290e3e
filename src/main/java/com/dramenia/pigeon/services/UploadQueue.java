/*
 * Uploads photo files with at most count running at once, then records each uploaded file as a
 * Photo on the server. executes moves a task from pending to active and starts its upload. When
 * the upload ends, the completion handler either fails the task or marks it CREATING and creates
 * the Photo in an AsyncTask, whose result moves the task to done or failed. Each of these
 * finishing paths calls executes again, so the queue keeps refilling until nothing is pending.
 * reset puts a task back at the head of pending, and cancel takes it out of the lists.
 */
package com.dramenia.pigeon.services;

import android.os.AsyncTask;

import com.dramenia.pigeon.models.Photo;
import com.dramenia.pigeon.models.Task;
import com.dramenia.pigeon.utils.LogDog;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONObject;

public class UploadQueue {

    /**
     * Tasks the UI still shows: offered and not yet succeeded or cancelled; failed tasks stay in
     * it.
     */
    private List<Task> allTasks = new LinkedList<Task>();
    private LinkedList<Task> pendingTasks = new LinkedList<Task>();
    private Queue<Task> activeTasks = new LinkedList<Task>();
    private List<Task> doneTasks = new LinkedList<Task>();
    private List<Task> failedTasks = new LinkedList<Task>();
    private UploadManager uploadManager;
    private int count;
    private String photoUploadToken;

    /**
     * count caps the number of concurrent uploads; the same token goes with every put.
     */
    public UploadQueue(int count, String photoUploadToken) {
        this.count = count;
        this.photoUploadToken = photoUploadToken;
        // With these settings a 1 MB file, being over the 512 KB threshold, goes up as four 256 KB
        // chunks, while a 400 KB file goes up in one piece.
        Configuration config = new Configuration.Builder()
                .chunkSize(256 * 1024)   // 分片上传时，每片的大小
                .putThreshhold(512 * 1024)  // 启用分片上传阀值
                .connectTimeout(30) // 链接超时
                .responseTimeout(120) // 服务器响应超时
                .build();
        uploadManager = new UploadManager(config);
    }

    private String generateUrlPath() {
        // Key is based on the current time in milliseconds and a random part, so uploads started
        // in the same millisecond get keys of their own.
        return "9ye" + System.currentTimeMillis() + UUID.randomUUID();
    }

    public void offer(Task task) {
        this.pendingTasks.offer(task);
        allTasks.add(task);
    }

    /**
     * Tops the active list up to count. Example: count 2 with one active starts one more. Each
     * upload gets a fresh key, and the file is read from the task's image url.
     */
    public void executes() throws Exception {
        if (pendingTasks.size() == 0) {
            return;
        }
        for (int i = activeTasks.size(); i < count; i++) {
            Task task = poll();
            if (task == null) {
                return;
            }
            task.start();
            activeTasks.offer(task);
            String key = generateUrlPath();
            File data = new File(task.getImageUrl());
            uploadManager.put(data, key, photoUploadToken, new CompletionHandler(task), UploadOption(task));
        }
    }

    /**
     * Progress percentages are passed to the task. The cancellation signal is checked by the
     * upload manager, so an upload whose task status becomes CANCELLED stops.
     */
    private UploadOptions UploadOption(final Task task) {
        return new UploadOptions(null, null, false,
                new UpProgressHandler() {
                    public void progress(String key, double percent) {
                        task.progress(percent);
                    }
                }, new UpCancellationSignal() {
            public boolean isCancelled() {
                return task.getStatus() == Task.Status.CANCELLED;
            }
        });
    }

    private Task poll() {
        return pendingTasks.poll();
    }

    public List<Task> getAllTasks() {
        return allTasks;
    }

    public void setAllTasks(List<Task> allTasks) {
        this.allTasks = allTasks;
    }

    /**
     * A null response means the upload did not succeed: the task is failed and its slot goes to
     * the next pending one. Otherwise the task stays in activeTasks while its Photo is created, so
     * it keeps its slot until createPhoto finishes.
     */
    public void isFailure(Task task, String key, JSONObject response) {
        if (response == null) {
            failedTasks.add(task);
            activeTasks.remove(task);
            task.failed(null);
            try {
                executes();
            } catch (Exception e) {
                e.printStackTrace();
                LogDog.i(e);
            }
        } else {
            task.setStatus(Task.Status.CREATING);
            createPhoto(task, key);
        }
    }

    /**
     * push puts the task at the head of pending, so a retried upload goes before tasks that have
     * waited longer.
     */
    public void reset(Task task) {
        pendingTasks.push(task);
        failedTasks.remove(task);
        task.reset();
        try {
            executes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The list the task is removed from depends on its current status; a task in any other state,
     * such as CREATING, is left where it is.
     */
    public void cancel(Task task) {
        if (task.getStatus() == Task.Status.ONGOING) {
            activeTasks.remove(task);
            allTasks.remove(task);
            task.cancelled();
        } else if (task.getStatus() == Task.Status.PENDING) {
            pendingTasks.remove(task);
            allTasks.remove(task);
            task.cancelled();
        }else if(task.getStatus() == Task.Status.FAILED){
            failedTasks.remove(task);
            allTasks.remove(task);
            task.cancelled();
        }
    }

    private class CompletionHandler implements UpCompletionHandler {
        private Task task;
        public CompletionHandler(Task task) {
            this.task = task;
        }

        /**
         * Called when an upload ends, with the key that was used for it.
         */
        public void complete(String key, ResponseInfo info, JSONObject response) {
            LogDog.i(key + "," + info + "," + response);
            isFailure(task, key, response);
        }
    }

    /**
     * The Photo's image url ends with the same key the file was uploaded under, and its message
     * comes from the task's Photo, or is empty when the task has none.
     */
    private void createPhoto(final Task task, final String key) {
        new AsyncTask<Void, Void, Photo>() {
            @Override
            protected Photo doInBackground(Void... params) {
                PhotoService service = new PhotoService();
                Photo photo = new Photo();
                photo.setImagerUrl("http://photos.example/" + key);
                photo.setMessage(task.getPhoto() == null ? "" : task.getPhoto().getMessage());//任务里带有的描述
                LogDog.i(photo.getMessage());
                try {
                    photo = service.create(photo);
                } catch (Exception e) {
                    e.printStackTrace();
                    // null, so onPostExecute fails the task once, on the main thread
                    photo = null;
                }
                return photo;
            }

            @Override
            protected void onPostExecute(Photo photo) {
                super.onPostExecute(photo);
                // A failed create moves the task to failed and keeps it in allTasks so it can be
                // reset. Success moves it to done and drops it from allTasks before task.succeed
                // is called.
                if (photo == null) {
                    failedTasks.add(task);
                    activeTasks.remove(task);
                    task.failed(null);
                } else {
                    doneTasks.add(task);
                    activeTasks.remove(task);
                    allTasks.remove(task);
                    task.succeed(photo);
                }
                try {
                    executes();
                } catch (Exception e) {
                    e.printStackTrace();
                    LogDog.i(e);
                }
            }
        }.execute();
    }
}
