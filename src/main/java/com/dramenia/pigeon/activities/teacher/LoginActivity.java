/*
 * Teacher-side login routing. It decides from the user's parent fields whether the account may
 * sign in as a teacher. An allowed user with status 0 is sent to profile completion if a teacher
 * record matches their username as a mobile number, and to school picking if none does; every
 * other allowed user goes to the main screen. Each screen change is posted to mHandler. On start
 * it also looks for an old package and offers to uninstall it.
 */
package com.dramenia.pigeon.activities.teacher;

import android.content.Intent;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.ApplicationException;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.TeacherRequest;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.TeacherService;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.DeleteOldPackageManager;
import com.dramenia.pigeon.utils.LogDog;

import java.util.List;

public class LoginActivity extends com.dramenia.pigeon.activities.LoginActivity {
    @Override
    protected void login(User user) throws Exception {
        TeacherService teacherService = new TeacherService();
        // A parentId of -1 counts as no parent link and logs in like a user with neither field;
        // any other parentId, or a non-null parent, is refused.
        if (user.getParentId() != null && user.getParentId() == -1) {
            loginImp(user, teacherService);
        } else if (user.getParent() != null || user.getParentId() != null) {
            // The refused account leaves no session, chat or push login behind.
            UserService.getInstance().logout();
            // The refusal reaches onError on the handler as an ApplicationException with an empty
            // message and error code 90001.
            ApplicationException applicationException = new ApplicationException("");
            ApplicationException.Error error = new ApplicationException.Error();
            error.setCode(90001);
            applicationException.setError(error);
            mHandler.post(() -> onError(applicationException));
        } else {
            loginImp(user, teacherService);
        }
    }

    /**
     * 登录流程的后半部分：1.检测新用户状态； 2.已有账户--->判定是否有所属学校
     *
     * @param user
     * @param teacherService
     * @throws Exception
     */
    private void loginImp(User user, TeacherService teacherService) throws Exception {
        if (user.getStatus() == 0) {
            // Only the first matching teacher is used; a null result and an empty list both lead
            // to school picking.
            List<Teacher> teachers = teacherService.searchByMobile(user.getUsername());
            if (teachers == null || teachers.size() == 0) {
                mHandler.post(() -> startPickSchoolActivity());
            } else {
                mHandler.post(() -> startCompleteProfileActivity(teachers.get(0)));
            }
        } else {
            mHandler.post(() -> startMainActivity());
        }
    }

    @Override
    public void onSubmitted() {
        super.onSubmitted();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 检测老版本的包，老版本和新版本不能共存，发现后提示卸载
     */
    @Override
    protected void initDeleteOldPackage(){
        // find is given the old package name from resources. On a match, a dialog's confirm button
        // opens the uninstall screen for that package; otherwise only a log line is written.
        new DeleteOldPackageManager(this, new DeleteOldPackageManager.FindOldPackageListener() {
            @Override
            public void didFound() {
                showMessageDialog("\u9700\u8981\u5378\u8f7d\u65e7\u7248\u672c\u7684\u8d1d\u4fe1\u624d\u80fd\u5b8c\u6210\u6b64\u6b21\u66f4\u65b0\uff0c\u70b9\u51fb\u786e\u5b9a\u5f00\u59cb\u5378\u8f7d",
                        "\u786e\u5b9a",
                        (dialog, which) -> //跳转到卸载界面
                        startDeletePackageActivity(dialog, getResources().getString(R.string.old_package_name)));
            }

            @Override
            public void didNotFound() {
                LogDog.i("\u6728\u6709\u8001\u7248\u672c\u7684\u5305\u54e6\uff5e\uff5e");
            }
        }).find(getResources().getString(R.string.old_package_name));
    }

    @Override
    public void startPickSchoolActivity() {
        Intent i = new Intent();
        // The target is resolved by action plus this app's package name as category, not by class
        // name.
        i.setAction("com.dramenia.pigeon.PickSchoolActivity");
        i.addCategory(getPackageName());
        // A fresh TeacherRequest goes along for the picking flow to fill; the boolean extras mark
        // that login started it and ask for the create-school button.
        i.putExtra("request", new TeacherRequest());
        i.putExtra("isFromLoginActivity", true);
        i.putExtra("createSchoolButton", true);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);

    }
}
