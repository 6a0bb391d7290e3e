/*
 * Steers the app, one activity per navigate call, toward a chat with the given user. From the main
 * tab it selects the chat history tab, and from chat history it opens a chat with the user. In a
 * chat, it either clears the application's navigator, when that chat is already with the user, or
 * finishes the screen. Any other BaseActivity is finished when it has no parent activity.
 */
package com.dramenia.pigeon.navigators;

import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.activities.ChatHistoryActivity;
import com.dramenia.pigeon.activities.MainTabActivity;
import com.dramenia.pigeon.chat.ChatActivity;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.utils.LogDog;

public class ChatNavigator extends Navigator {
    private User user;

    public ChatNavigator(User user) {
        this.user = user;
        this.register(new ActivityNavigating<MainTabActivity>() {
            @Override
            public void navigateFrom(MainTabActivity activity) {
                ChatNavigator.this.navigateFrom(activity);
            }
        });

        this.register(new ActivityNavigating<ChatHistoryActivity>() {
            @Override
            public void navigateFrom(ChatHistoryActivity activity) {
                ChatNavigator.this.navigateFrom(activity);
            }
        });

        this.register(new ActivityNavigating<ChatActivity>() {
            @Override
            public void navigateFrom(ChatActivity activity) {
                ChatNavigator.this.navigateFrom(activity);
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
        LogDog.i("--------Chat--------");
        activity.selectChatHistoryActivity();
    }

    public void navigateFrom(ChatHistoryActivity activity) {
        activity.startChatActivity(user);
    }

    /**
     * A matching username means the destination is reached, so the application's navigator is
     * cleared; a chat with anyone else is finished instead.
     */
    public void navigateFrom(ChatActivity activity) {
        if (user.getUsername().equals(activity.getToChatUsername())) {
            PigeonApplication.getInstance().clearNavigator();
        } else {
            activity.finish();
        }
    }
}
