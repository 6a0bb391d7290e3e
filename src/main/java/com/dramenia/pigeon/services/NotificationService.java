/*
 * Connects app lifecycle events to the JPush SDK and routes incoming push intents. Three
 * local-broadcast receivers catch app creation, login and logout, and each passes the same intent
 * on to a service action in this package. onInit, onLogin and onLogout drive the JPushSetting
 * chain to start push, set an alias or stop push. toReceiver reads the JSON extras of a push
 * intent and hands REQUEST pushes to RequestsIntentService. On a notification tap it opens
 * NavigatorActivity with a navigator chosen by the tag and the app package. The singleton holds
 * the receivers and the JPushSetting, so registering and unregistering act on the same instances.
 */
package com.dramenia.pigeon.services;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.CustomPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.NavigatorActivity;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.config.Constants;
import com.dramenia.pigeon.navigators.MyClassListNavigator;
import com.dramenia.pigeon.navigators.PostNavigator;
import com.dramenia.pigeon.navigators.RequestsNavigator;
import com.dramenia.pigeon.notification.intentservices.RequestsIntentService;
import com.dramenia.pigeon.utils.IAllBroadcast;
import com.dramenia.pigeon.utils.IIntentService;
import com.dramenia.pigeon.utils.LogDog;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService implements IAllBroadcast, IIntentService {
    /**
     * Application context taken when the singleton is built; every receiver, broadcast manager and
     * JPush call here uses it, so no Activity is held.
     */
    private Context appContext = PigeonApplication.getInstance();

    /**
     * Kept as fields so unregisterAllBroadcast removes exactly the receiver objects that
     * registerAllBroadcast added.
     */
    private InitializeReceiver initializeReceiver = new InitializeReceiver();
    private LoginReceiver loginReceiver = new LoginReceiver();
    private LogoutReceiver logoutReceiver = new LogoutReceiver();
    private JPushSetting jPushSetting = new JPushSetting();
    private PostNavigator navigator;
    private RequestsNavigator requestsNavigator;
    private MyClassListNavigator myClassListNavigator;
    private static NotificationService notificationService;
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_EXTRAS = "extras";


    private NotificationService() {

    }

    /**
     * Lazy singleton. It is synchronized so two threads calling at once cannot build two
     * instances, each with its own receivers and JPushSetting.
     */
    public static synchronized NotificationService getInstance() {
        if (notificationService == null) {
            notificationService = new NotificationService();
        }
        return notificationService;
    }

    @Override
    public void registerAllBroadcast() {
        // Registration goes through LocalBroadcastManager, so only broadcasts sent through the
        // local manager inside this process reach these receivers.
        IntentFilter intentFilter_USER_LOGIN = new IntentFilter("com.dramenia.pigeon.app.login");
        IntentFilter intentFilter_APP_ONCREATE = new IntentFilter("com.dramenia.pigeon.app.create");
        IntentFilter intentFilter_LOGOUT = new IntentFilter("com.dramenia.pigeon.app.logout");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(loginReceiver, intentFilter_USER_LOGIN);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(initializeReceiver, intentFilter_APP_ONCREATE);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(logoutReceiver, intentFilter_LOGOUT);
    }

    @Override
    public void unregisterAllBroadcast() {
        // Mirrors registerAllBroadcast and relies on the same receiver objects held in the fields.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(loginReceiver);
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(initializeReceiver);
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(logoutReceiver);
    }

    @Override
    public void onSignUp(String username, String password) {

    }

    @Override
    public void onLogin(String username, String password) {
        // Saved before aliasing because the alias timeout retry in JPushSetting compares its alias
        // with this value and skips the retry once a different user has logged in.
        Constants.TempOfUsernameFromUserLogout = username;
        LogDog.i("======================" + username);
        // Binds the push alias to the username, resuming push first if logout stopped it, then
        // registers builder ids 1 and 2 for notification styles.
        jPushSetting.setAlias(username)
                .setStyleBasic()
                .setStyleCustom();
    }

    @Override
    public void onInit() {
        jPushSetting.initSDK();
    }

    @Override
    public void onLogout() {
        // Stops push delivery. A later setAlias resumes it, and a pending alias retry checks
        // isPushStopped, so it does nothing after this.
        jPushSetting.stopSDK();
    }

    //注销(签退)广播接收器
    private class LogoutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The incoming intent is reused: its action is replaced and its extras travel on to
            // the service started for the logout action.
            intent.setAction("com.dramenia.pigeon.notify.logout");
            // Limiting the intent to this app's package keeps startService from matching a service
            // in another app.
            intent.setPackage(appContext.getPackageName());
            context.startService(intent);
        }
    }

    //登陆广播接收器
    private class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.setAction("com.dramenia.pigeon.notify.login");
            intent.setPackage(appContext.getPackageName());
            context.startService(intent);
        }
    }

    //Application的OnCreate广播接收器
    private class InitializeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Same re-addressing as the other receivers: package and action are set on the
            // received intent before the service starts.
            intent.setPackage(appContext.getPackageName());
            intent.setAction("com.dramenia.pigeon.notify.initialize");
            context.startService(intent);
        }
    }

    /**
     * Handles one JPush intent in two passes. First the extras JSON tag decides whether
     * RequestsIntentService gets the intent; then the action decides what else happens. tag is
     * kept from the first pass for the tap branch.
     */
    public void toReceiver(Context context, Intent intent) {
        LogDog.i();
        String message = null;
        String tag = null;
        Bundle bundle = intent.getExtras();
        message = bundle.getString(JPushInterface.EXTRA_ALERT);
        // EXTRA_EXTRA carries the custom JSON sent with the push. Only its tag field is read, and
        // if the field is missing getString throws JSONException, leaving tag null.
        String strtag = bundle.getString(JPushInterface.EXTRA_EXTRA);
        LogDog.i(strtag);
        if(strtag!=null){

            try {
                JSONObject jpush= new JSONObject(strtag);
                 tag = jpush.getString("tag");
                LogDog.i(tag);
                // A REQUEST tag forwards the intent whatever its action, so the service sees
                // registration, receive and tap intents alike. setClass changes the component but
                // not the action, so the dispatch below still sees the JPush action.
                if(tag.equals("REQUEST")){
                    intent.setClass(context, RequestsIntentService.class);
                    intent.setPackage(appContext.getPackageName());
                    context.startService(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Intent msgIntent = new Intent();
            // Only a bare signal: no message or extras are attached, so listeners get no payload
            // from it.
            msgIntent.setAction("MESSAGE_RECEIVED_ACTION");
            LocalBroadcastManager.getInstance(PigeonApplication.getInstance()).sendBroadcast(msgIntent);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            //打开自定义的Activity
            Intent i = new Intent(context, NavigatorActivity.class);
            // NEW_TASK lets the start work from a non-Activity context. CLEAR_TOP drops activities
            // stacked above an existing NavigatorActivity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Join requests go to teachers: the Parent app has no requests screen to navigate to.
            if("REQUEST".equals(tag) && PigeonApplication.getInstance().getPackageName().equals("com.dramenia.pigeon.Teacher")){
                requestsNavigator = new RequestsNavigator();
                i.putExtra("navigator", requestsNavigator);
            }else if("POST".equals(tag)){
                if(PigeonApplication.getInstance().getPackageName().equals("com.dramenia.pigeon.Parent")){
                    navigator = new PostNavigator();
                    i.putExtra("navigator", navigator);
                }


            }
            else if("CLASS".equals(tag)){
                // CLASS pushes pass the alert text to the navigator.
                myClassListNavigator=new MyClassListNavigator(message);
                i.putExtra("navigator", myClassListNavigator);
            }

            // When no branch matched, the activity still starts, just without a navigator extra.
            // This covers a missing or unknown tag, a REQUEST tap outside the Teacher package and
            // a POST tap outside the Parent package.
            context.startActivity(i);

        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);

        } else {

            LogDog.d("[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    private boolean postNavigator(String str) {
        // The regex escape leaves a plain hyphen, so this splits on two hyphens. For example,
        // "a--b" gives two parts and true, "a--b--c" gives three and false, and "a--" gives one
        // because split drops trailing empty strings.
        String[] strings = str.split("\\--");
        return strings.length == 2;
    }

    private boolean myClassListNavigator(String flag, String str) {
        // The appended 了 stops a match at the very end of flag from becoming a dropped trailing
        // empty part. For example, flag "加入" and str "入" give "加入了", which splits into "加" and
        // "了", so the result is true. str is treated as a regex.
        String flag1 = flag + "了";
        String[] strings = flag1.split(str);
        return strings.length == 2;
    }


    /**
     * Forwards a JPush custom message as a system-wide broadcast with action
     * MESSAGE_RECEIVED_ACTION, unlike the local broadcast sent in toReceiver.
     */
    private void processCustomMessage(Context context, Bundle bundle) {
        String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        Intent msgIntent = new Intent("MESSAGE_RECEIVED_ACTION");
        msgIntent.putExtra(KEY_MESSAGE, message);

        // Extras are attached only when they parse to a JSON object with at least one key. "{}"
        // and blank text are left off, and text that fails to parse is dropped silently while the
        // message still goes out.
        if (!isEmpty(extras)) {
            try {
                JSONObject extraJson = new JSONObject(extras);
                if (null != extraJson && extraJson.length() > 0) {
                    msgIntent.putExtra(KEY_EXTRAS, extras);
                }
            } catch (JSONException e) {

            }
        }
        context.sendBroadcast(msgIntent);
    }

    //判断字符数组是否为空
    private boolean isEmpty(String s) {
        // Whitespace-only text counts as empty; for example "  " trims to length 0.
        if (null == s || s.length() == 0 || s.trim().length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Wraps JPush calls on the outer class's appContext. setAlias, setStyleBasic and
     * setStyleCustom return this so onLogin can chain them.
     */
    public final class JPushSetting {

        private TagAliasCallback mAliasCallback = new TagAliasCallback() {
            @Override
            public void gotResult(int code, String alias, Set<String> tags) {
                // Code 0 is success. 6002 is a timeout: the alias is set again a minute later, unless
                // push was stopped (logout) or another user logged in meanwhile. Other codes are
                // logged.
                switch (code) {
                    case 0:
                        break;
                    case 6002:
                        LogDog.e("Setting the alias timed out; trying again in 60 s");
                        // The handler is bound to the main looper, so the retry can be scheduled
                        // from whatever thread delivers the callback.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (!JPushInterface.isPushStopped(appContext) && alias.equals(Constants.TempOfUsernameFromUserLogout))
                                setAlias(alias);
                        }, 60 * 1000);
                        break;
                    default:
                        String errorLog = "Failed with errorCode = " + code;
                        LogDog.e(errorLog);
                }

            }
        };

        public void initSDK() {
            JPushInterface.init(appContext);
            JPushInterface.setDebugMode(true);
        }

        public void stopSDK() {
            JPushInterface.stopPush(appContext);
        }

        public JPushSetting setAlias(String alias) {

            // A stopped SDK is resumed first so that setting an alias after a logout takes effect.
            if (JPushInterface.isPushStopped(appContext)) {
                JPushInterface.resumePush(appContext);
            }

            // Tags are passed as null, and the outcome is reported through mAliasCallback.
            JPushInterface.setAliasAndTags(appContext, alias, null, mAliasCallback);

            return this;
        }

        public JPushSetting setStyleBasic() {
            BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(appContext);
            builder.statusBarDrawable = R.drawable.icon;
            builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;  //设置为点击后自动消失
            builder.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;  //设置为铃声与震动都要
            // Registered as builder id 1, this style shows the app icon, clears the notification
            // on tap, and plays the default sound and vibration.
            JPushInterface.setPushNotificationBuilder(1, builder);

            return this;
        }

        public JPushSetting setStyleCustom() {
            // Custom layout whose icon, title and text views are mapped by resource id; it is
            // registered as builder id 2.
            CustomPushNotificationBuilder builder = new CustomPushNotificationBuilder(appContext, R.layout.layout_notitfication_customer, R.id.iv_notification_icon, R.id.tv_notification_title, R.id.tv_notification_text);
            builder.layoutIconDrawable = R.drawable.icon;
            builder.developerArg0 = "developerArg2";
            JPushInterface.setPushNotificationBuilder(2, builder);

            return this;
        }
    }

}
