/*
 * Invite screen for one class. It reads the class, its teachers and parents, and an optional
 * TeacherRequest from the intent, and builds a "users" list of mobile-keyed maps. Each row either
 * opens a follow-up activity to add parents or teachers by mobile or from contacts, forwarding the
 * same extras plus "users", or shares an invite link to WeChat from a background thread. When a
 * request is present, a notice row and a skip button leading to the main tab are shown as well.
 */
package com.dramenia.pigeon.activities.teacher;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.TeacherRequest;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.SendToWeChat;

import java.util.ArrayList;
import java.util.HashMap;

public class AddMemberActivity extends BaseActivity{
	protected LinearLayout inviteParentLinearLayout;
	protected LinearLayout inviteTeacherLinearLayout;
	protected LinearLayout inviteNoticeLinearLayout;
	
	
	protected LinearLayout inviteTeachersByMobileLinearLayout;
	protected LinearLayout inviteTeachersByContactsLinearLayout;
	
	/**
	 * Row containers looked up in initViews and given click handlers in initListener.
	 */
	protected LinearLayout inviteByMobileLinearLayout;
	protected LinearLayout inviteByContactsLinearLayout;
	protected LinearLayout inviteByWechatLinearLayout;
	protected LinearLayout inviteByWechatTimelineLinearLayout;
	
	
	protected SendToWeChat sender;

	/**
	 * Read from the intent; used for the action bar title and in the shared link and text.
	 */
	protected Clazz clazz;
	/**
	 * The empty list is replaced in initData by the intent extra, which may be null.
	 */
	protected ArrayList<Teacher> teachers = new ArrayList<Teacher>();

	protected ArrayList<Parent> parents = new ArrayList<Parent>();
	
