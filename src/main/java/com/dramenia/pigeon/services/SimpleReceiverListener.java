/*
 * Adapter that holds five BroadcastReceivers, each forwarding onReceive to one hook that does
 * nothing by default. Subclasses override only the hooks they need and register the protected
 * receiver fields with the filters they choose; nothing here registers or unregisters them.
 */
package com.dramenia.pigeon.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SimpleReceiverListener implements IReceiverListener {

    /**
     * Inner classes, so each receiver holds a reference to this listener and calls whichever
     * override the subclass supplies.
     */
    protected InitializeReceiver initializeReceiver = new InitializeReceiver();
    protected SignUpReceiver signUpReceiver = new SignUpReceiver();
    protected LogoutReceiver logoutReceiver = new LogoutReceiver();
    protected LoginReceiver loginReceiver = new LoginReceiver();
    protected RemoveReceiver removeReceiver = new RemoveReceiver();

    public void onInit(final Context context, final Intent intent) {

    }

    public void onSignUp(final Context context, final Intent intent) {

    }

    /**
     * Called by logoutReceiver; there is no receiver with a matching finish name.
     */
    public void onFinish(final Context context, final Intent intent) {
    }

    public void onRemove(final Context context, final Intent intent) {
    }

    public void onLogin(final Context context, final Intent intent) {

    }


    /**
     * onReceive runs on the main thread by default, so the hooks do too and must not block.
     */
    private class InitializeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onInit(context, intent);
        }
    }

    private class SignUpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSignUp(context, intent);
        }
    }

    private class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onFinish(context, intent);
        }
    }

    private class RemoveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRemove(context, intent);
        }
    }

    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLogin(context, intent);
        }
    }
}
