/*
 * Reuses the contacts-based parent screen to add a contact as a teacher. submitInBackground builds
 * a Teacher from the inherited contact's number and sends it to ClassService.joinClass. A returned
 * teacher goes to refreshView on the main thread; a null result or an ApplicationException shows a
 * toast, and any other exception goes to catchException. initActionBar keeps the parent's setup,
 * then replaces the title, the left button and the right button's text and action.
 */
package com.dramenia.pigeon.activities.teacher;

import android.view.View;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.models.ApplicationException;
import com.dramenia.pigeon.models.Contact;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.services.ClassService;

/**
 * 添加老师（联系人）
 */
public class AddTeacherByContactsActivity extends AddParentByContactsActivity {

    @Override
    public void submitInBackground() throws Exception {
        Teacher teacher = new Teacher();
        teacher.setMobile(contact.getMobile());
        try {
            ClassService classService = new ClassService();
            Teacher result = classService.joinClass(clazz, teacher);
            if (result == null) {
                runOnUiThread(() -> showMessageToast(getResources().getString(R.string.add_false)));
            } else {
                // contact and itemView are the inherited fields naming the contact and row this
                // add belongs to.
                mHandler.post(() -> refreshView(result, contact, itemView));
            }
        } catch (Exception e) {
            if (e instanceof ApplicationException) {
                runOnUiThread(() -> showMessageToast(((ApplicationException) e).getError().getMessage()));
            } else {
                catchException(e);
            }
        }
    }

    //刷新界面
    protected void refreshView(Teacher teacher, Contact contact, View itemView) {
        // The add counts only when the returned teacher's number equals the contact's. In that
        // case both mobileStatus and the app-wide PigeonApplication.contactsStatus mark the number
        // true before the row is redrawn.
        if ((teacher.getMobile().equals(contact.getMobile()))) {
            handler.post(() -> { showMessageToast(getResources().getString(R.string.add_success)); });
            mobileStatus.put(teacher.getMobile(), true);
            PigeonApplication.contactsStatus.put(teacher.getMobile(), true);
            refreshStatus(teacher.getMobile(), itemView);
        }else{
            handler.post(() -> { showMessageToast(getResources().getString(R.string.add_false)); });
        }

    }

    @Override
    protected void initActionBar() {
        // super runs first, so the setters below override the parent's title and right button.
        super.initActionBar();
        customizeActionBar()
                .setLeftButtonClickListener(v -> backClassContactsActivity())
                .setTitle("添加老师")
                .setRightButtonText("手机号")
                .setRightButtonClickListener(v -> backToInviteActivity()).show();
    }
}
