package com.dramenia.pigeon.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.fragments.NetworkErrorFragment;
import com.dramenia.pigeon.models.ApplicationException;
import com.dramenia.pigeon.navigators.Navigator;
import com.dramenia.pigeon.utils.NotificationWindow;
import com.dramenia.pigeon.utils.ServiceWorkerManager;

/**
 * Base of every screen: action bar, message dialogs and toasts, the loading dialog, the network
 * error view, error handling, and the default ServiceWorkerManager callbacks.
 */
public class BaseActivity extends Activity implements ServiceWorkerManager.Listener {
    /**
     * Created with the activity on the main thread, so posted work runs on the UI thread.
     */
    protected Handler mHandler = new Handler();

    private CustomActionBarBuilder actionBarBuilder;
    private ServiceWorkerManager serviceWorkerManager;
    private NotificationWindow notificationWindow;
    private Dialog loadingDialog;
    private NetworkErrorFragment networkErrorFragment;

    /**
     * After each real resume (not when a main screen calls a tab's onResume directly, which would
     * navigate twice).
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        navigate();
    }

    /**
     * Hands this screen to the pending navigator, if one is set (see NavigatorActivity).
     */
    public void navigate() {
        Navigator navigator = PigeonApplication.getInstance().getNavigator();
        if (navigator != null) {
            navigator.navigate(this);
        }
    }

    /**
     * The builder is made once per screen, so later calls keep changing the same bar.
     */
    public CustomActionBarBuilder customizeActionBar() {
        if (actionBarBuilder == null) {
            actionBarBuilder = new CustomActionBarBuilder(this);
        }
        return actionBarBuilder;
    }

    /**
     * Made on first use and kept for the life of the screen; this activity receives all of its
     * callbacks.
     */
    public ServiceWorkerManager getServiceWorkerManager() {
        if (serviceWorkerManager == null) {
            serviceWorkerManager = new ServiceWorkerManager(this);
        }
        return serviceWorkerManager;
    }

    /**
     * Dialogs of a tab screen are shown through the hosting activity's window.
     */
    private NotificationWindow getNotificationWindow() {
        if (notificationWindow == null) {
            notificationWindow = new NotificationWindow(getParent() == null ? this : getParent());
        }
        return notificationWindow;
    }

    private NotificationWindow.DialogFactory getDialogFactory(NotificationWindow.DialogBuilderType type) {
        return ((NotificationWindow.DialogFactory) getNotificationWindow()
                .getWindowFactory(NotificationWindow.WindowFactoryType.dialog)).setDialogBuilderType(type);
    }

    private NotificationWindow.DataErrorDialogBuilder messageDialogBuilder(String title, String message) {
        NotificationWindow.DataErrorDialogBuilder builder = (NotificationWindow.DataErrorDialogBuilder)
                getDialogFactory(NotificationWindow.DialogBuilderType.dataErrorDialog).getBuilder();
        // A null title leaves the builder's own title in place.
        if (title != null) {
            builder.setTitle(title);
        }
        return builder.setMessage(message);
    }

