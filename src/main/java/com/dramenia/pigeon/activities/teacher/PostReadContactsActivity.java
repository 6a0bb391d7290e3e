/*
 * Lists the parents who have read a notification, reusing the ClassContactsActivity screen with
 * its right button hidden. The post comes from the intent extra "post", and teachers is left empty
 * so only parents are shown.
 */
package com.dramenia.pigeon.activities.teacher;

import android.os.Bundle;
import android.view.View;

import com.dramenia.pigeon.activities.ClassContactsActivity;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Post;
import com.dramenia.pigeon.services.ParentService;

import java.util.ArrayList;

public class PostReadContactsActivity extends ClassContactsActivity {
    private Post post;
    private ParentService parentService = new ParentService();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setEmptyViewTips("无已读通知的家长");
    }

    @Override
    protected void initActionBar(){
        super.initActionBar();
        customizeActionBar()
                .setRightButtonVisibility(View.INVISIBLE)
                .show();
    }
    @Override
    protected void initData(){
        post = (Post)this.getIntent().getSerializableExtra("post");
    }
    @Override
    public void loadInBackground() throws Exception{
        super.loadInBackground();
        teachers = new ArrayList<>();
        ArrayList<Parent> result = parentService.findReadPost(post);
        // A null result becomes an empty list, so refreshView always gets a non-null list and can
        // show the empty tip.
        if(result == null){
            parents = new ArrayList<Parent>();

        }else {
            parents = result;
        }
        // Refresh is posted through mHandler only after both lists are assigned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        });

    }
}