	/**
	 * Holds up to two maps, teachers first and then parents, each keyed by mobile. A map is added
	 * only when its list is non-empty, so index 0 holds the parents when there are no teachers.
	 */
	protected ArrayList<HashMap<String,Object>> users = new ArrayList<HashMap<String,Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);
		
		// initData must run first, because initViews and initActionBar read request and clazz.
		initData();
		initViews();
		initListener();
		initActionBar();
		teacherRequest();
	}

	/**
	 * When non-null, the notice row and the skip button are shown.
	 */
	private TeacherRequest request;
	private String notice =null;
	public void teacherRequest() {
		if(request != null) {
		}
	}
	
	@SuppressWarnings("unchecked")
	private void initData() {
		clazz = (Clazz) getIntent().getSerializableExtra("clazz");
		teachers = (ArrayList<Teacher>) getIntent().getSerializableExtra(
				"teachers");
		parents = (ArrayList<Parent>) getIntent().getSerializableExtra(
				"parents");
		request = (TeacherRequest)getIntent().getSerializableExtra("request");
		
		sender = new SendToWeChat(this);
		
		if(teachers != null && !teachers.isEmpty())
		{
			HashMap<String,Object> teachersHashMap = new HashMap<String,Object>();
			for (Teacher teacher : teachers) {
				// Two people with the same mobile share one key, so the later one wins.
				teachersHashMap.put(teacher.getMobile(),teacher);
			}
			users.add(teachersHashMap);
		}
		
		if(parents != null && !parents.isEmpty())
		{
			HashMap<String,Object> parentsHashMap = new HashMap<String,Object>();
			for (Parent parent : parents) {
				parentsHashMap.put(parent.getMobile(),parent);
			}
			users.add(parentsHashMap);
		}
	}
	
	protected void initViews() {
		inviteByMobileLinearLayout = (LinearLayout) findViewById(R.id.rl_invite_by_mobile);
		inviteByContactsLinearLayout = (LinearLayout) findViewById(R.id.rl_invite_by_mobile_contacts);
		inviteByWechatLinearLayout =  (LinearLayout) findViewById(R.id.rl_invite_parents_by_wechat);
		inviteByWechatTimelineLinearLayout =  (LinearLayout) findViewById(R.id.rl_invite_parents_by_wechat_share);
		
		inviteTeachersByMobileLinearLayout =  (LinearLayout) findViewById(R.id.rl_invite_teachers_by_mobile);
		inviteTeachersByContactsLinearLayout =  (LinearLayout) findViewById(R.id.rl_invite_teachers_by_mobile_contacts);
		
		inviteParentLinearLayout = (LinearLayout)findViewById(R.id.ll_invite_parent);
		inviteTeacherLinearLayout = (LinearLayout)findViewById(R.id.ll_invite_teacher);
		inviteNoticeLinearLayout = (LinearLayout)findViewById(R.id.ll_invite_notice);

		inviteParentLinearLayout.setVisibility(View.VISIBLE);
		inviteTeacherLinearLayout.setVisibility(View.VISIBLE);
		inviteByWechatLinearLayout.setVisibility(View.VISIBLE);
		inviteByWechatTimelineLinearLayout.setVisibility(View.VISIBLE);
		// Without a request, the notice row keeps whatever visibility the layout gives it.
		if(request != null) {
			inviteNoticeLinearLayout.setVisibility(View.VISIBLE);
		}
	}

	protected void initListener() {
		
		inviteByMobileLinearLayout.setOnClickListener((v)->startAddParentByMobileActivity());
		inviteByContactsLinearLayout.setOnClickListener((v)->startAddParentByContactActivity());
		inviteByWechatLinearLayout.setOnClickListener((v)->shareToWxFriend());
		inviteByWechatTimelineLinearLayout.setOnClickListener((v)->shareToWxTimeline());
		
		inviteTeachersByMobileLinearLayout.setOnClickListener((v)->startAddTeacherByMobileActivity());
		inviteTeachersByContactsLinearLayout.setOnClickListener((v)->startAddTeacherByContactActivity());
	}

	protected void initActionBar() {
		
		if(request != null) {
			// In request mode the left button is hidden and the right one skips to the main tab,
			// using clazz's name as the title.
			customizeActionBar().setRightButtonVisibility(View.VISIBLE).setLeftButtonVisibility(View.INVISIBLE)
			.setTitle(clazz.getName())
			.setRightButtonText(getResources().getString(R.string.skip))
			.setRightButtonClickListener((v)->{
					    	// Implicit intent matched by action string and by the app package as
					    	// category. NEW_TASK together with CLEAR_TASK drops the existing task,
					    	// so back does not return here.
					    	Intent i = new Intent("com.dramenia.pigeon.MainTabActivity");
					    	i.addCategory(getPackageName());
					    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					    	startActivity(i);
					} 
			)
			.show();
		}else {
			customizeActionBar().setRightButtonVisibility(View.INVISIBLE)
			.show();
		}
    	
	}

	/**
	 * The start methods forward the raw extras of this activity's own intent, not the fields, plus
	 * the users list.
	 */
	protected void startAddParentByMobileActivity() {
		Intent intent = new Intent(AddMemberActivity.this,
				AddParentByMobileActivity.class);
		intent.putExtra("clazz", getIntent().getSerializableExtra("clazz"));
		intent.putExtra("teachers", getIntent().getSerializableExtra("teachers"));
		intent.putExtra("parents", getIntent().getSerializableExtra("parents"));
		intent.putExtra("users", users);
		startActivity(intent);
	}

	protected void startAddParentByContactActivity() {
		Intent intent = new Intent(AddMemberActivity.this,
				AddParentByContactsActivity.class);
		intent.putExtra("clazz", getIntent().getSerializableExtra("clazz"));
		intent.putExtra("teachers", getIntent().getSerializableExtra("teachers"));
		intent.putExtra("parents", getIntent().getSerializableExtra("parents"));
		intent.putExtra("users", users);
		startActivity(intent);
	}
	
	protected void startAddTeacherByMobileActivity() {
		Intent intent = new Intent(AddMemberActivity.this,
				AddTeacherByMobileActivity.class);
		intent.putExtra("clazz", getIntent().getSerializableExtra("clazz"));
		intent.putExtra("teachers", getIntent().getSerializableExtra("teachers"));
		intent.putExtra("parents", getIntent().getSerializableExtra("parents"));
		intent.putExtra("users", users);
		startActivity(intent);
	}

	protected void startAddTeacherByContactActivity() {
		Intent intent = new Intent(AddMemberActivity.this,
				AddTeacherByContactsActivity.class);
		intent.putExtra("clazz", getIntent().getSerializableExtra("clazz"));
		intent.putExtra("teachers", getIntent().getSerializableExtra("teachers"));
		intent.putExtra("parents", getIntent().getSerializableExtra("parents"));
		intent.putExtra("users", users);
		startActivity(intent);
	}
	
	/**
	 * The teacher is fetched on a new thread. If getTeacher throws or returns null, the stack
	 * trace is printed and nothing is shared.
	 */
	private void shareToWxFriend() {
		new Thread(){

			@Override
			public void run() {
				Teacher teacher = null;
				
					try {
						teacher = UserService.getInstance().getTeacher();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					if(teacher != null) {
						
						// Names are URL-encoded and the class id is appended raw, giving
						// "<AppConfig.url>/submitrequest.html?username=…&schoolname=…&class=<id>&classname=…".
						StringBuilder url = new StringBuilder(AppConfig.url + "/submitrequest.html?");
						
							url.append("username=" + Uri.encode(teacher.getName()));
							url.append("&schoolname=" + Uri.encode(clazz.getSchool().getName()));
							url.append("&class=" + clazz.getId());
							url.append("&classname=" + Uri.encode(clazz.getName()));
							
							String title = "来自"+teacher.getName()+"老师的分享";
							String message	= teacher.getName() + "老师邀请您加入"+ clazz.getSchool().getName()+"-"+clazz.getName() +", 填写简单信息即可申请加入班级";
							// This call differs from shareToWxTimeline only in its first argument,
							// false here and true there.
							sender.sendWebPages(false, true, url.toString(),
									title, message);
						
					}
			}
			
		}.start();
	}
	
	/**
	 * Same link, title and message as shareToWxFriend, sent with true as the first argument.
	 */
	private void shareToWxTimeline() {
		new Thread(){

			@Override
			public void run() {
				Teacher teacher = null;
				
					try {
						teacher = UserService.getInstance().getTeacher();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					if(teacher != null) {
						
						StringBuilder url = new StringBuilder(AppConfig.url + "/submitrequest.html?");
						
							url.append("username=" + Uri.encode(teacher.getName()));
							url.append("&schoolname=" + Uri.encode(clazz.getSchool().getName()));
							url.append("&class=" + clazz.getId());
							url.append("&classname=" + Uri.encode(clazz.getName()));
							
							String title = "来自"+teacher.getName()+"老师的分享";
							String message	= teacher.getName() + "老师邀请您加入"+ clazz.getSchool().getName()+"-"+clazz.getName() +", 填写简单信息即可申请加入班级";
							sender.sendWebPages(true, true, url.toString(),
									title, message);
					}
			}
			
		}.start();
	}
}
