/*
 * Holds the state of one photo upload (its image URL, status, progress and resulting photo) and
 * reports each change to an optional listener. The start, failed, succeed, progress, cancelled and
 * reset methods each update the state first and then call the matching listener method, so a
 * listener that reads the task sees the new value. With no listener set, they only update the
 * state.
 */
package com.dramenia.pigeon.models;

public class UploadPhotoTask extends Model {

    private String imageUrl;
    /**
     * Null until a transition method or setStatus sets it; neither constructor assigns it.
     */
    private Status status;
    private double progress;
    private Listener listener;
    private Photo photo;

    public static interface Listener {
        public void onStarted(UploadPhotoTask task);

        public void onSuccess(UploadPhotoTask task, Photo photo);

        public void onFailure(Exception ex, UploadPhotoTask task);

        public void onProgress(UploadPhotoTask task, double progress);

        public void onCancelled(UploadPhotoTask task);

        public void onReset(UploadPhotoTask task);
    }

    public static enum Status {
        PENDING, START, SUSPEND, SUCCEED, FAILED, CANCELLED, ONGOING, CREATE
    }

    ;

    public UploadPhotoTask() {

    }

    public UploadPhotoTask(String url) {
        this.setImageUrl(url);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Listener getListener() {
        return this.listener;
    }

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public void start() {
        this.status = Status.ONGOING;
        if (this.listener != null) {
            this.listener.onStarted(this);
        }
    }

    public void failed(Exception ex) {
        this.status = Status.FAILED;
        if (this.listener != null) {
            this.listener.onFailure(ex, this);
        }
    }

    /**
     * Only the listener receives the photo; the photo field is left as it was, so a caller that
     * wants it kept on the task must call setPhoto.
     */
    public void succeed(Photo photo) {
        this.status = Status.SUCCEED;
        if (this.listener != null) {
            this.listener.onSuccess(this, photo);
        }
    }

    /**
     * Changes progress without touching status, so the task stays in whatever status it already
     * had.
     */
    public void progress(double progress) {
        this.setProgress(progress);
        if (this.listener != null) {
            this.listener.onProgress(this, progress);
        }
    }

    public void cancelled() {
        this.status = Status.CANCELLED;
        if (this.listener != null) {
            this.listener.onCancelled(this);
        }
    }

    /**
     * Returns the task to PENDING with progress 0; for example, a FAILED task at 0.6 becomes
     * PENDING at 0.
     */
    public void reset() {
        this.status = Status.PENDING;
        this.progress = 0;
        if (this.listener != null) {
            this.listener.onReset(this);
        }
    }

}
