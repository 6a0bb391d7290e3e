/*
 * Shows the confirmation screen for a class request, reading the request from the launching intent
 * through a model holder. onCreate builds the holder, submits the request in the background when
 * the screen was opened from class creation, and then sets up the action bar and tip texts from
 * two boolean intent extras. A submit that fails with an ApplicationException becomes a dialog
 * that closes the screen. Every action bar variant shows the request's class and school names, and
 * its right button jumps back to the main tab screen.
 */
package com.dramenia.pigeon.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.ApplicationException;
import com.dramenia.pigeon.models.ClassRequest;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Kid;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.utils.ModelHolder;

public class RequestSuccessActivity extends BaseActivity{
    private RequestSuccessModelHolder requestHolder;

    private TextView mainTipsTextView;
    private TextView subTipsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_success);

        // The holder must exist before initUpdate and initActionBar run, because both read the
        // class request from it.
        requestHolder = new RequestSuccessModelHolder(this);

        initUpdate();
        initActionBar();
        initViews();
    }

    private void initViews() {
        // With the "ProfileActivity" extra, the main tip changes to the class-created text and the
        // sub tip is removed. Without it, the left action bar button is hidden instead.
        if (getIntent().getBooleanExtra("ProfileActivity", false)) {
            mainTipsTextView = (TextView) findViewById(R.id.tv_main_tips);
            subTipsTextView = (TextView) findViewById(R.id.tv_sub_tips);
            mainTipsTextView.setText(getResources().getString(R.string.create_class_success));
            subTipsTextView.setVisibility(View.GONE);
        } else {
            customizeActionBar().setLeftButtonVisibility(View.INVISIBLE);
        }
    }

    private void initUpdate() {
        // A submit happens only when a request is present and the "isFromCreateClassActivity"
        // extra is true. Otherwise the screen just shows the request.
        if (requestHolder.getClassRequest() != null) {
            customizeActionBar().setRightButtonVisibility(View.INVISIBLE);
            if (getIntent().getBooleanExtra("isFromCreateClassActivity",false)) {
                getServiceWorkerManager().submit();
            }
        }
    }

    protected void initActionBar() {
        // The three branches are: from class creation but not from profile, not from class
        // creation, and from both. They differ in the flags of the return intent.
        if (getIntent().getBooleanExtra("isFromCreateClassActivity",false) && !getIntent().getBooleanExtra("ProfileActivity",false)) {
            customizeActionBar()
                    .setTitle(requestHolder.getClassRequest().getClazz().getName())
                    .setSubTitle(requestHolder.getClassRequest().getSchool().getName())
                    .setRightButtonVisibility(View.VISIBLE)
                    .setLeftButtonVisibility(View.INVISIBLE)
                    .setRightButtonClickListener(v -> {
                        // The main tab screen is reached by an implicit intent whose action is
                        // this string and whose category is the app's package name.
                        Intent intent = new Intent("com.dramenia.pigeon.MainTabActivity");
                        intent.addCategory(getPackageName());
                        // CLEAR_TOP pops any activities above an existing main tab instance, so
                        // the app returns to that instance.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    })
                    .show();
        } else {
            if (!getIntent().getBooleanExtra("isFromCreateClassActivity",false)){
                customizeActionBar()
                        .setTitle(requestHolder.getClassRequest().getClazz().getName())
                        .setSubTitle(requestHolder.getClassRequest().getSchool().getName())
                        .setRightButtonVisibility(View.VISIBLE)
                        .setLeftButtonVisibility(View.INVISIBLE)
                        .setRightButtonClickListener(v -> {
                            Intent intent = new Intent("com.dramenia.pigeon.MainTabActivity");
                            intent.addCategory(getPackageName());
                            // This branch clears the whole task and starts a new one, so the main
                            // tab screen becomes the root and Back cannot reach earlier screens.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        })
                        .show();
            }else {
                customizeActionBar()
                        .setTitle(requestHolder.getClassRequest().getClazz().getName())
                        .setSubTitle(requestHolder.getClassRequest().getSchool().getName())
                        .setLeftButtonVisibility(View.INVISIBLE)
                        .setRightButtonVisibility(View.VISIBLE)
                        .setRightButtonClickListener(v -> {
                            Intent intent = new Intent("com.dramenia.pigeon.MainTabActivity");
                            intent.addCategory(getPackageName());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        })
                        .show();
            }
        }
    }

    @Override
    public void submitInBackground() throws Exception {
        try {
            // UI work from here is posted with runOnUiThread, so this method is expected to run
            // off the UI thread.
            requestHolder.getClassRequest().submit();
        } catch (Exception e) {
            // An ApplicationException is handled here and not rethrown, so the caller sees a
            // normal return. Any other exception propagates.
            if (e instanceof ApplicationException) {
                runOnUiThread(() -> showMessageError(((ApplicationException) e).getError().getMessage()));
            } else {
                throw e;
            }
        }

    }

    private void showMessageError(String message) {
        // Dismissing the dialog also finishes the activity, so a failed submit leaves this screen.
        showMessageDialog(message, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        });
    }

    /**
     * Reads models by key through ModelHolder. The "clazz", "kid" and "parent" models are fetched
     * once and cached in fields, while getClassRequest looks up "request" again on every call.
     */
    private class RequestSuccessModelHolder extends ModelHolder {
        private Kid kid;
        private Clazz clazz;
        private Parent parent;

        public RequestSuccessModelHolder(Activity context) {
            super(context);
        }

        public Clazz getClazz() {
            if (clazz == null) {
                clazz = super.getClazz("clazz");
            }
            return clazz;
        }

        public Kid getKid() {
            if (kid == null) {
                kid = super.getKid("kid");
            }
            return kid;
        }

        public Parent getParent() {
            if (parent == null) {
                parent = super.getParent("parent");
            }
            return parent;
        }

        public ClassRequest getClassRequest() {
            return super.getClassRequest("request");
        }
    }

}
