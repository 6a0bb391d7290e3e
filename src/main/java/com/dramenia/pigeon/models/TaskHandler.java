/*
 * Callbacks for a task's lifecycle: start, success with the resulting photo, failure, progress,
 * cancellation and reset.
 */
package com.dramenia.pigeon.models;

public interface TaskHandler {

    public void onStarted(Task task);

    public void onSuccess(Task task, Photo photo);

    public void onFailure(Exception ex, Task task);

    public void onProgress(Task task, double progress);

    public void onCancelled(Task task);

    public void onReset(Task task);
}
