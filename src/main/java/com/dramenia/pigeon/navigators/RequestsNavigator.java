/*
 * Routes the user to the teacher's confirm-requests screen and refreshes its list. From the
 * teacher main tab it starts the requests activity. At the confirm-requests activity it clears the
 * application's navigator and refreshes the list of requests awaiting confirmation. Other
 * BaseActivity screens without a parent activity are finished.
 */
package com.dramenia.pigeon.navigators;

import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.activities.teacher.ConfirmRequestsActivity;
import com.dramenia.pigeon.activities.teacher.MainTabActivity;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.utils.LogDog;

public class RequestsNavigator extends Navigator {
    public RequestsNavigator() {
        this.register(new ActivityNavigating<MainTabActivity>() {
            @Override
            public void navigateFrom(MainTabActivity activity) {
                RequestsNavigator.this.navigateFrom(activity);
            }
        });

        this.register(new ActivityNavigating<ConfirmRequestsActivity>() {
            @Override
            public void navigateFrom(ConfirmRequestsActivity activity) {
                RequestsNavigator.this.navigateFrom(activity);
            }
        });
    }

    @Override
    public void navigateFrom(BaseActivity activity) {
        if (activity.getParent() == null) {
            activity.finish();
        }
    }

    public void navigateFrom(MainTabActivity activity) {
        activity.startRequestsActivity();
    }

    /**
     * Clearing before refreshing ends navigation at this screen; this is the only step in this
     * navigator that clears it.
     */
    public void navigateFrom(ConfirmRequestsActivity activity) {
        LogDog.i("--------Qequests-Navigator--------");
        PigeonApplication.getInstance().clearNavigator();
        activity.refreshConfirmRequestsList();
    }
}
