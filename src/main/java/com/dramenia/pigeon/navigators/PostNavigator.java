/*
 * Routes the user to the post feed and reloads it. From the main tab it selects the post tab; at
 * the feed it clears the application's navigator and reloads the listing. The MainTabActivity key
 * here is the class from the parent activities package. Other BaseActivity screens without a
 * parent activity are finished.
 */
package com.dramenia.pigeon.navigators;

import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.activities.PostFeedActivity;
import com.dramenia.pigeon.activities.parent.MainTabActivity;
import com.dramenia.pigeon.activities.teacher.PostActivity;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.utils.LogDog;

public class PostNavigator extends Navigator {

    public PostNavigator() {
        this.register(new ActivityNavigating<MainTabActivity>() {
            @Override
            public void navigateFrom(MainTabActivity activity) {
                PostNavigator.this.navigateFrom(activity);
            }
        });

        this.register(new ActivityNavigating<PostFeedActivity>() {
            @Override
            public void navigateFrom(PostFeedActivity activity) {
                PostNavigator.this.navigateFrom(activity);
            }
        });

        // No overload takes PostActivity by that exact type, so this call binds to the most
        // specific shown overload that PostActivity is assignable to.
        this.register(new ActivityNavigating<PostActivity>() {
            @Override
            public void navigateFrom(PostActivity activity) {
                PostNavigator.this.navigateFrom(activity);
            }
        });



    }

    ;

    @Override
    public void navigateFrom(BaseActivity activity) {
        if (activity.getParent() == null) {
            activity.finish();
        }
    }

    public void navigateFrom() {

    }

    public void navigateFrom(MainTabActivity activity) {
        LogDog.i("--------MainTabActivityPost--------");
        activity.selectPostActivity();
    }

    /**
     * The feed is the destination: the navigator is cleared, and then the feed's reload runs.
     */
    public void navigateFrom(PostFeedActivity activity) {
        LogDog.i("--------FeedPost11--------");
        PigeonApplication.getInstance().clearNavigator();
        activity.reloadListener();
    }
}
