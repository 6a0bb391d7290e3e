/*
 * Hooks for init, login and sign-up with credentials, and logout.
 */
package com.dramenia.pigeon.utils;

public interface IIntentService {
    public void onInit();
    public void onLogin(final String username, final String password);
    public void onSignUp(final String username, final String password);
    public void onLogout();
}