    // Toasts and dialogs may be asked for from worker threads, so they are made on the UI thread.
    public void showMessageToast(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    public void showMessageDialog(String message) {
        showMessageDialog(message, null);
    }

    public void showMessageDialog(String message, DialogInterface.OnClickListener listener) {
        showMessageDialog(message, null, listener);
    }

    public void showMessageDialog(String message, String buttonText, DialogInterface.OnClickListener listener) {
        runOnUiThread(() -> messageDialogBuilder(null, message).setPositiveButton(buttonText, listener).create().show());
    }

    public void showMessageDialog(String title, String message, String buttonText) {
        runOnUiThread(() -> messageDialogBuilder(title, message).setPositiveButton(buttonText, null).create().show());
    }

    public void showMessageDialog(String message, String negativeText, String positiveText,
                                  DialogInterface.OnClickListener listener) {
        showMessageDialog(null, message, negativeText, positiveText, listener);
    }

    public void showMessageDialog(String title, String message, String negativeText, String positiveText,
                                  DialogInterface.OnClickListener listener) {
        runOnUiThread(() -> messageDialogBuilder(title, message).setNegativeButton(negativeText, null)
                .setPositiveButton(positiveText, listener).create().show());
    }

    /**
     * Call only on the UI thread (dismissLoadingDialog is the variant for other threads). The
     * dialog is made once and reused, so every show after the first gets the same instance.
     */
    public void showLoadingView() {
        if (loadingDialog == null) {
            loadingDialog = ((NotificationWindow.LoadingDialogBuilder) getDialogFactory(
                    NotificationWindow.DialogBuilderType.loadingDialog).getBuilder()).setMessage(null).create();
        }
        loadingDialog.show();
    }

    /**
     * Does nothing if the loading dialog was never shown.
     */
    public void hideLoadingView() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void dismissLoadingDialog() {
        runOnUiThread(() -> hideLoadingView());
    }

    /**
     * Shows the retry view in the given container; the activity must implement
     * NetworkErrorFragment.NetworkErrorListener.
     */
    public void showNetworkErrorFragment(Exception e, int containerViewId) {
        // Only one error view exists at a time: while one is attached, later calls do nothing,
        // whatever container they name.
        if (networkErrorFragment == null) {
            networkErrorFragment = new NetworkErrorFragment();
            // Committing with state loss allowed avoids an exception when this runs after the
            // state was saved; the change may then be lost on restore.
            getFragmentManager().beginTransaction().replace(containerViewId, networkErrorFragment)
                    .commitAllowingStateLoss();
        }
    }

    public void removeNetworkErrorFragment(int containerViewId) {
        if (networkErrorFragment != null) {
            getFragmentManager().beginTransaction().remove(networkErrorFragment).commitAllowingStateLoss();
            // Clearing the field lets the next showNetworkErrorFragment add a new view.
            networkErrorFragment = null;
        }
    }

    /**
     * "No network" dialog whose button opens the wireless settings.
     */
    public void showNetworkErrorDialog() {
        runOnUiThread(() -> ((NotificationWindow.NetworkErrorDialogBuilder) getDialogFactory(
                NotificationWindow.DialogBuilderType.networkErrorDialog).getBuilder())
                .setTitle(null).setMessage(null).setNegativeButton(null, null).setPositiveButton(null, null)
                .create().show());
    }

    public void showTokenErrorDialog() {
        showMessageDialog("登录信息已失效，请重新登录", null, (dialog, which) -> backToLoginActivity());
    }

    /**
     * Opens the login screen of this app in a new task, which closes every other screen.
     */
    protected void backToLoginActivity() {
        Intent intent = new Intent("com.dramenia.pigeon.login.activity");
        // The package name as category picks this app's login screen among activities with the
        // same action.
        intent.addCategory(getPackageName());
        // CLEAR_TASK takes effect only together with NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Shows the server's message of an ApplicationException (90000/90001 are the client's own
     * codes for an account of the other app), and a network message for anything else.
     */
    public void catchException(Exception e) {
        e.printStackTrace();
        ApplicationException.Error error = e instanceof ApplicationException ? ((ApplicationException) e).getError() : null;
        // Also null for an ApplicationException that carries no error.
        if (error == null) {
            showMessageToast("网络连接失败，请检查网络后重试");
        } else if (error.getCode() != null && error.getCode() == 90000) {
            showMessageToast("该账号是老师账号，请使用老师版登录");
        } else if (error.getCode() != null && error.getCode() == 90001) {
            showMessageToast("该账号是家长账号，请使用家长版登录");
        } else {
            // Any other server code shows the server's own message text.
            showMessageToast(error.getMessage());
        }
    }

    /**
     * Back on the launcher and the main tabs leaves the app; a tab screen closes its host.
     */
    public void exit() {
        (getParent() == null ? this : getParent()).finish();
    }

    /**
     * Declared here so that MainTabActivity can hand a result on to its tab screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onError(Exception e) {
        catchException(e);
    }

    /**
     * Loading and submitting share the one loading dialog, so they must not overlap on a screen.
     */
    @Override
    public void onLoading() {
        showLoadingView();
    }

    @Override
    public void onLoaded() {
        hideLoadingView();
    }

    @Override
    public void onSubmitting() {
        showLoadingView();
    }

    @Override
    public void onSubmitted() {
        hideLoadingView();
    }

    /**
     * Empty by default; a subclass overrides the work it starts through the ServiceWorkerManager.
     */
    @Override
    public void submitInBackground() throws Exception {
    }

    @Override
    public void loadInBackground() throws Exception {
    }
}
