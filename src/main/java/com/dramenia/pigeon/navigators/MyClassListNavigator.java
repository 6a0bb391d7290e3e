/*
 * Routes the user to the class list screen and shows a message there. From the main tab it starts
 * the class list activity. On reaching that activity it clears the application's navigator and
 * shows the stored message in a dialog. Other BaseActivity screens without a parent activity are
 * finished.
 */
package com.dramenia.pigeon.navigators;

import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.activities.MainTabActivity;
import com.dramenia.pigeon.activities.MyClassListActivity;
import com.dramenia.pigeon.chat.PigeonApplication;

public class MyClassListNavigator extends Navigator {
    private String message;

    public MyClassListNavigator(String message) {
        this.message = message;
        this.register(new ActivityNavigating<MainTabActivity>() {
            @Override
            public void navigateFrom(MainTabActivity activity) {
                MyClassListNavigator.this.navigateFrom(activity);
            }
        });

        this.register(new ActivityNavigating<MyClassListActivity>() {
            @Override
            public void navigateFrom(MyClassListActivity activity) {
                MyClassListNavigator.this.navigateFrom(activity);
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
            activity.startMyClassListActivity();
    }

    public void navigateFrom(MyClassListActivity activity) {
        // The message is shown only at this final step, right after the navigator is cleared.
        PigeonApplication.getInstance().clearNavigator();
        activity.myClassShowMessageDialog(message);
    }

}
