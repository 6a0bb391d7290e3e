/*
 * Keeps one process-wide copy of the pending kid and teacher requests fetched from the server, and
 * counts them overall and per class. load() blocks on two GETs, so the code here runs it inside an
 * AsyncTask's background step. confirm() confirms a request in the background, then always ends in
 * add() through remove(), which reloads both lists and then sends the refresh broadcasts. The
 * counting methods read through the getters, which turn a null or empty list into a fresh empty
 * one, so they work before any load has finished. A single ConfirmListener receives confirm's
 * errors and results.
 */
package com.dramenia.pigeon.services;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.ClassRequest;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.KidRequest;
import com.dramenia.pigeon.models.TeacherRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RequestService {

    /**
     * Created on the first getInstance call and kept for the life of the process, so every screen
     * shares the same lists and listener.
     */
    private static RequestService instance;
    /**
     * Null until the first load succeeds; reads go through the getters for that reason. A load
     * that throws on the second GET leaves teacherRequests at its previous value while kidRequests
     * is already new.
     */
    private List<KidRequest> kidRequests;
    private List<TeacherRequest> teacherRequests;
    /**
     * Per-class totals cached by getCountByClass, keyed by class id; an entry changes only when
     * that class is counted again.
     */
    public HashMap<Integer, Integer> classCounts = new HashMap<Integer, Integer>();
    /**
     * Scratch total for getCountByClass, reset to zero at the start of each call.
     */
    private int count;
    private int requestCount;
    /**
     * One listener slot: setting a new one replaces the old, and null turns the callbacks off.
     */
    private ConfirmListener confirmListener;

    public static RequestService getInstance() {
        if (instance == null)
            instance = new RequestService();
        return instance;
    }

    private RequestService() {
    }

    /**
     * If the first GET throws, neither field changes and the exception reaches the caller.
     */
    public void load() throws Exception {
        this.kidRequests = new Request<List<KidRequest>>() {
        }.GET(AppConfig.url + "/kids/requests").send().getData();
        this.teacherRequests =
                new Request<List<TeacherRequest>>() {
                }.GET(AppConfig.url + "/teachers/requests").send().getData();
        getAllRequestsCount();
    }



    /**
     * Compares ids with Integer.equals rather than ==, so ids outside the small Integer cache
     * still match. Example: two kid requests and one teacher request in class 7 give 3, which is
     * also stored as classCounts[7] = 3.
     */
    public int getCountByClass(Clazz clazz) {
        count = 0;
        if (getKidRequests() != null && !getKidRequests().isEmpty()) {
            for (KidRequest kidRequest : getKidRequests()) {
                if (kidRequest.getClazz().getId().equals(clazz.getId())) {
                    count++;
                }
            }
        }
        if (getTeacherRequests() != null && !getTeacherRequests().isEmpty()) {
            for (TeacherRequest teacherRequest : getTeacherRequests()) {
                if (teacherRequest.getClazz().getId().equals(clazz.getId())) {
                    count++;
                }
            }
        }
        classCounts.put(clazz.getId(), count);
        return count;
    }

    /**
     * Gives 0 before the first load, since both getters return empty lists for null.
     */
    public int getAllRequestsCount() {
        return getKidRequests().size() + getTeacherRequests().size();
    }

    /**
     * Returns the stored list itself when it has items, so callers share it; otherwise each call
     * returns a new empty list, and anything added to that one is lost.
     */
    public List<KidRequest> getKidRequests() {
        return kidRequests != null && !kidRequests.isEmpty() ? kidRequests : new ArrayList<KidRequest>();
    }

    public List<TeacherRequest> getTeacherRequests() {
        return teacherRequests != null && !teacherRequests.isEmpty() ? teacherRequests : new ArrayList<TeacherRequest>();
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * The listener's UpdateUi gets the confirmed request, or null when confirm threw; the reload
     * runs in both cases.
     */
    public void confirm(final ClassRequest model, final View view) {
        // model.confirm() runs off the main thread. A thrown exception goes to CatchException from
        // that background thread, so the listener must not touch views there.
        new AsyncTask<Void, Void, ClassRequest>() {
            @Override
            protected ClassRequest doInBackground(Void... params) {
                try {
                    model.confirm();
                    return model;
                } catch (Exception e) {
                    if (confirmListener != null)
                        confirmListener.CatchException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ClassRequest classRequest) {
                super.onPostExecute(classRequest);
                // confirmListener is read when the task ends, so a listener swapped in meanwhile
                // gets the result.
                if (confirmListener != null)
                    confirmListener.UpdateUi(classRequest, view);
                remove();
            }
        }.execute();
    }

    /**
     * Only forwards to add(), so a confirm ends with the same reload and broadcasts as any other
     * change.
     */
    private void remove() {
        add();
    }

    // Reloads all requests, then notifies the screens that show them
    public void add() {
        // The broadcasts are sent after the reload finishes, so receivers read the new lists; a
        // failed load still sends them with the old data. The main screen listens locally, the
        // Post, ChatHistory and Photo tabs register on their Context, so theirs go out globally.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    load();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Each action string must exactly match the filter its receiver registers;
                // renaming one on either side stops that screen's refresh without any error.
                Intent intentRequests = new Intent("com.dramenia.pigeon.MainTabActivity");
                LocalBroadcastManager.getInstance(PigeonApplication.getInstance()).sendBroadcast(intentRequests);
                Intent intentRequestsPost = new Intent("com.dramenia.pigeon.activities.PostActivity");
                PigeonApplication.getInstance().sendBroadcast(intentRequestsPost);
                Intent intentRequestsChatHistory = new Intent("com.dramenia.pigeon.teacher.ChatHistoryActivity");
                PigeonApplication.getInstance().sendBroadcast(intentRequestsChatHistory);
                Intent intentRequestsPhoto = new Intent("com.dramenia.pigeon.activities.PhotoActivity");
                PigeonApplication.getInstance().sendBroadcast(intentRequestsPhoto);
            }
        }.execute();


    }

    /**
     * CatchException is called on confirm's background thread; UpdateUi is called on the main
     * thread after the task ends.
     */
    public interface ConfirmListener {
        void CatchException(Exception e);

        void UpdateUi(ClassRequest classRequest, View view);
    }
}
