/*
 * Lets the user type an API server address and switch to it: a non-empty entry is written to the
 * static AppConfig.url, confirmed with a toast, and the screen closes. The left action bar button
 * leaves without changing anything, hiding the soft keyboard first.
 */
package com.dramenia.pigeon.activities;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.config.AppConfig;

public class PickApiServerActivity extends BaseActivity {
    private EditText urlEditText;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_api_server);
        initActionBar();
        initViews();
        initListeners();
    }

    protected void initActionBar() {
        customizeActionBar()
                .setLeftButtonClickListener(v -> backToLoginActivity())
                .setRightButtonVisibility(View.INVISIBLE)
                .show();
    }

    protected void initViews() {
        urlEditText = (EditText) findViewById(R.id.et_url);
        submitButton = (Button) findViewById(R.id.btn_submit);
    }

    protected void initListeners() {
        submitButton.setOnClickListener(v -> switchApiServer());
    }

    private void switchApiServer() {
        String url = urlEditText.getText().toString();
        // Empty input is ignored and the screen stays open.
        if (!url.isEmpty()) {
            AppConfig.url = url;
            showMessageToast(getString(R.string.pick_server_success));
            finish();
        }
    }

    @Override
    protected void backToLoginActivity() {
        // Hides the keyboard for the URL field's window so it doesn't stay up after finish.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
        finish();
    }
}
