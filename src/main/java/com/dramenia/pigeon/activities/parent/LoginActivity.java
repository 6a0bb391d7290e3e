/*
 * Parent-side login built on the shared login screen. Login accepts accounts whose teacher id is
 * null or -1, and logs out and reports error code 90000 for any other value. An accepted account
 * with status 0 goes to school picking when no parent record matches its username as a mobile, and
 * to profile completion with the first match otherwise. Any other status goes straight to the main
 * screen. It also looks for an old package and offers to uninstall it.
 */
package com.dramenia.pigeon.activities.parent;

import android.content.Intent;
import android.os.Bundle;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.ApplicationException;
import com.dramenia.pigeon.models.KidRequest;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ParentService;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.DeleteOldPackageManager;
import com.dramenia.pigeon.utils.LogDog;

import java.util.List;

public class LoginActivity extends com.dramenia.pigeon.activities.LoginActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void login(User user) throws Exception {
        ParentService service = new ParentService();

        // A teacher id of -1 is handled the same as having no teacher id.
        if (user.getTeacherId() != null && user.getTeacherId().intValue() == -1) {
            loginImp(user, service);
        } else if (user.getTeacherId() == null && user.getTeacherId() == null) {
            loginImp(user, service);
        } else {
            // The refused account leaves no session, chat or push login behind.
            UserService.getInstance().logout();
            // The refusal reaches onError on the UI thread as an ApplicationException with an
            // empty message and error code 90000.
            ApplicationException exception = new ApplicationException("");
            ApplicationException.Error error = new ApplicationException.Error();
            error.setCode(90000);
            exception.setError(error);
            mHandler.post(() -> onError(exception));
        }
    }

    private void loginImp(User user, ParentService service) throws Exception {
        // Only status 0 triggers the parent lookup; every other status opens the main screen
        // directly.
        if (user.getStatus() == 0) {
            // The login username is used as the mobile number to search for.
            List<Parent> parents = service.searchByMobile(user.getUsername());
            if (parents == null || parents.size() == 0) {
                mHandler.post(() -> startPickSchoolActivity());
            } else {
                // When several parents match, only the first one is passed on.
                mHandler.post(() -> startCompleteProfileActivity(parents.get(0)));
            }
        } else {
            mHandler.post(() -> startMainActivity());
        }
    }

    @Override
    protected void initDeleteOldPackage() {
        DeleteOldPackageManager manager = new DeleteOldPackageManager(this, new DeleteOldPackageManager.FindOldPackageListener() {
            @Override
            public void didFound() {
                // Confirming the dialog starts uninstalling the package named by the
                // old_package_name string resource.
                showMessageDialog("需要卸载旧版本的贝信才能完成此次更新，点击确定开始卸载", "确定", (d, which) -> startDeletePackageActivity(d, getResources().getString(R.string.old_package_name)));
            }

            @Override
            public void didNotFound() {
                LogDog.i("木有老版本的包哦～～");
            }
        });
        // The result comes back through the listener: didFound shows the uninstall prompt and
        // didNotFound only logs.
        manager.find(getResources().getString(R.string.old_package_name));
    }

    @Override
    public void startPickSchoolActivity() {
        Intent intent = new Intent();
        // This is an implicit intent, and the category set to this app's package name limits it to
        // a picker that declares that category.
        intent.setAction("com.dramenia.pigeon.PickSchoolActivity");
        intent.addCategory(getPackageName());
        // An empty KidRequest is sent, and the two flags tell the picker it was opened from login
        // and to hide its create-school button.
        KidRequest request = new KidRequest();
        intent.putExtra("request", request);

        intent.putExtra("isFromLoginActivity", true);
        intent.putExtra("createSchoolButton", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
