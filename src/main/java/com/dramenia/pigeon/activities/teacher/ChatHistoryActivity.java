/*
 * Teacher version of the chat history screen, which sets up a teacher action bar, shows an
 * empty-state panel and sorts conversations newest first. It keeps the left button's new-request
 * badge up to date through joinRequest, which runs when the action bar is set up, on every resume
 * and whenever a matching broadcast arrives. The broadcast receiver is registered in initReceiver
 * and unregistered in onDestroy.
 */
package com.dramenia.pigeon.activities.teacher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.services.RequestService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatHistoryActivity extends
		com.dramenia.pigeon.activities.ChatHistoryActivity {
	private RequestsBroadcastReceiver requestsReceiver;

	@Override
	protected void initActionBar() {
		customizeActionBar()
				.setRightButtonText("找家长")
				.setRightButtonClickListener((View v) -> startContactsParentActivity())
                .setLeftButtonIcon(R.drawable.ic_sb_open_20x18).setLeftButtonText("")
                .setLeftButtonClickListener((View v) -> openOrCloseLeft());
        joinRequest();
	}

    @Override
    protected void onResume(){
        super.onResume();
        joinRequest();
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Checked for null because the receiver exists only after initReceiver has run.
		if (requestsReceiver != null) {
			unregisterReceiver(requestsReceiver);
		}
	}


	@Override
	protected void sortConversationByLastChatTime(
			List<Pair<Long, EMConversation>> conversationList) {
		// An empty list shows the no-result panel with the teacher tip and hides the list;
		// otherwise the panel is hidden.
		if(conversationList.size()==0){
			findViewById(R.id.rl_no_result).setVisibility(View.VISIBLE);
			TextView tv_no_result =  (TextView)findViewById(R.id.rl_no_result).findViewById(R.id.tv_no_message_tip);
			tv_no_result.setText(getResources().getString(R.string.teacher_no_message_tips));
			listView.setVisibility(View.GONE);
		}
		else{
			findViewById(R.id.rl_no_result).setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
		
		// Sorts by the Long key in descending order, so a pair with 200 comes before one with 100.
		Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
			@Override
			public int compare(final Pair<Long, EMConversation> con1, final Pair<Long, EMConversation> con2) {

                // Using == on Long compares references, so the longValue check is what catches
                // equal values held in different objects.
                if(con1.first == con2.first || con1.first.longValue() == con2.first.longValue()){
                    return 0;
                }else if(con2.first > con1.first){
                    return 1;
                }else{
                    return -1;
                }
			}

		});
	}

	 @Override
	 protected void initReceiver() {

		 super.initReceiver();

		requestsReceiver = new RequestsBroadcastReceiver();
        // Any broadcast with this action makes the receiver refresh the request badge.
        IntentFilter intentFilter_Request = new IntentFilter("com.dramenia.pigeon.teacher.ChatHistoryActivity");
        registerReceiver(requestsReceiver, intentFilter_Request);

	 }

    private class RequestsBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			joinRequest();

		}
	
    }

    private void joinRequest(){
        // The badge is shown only while at least one request is pending; a count of 0 hides it.
        int count = RequestService.getInstance().getAllRequestsCount();
        customizeActionBar().setLeftNewRequestMsg(count > 0).show();
    }

}
