/*
 * Confirmation screen shown after a post is sent: it lists the classes the post reached and offers
 * sharing a link to it on WeChat. The post comes from the "post" intent extra in initData, which
 * must run before initViews because the tip text is built from the post's classes. Each share
 * builds a page URL and title and sends it on a new thread, and the right action bar button
 * returns to the main tab screen.
 */
package com.dramenia.pigeon.activities.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Post;
import com.dramenia.pigeon.utils.SendToWeChat;

public class SharePostActivity extends BaseActivity {
	private Post post;
	private TextView tipsTextView;
	private LinearLayout shareToWxFriendLinearLayout;
	private LinearLayout shareToWxTimelineLinearLayout;
	
	private SendToWeChat sender;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_post);
		initData();
		initActionBar();
		initViews();
		initListeners();
	}
	
	protected void initData() {
		post = (Post) getIntent().getSerializableExtra("post");
		sender = new SendToWeChat(this);
	}
	
	private void initActionBar(){
		customizeActionBar()
			.setLeftButtonVisibility(View.INVISIBLE)
			.setRightButtonClickListener(v -> startMainTabActivity())
			.show();
		
	}
	
	private void initViews(){
		tipsTextView = (TextView) findViewById(R.id.tv_tips);
		// For classes A and B the text reads 此条通知已发送至 “A”，“B” 的全体家长; an empty class list leaves
		// only the prefix and suffix.
		tipsTextView.setText(getAllClassName());
		
		shareToWxFriendLinearLayout = (LinearLayout) findViewById(R.id.ll_share_to_wx_friend);
		shareToWxTimelineLinearLayout = (LinearLayout) findViewById(R.id.ll_share_to_wx_timeline);
	}
	
	private void initListeners(){
		shareToWxFriendLinearLayout.setOnClickListener(v -> this.shareToWxFriend());
		shareToWxTimelineLinearLayout.setOnClickListener(v -> this.shareToWxTimeline());
	}
	
	private String getAllClassName(){
		StringBuilder sbClasses = new StringBuilder("此条通知已发送至 ");
		for(int i = 0; i < post.getClasses().size(); i ++){
			sbClasses.append("“");
			sbClasses.append(post.getClasses().get(i).getName());
			sbClasses.append("”");
			// The separator goes between names only, never after the last one.
			if(i != post.getClasses().size()-1){
				sbClasses.append("，");
			}
		}
		sbClasses.append(" 的全体家长");
		return sbClasses.toString();
	}
	
	private void shareToWxFriend(){
		// The post id and author must be non-null, or building the URL and title throws.
		String url = AppConfig.url+"/posts.html?id="+post.getId().toString();
		final String title = "来自" + post.getAuthor().getName() +"老师的通知";
		// sendWebPages runs on its own thread, off the UI thread.
		new Thread(){
			public void run() {
				sender.sendWebPages(false, false, url, title, "");
			};
		}.start();
	}
	
	private void shareToWxTimeline(){
		String url = AppConfig.url+"/posts.html?id="+post.getId().toString();
		final String title = "来自" + post.getAuthor().getName() +"老师的通知";
		new Thread(){
			public void run() {
				// Differs from shareToWxFriend only in the first argument, true here.
				sender.sendWebPages(true, false, url, title, "");
			};
		}.start();
	}
	
	private void startMainTabActivity(){
		Intent intent = new Intent(this, MainTabActivity.class);
		intent.putExtra("isFromSharePostActivity", true);
		// CLEAR_TOP removes screens above an existing main tab screen, and the extra tells it this
		// screen started it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
