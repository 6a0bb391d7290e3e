/*
 * Composes a message post, optionally scheduled for a chosen time, and hands it to a preview
 * screen. The listeners let the timing row switch scheduling on or off and let the time label
 * reopen the picker. The picker's callback stores the time and sets isTimedMessage. next, on the
 * action bar, copies the text and either the chosen or the current time into the single Post
 * field, then starts PreviewPostActivity with it.
 */
package com.dramenia.pigeon.activities.teacher;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.models.Post;
import com.dramenia.pigeon.views.DateTimePickerDialog;
import com.dramenia.pigeon.views.ExpandedEditText;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CreatePostActivity extends BaseActivity {

    private LinearLayout setTimeLinearLayout;
    private TextView timeTextView;
    private ExpandedEditText messageEditText;
    private ImageView setTimingImageView;

    /**
     * One instance reused across next calls; each press overwrites its message and send time.
     */
    private Post post = new Post();
    /**
     * Set to true only in the picker's callback and back to false only by the timing row, so
     * opening the picker alone does not schedule the post.
     */
    private Boolean isTimedMessage = false;
    /**
     * Kept after scheduling is switched off, but next ignores it unless isTimedMessage is true.
     */
    private Date sentAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);
        initActionBar();
        initViews();
        // Must follow initViews, since the listeners are attached to the views it looks up.
        initListeners();
    }

    private void initActionBar() {
        customizeActionBar().removeLeftButtonIcon().setLeftButtonText(R.string.cancel)
                .setRightButtonText(R.string.next_step).setRightButtonClickListener(v -> next())
                .show();
    }

    private void initViews() {
        setTimeLinearLayout = (LinearLayout) findViewById(R.id.ll_set_timing);
        timeTextView = (TextView) findViewById(R.id.tv_time);
        setTimingImageView = (ImageView) findViewById(R.id.iv_set_timing);
        messageEditText = (ExpandedEditText) findViewById(R.id.et_message);
    }

    private void initListeners() {
        setTimeLinearLayout.setOnClickListener(v -> toggleDateTimePickerDialog());

        timeTextView.setOnClickListener(v -> showDateTimePicker());
    }

    private void showDateTimePicker() {

        // The picker opens at the current time, whatever time was chosen before.
        DateTimePickerDialog dialog = new DateTimePickerDialog(this, System.currentTimeMillis());
        dialog.setOnDateTimeSetListener(new DateTimePickerDialog.OnDateTimeSetListener() {
            @Override
            public void OnDateTimeSet(AlertDialog dialog, long date) {
                // Stores the chosen time, shows it on the label, marks the row checked, then
                // toggles the soft keyboard, showing it if hidden and hiding it if shown.
                sentAt = new Date(date);
                timeTextView.setText(sentAtFormat(date));
                timeTextView.setVisibility(View.VISIBLE);
                setTimingImageView.setImageResource(R.drawable.ic_checked_18x18);
                isTimedMessage = true;

                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        dialog.show();
    }

    private static String sentAtFormat(final Long date) {
        // A new formatter on each call, with the default locale and time zone; the pattern gives
        // year-month-day and a 24-hour time without seconds.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // DateFormat.format accepts a Number and reads it as epoch milliseconds, so the Long is
        // formatted directly.
        return formatter.format(date);
    }

    private void next() {
        // Only a truly empty message is refused; whitespace alone passes.
        if (messageEditText.getText().toString().isEmpty()) {
            showMessageToast(getResources().getString(R.string.post_message_empty_tips));
        } else {
            post.setMessage(messageEditText.getText().toString());

            if (isTimedMessage) {
                // Falls back to the current time if setting the chosen time throws.
                try {
                    post.setSentAt(sentAt);
                } catch (Exception e) {
                    post.setSentAt(new Date());
                }
            } else {
                // Unscheduled posts are stamped with the moment next is pressed.
                post.setSentAt(new Date());
            }
            showPostPreviewActivity();
        }
    }

    private void toggleDateTimePickerDialog() {
        // When scheduled, a tap on the row clears scheduling and hides the time; otherwise it
        // opens the picker.
        if (isTimedMessage) {
            setTimingImageView.setImageResource(R.drawable.ic_check_18x18);
            timeTextView.setVisibility(View.GONE);
            isTimedMessage = false;
        } else {
            showDateTimePicker();
        }
    }


    private void showPostPreviewActivity() {
        Intent intent = new Intent(this, PreviewPostActivity.class);
        // The post travels as the "post" extra; this screen stays on the back stack.
        intent.putExtra("post", post);
        startActivity(intent);

    }
}
