/*
 * Parent-side version of the shared conversation list screen. It sets its own action bar buttons.
 * When the base class passes in the conversation pairs, it switches between the empty-state view
 * and the list, then sorts the pairs newest first by their Long key.
 */
package com.dramenia.pigeon.activities.parent;

import android.util.Pair;
import android.view.View;

import com.easemob.chat.EMConversation;
import com.dramenia.pigeon.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// 会话列表页面
public class ChatHistoryActivity extends com.dramenia.pigeon.activities.ChatHistoryActivity {

    @Override
    protected void initActionBar() {
        // The right button opens the teacher contacts screen, and the left button, which shows
        // only an icon, calls openOrCloseLeft.
        customizeActionBar()
                .setRightButtonText("找老师")
                .setRightButtonClickListener(v -> startContactsTeacherActivity())
                .setLeftButtonIcon(R.drawable.ic_sb_open_20x18)
                .setLeftButtonText("")
                .setLeftButtonClickListener(v -> openOrCloseLeft());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void sortConversationByLastChatTime(List<Pair<Long, EMConversation>> conversationList) {
        // Visibility is set both ways on every call, so a list that goes from empty to non-empty
        // shows the list again.
        if (conversationList.size() == 0) {
            findViewById(R.id.rl_no_result).setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.rl_no_result).setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

        }

        // 按最后聊天时间倒序排列
        Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
            @Override
            public int compare(final Pair<Long, EMConversation> con1, final Pair<Long, EMConversation> con2) {

                // For boxed Longs, == is true only for the same object, so equals is needed to
                // catch equal values held in different objects.
                if (con1.first == con2.first || con1.first.equals(con2.first)) {
                    return 0;
                } else if (con2.first > con1.first) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
    }
}
