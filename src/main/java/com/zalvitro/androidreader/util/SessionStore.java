package com.zalvitro.androidreader.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The signed-in user, read from the app's accounts in Android's AccountManager (account type =
 * the app's package name). The current user is the first such account.
 */
public class SessionStore {

    private final AccountManager accountManager;
    private final String accountType;
    private String currentUser;

    public SessionStore(Context context) {
        this.accountManager = AccountManager.get(context);
        this.accountType = context.getPackageName();
    }

    /**
     * Asks for GET_ACCOUNTS (request code 1) when it is not granted, then reads the accounts. The
     * activity calls refresh() again once the request is granted. From Android 8 the app's own
     * accounts are readable without it, and asking would cancel the activity's notification
     * request (only one permission request runs at a time).
     */
    public void register(Activity activity) {
        // Runtime permissions exist only from Android 6. Before that, GET_ACCOUNTS is granted at
        // install, so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                && activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 1);
        }
        // This runs without waiting for the permission answer; the activity's later refresh()
        // picks up the accounts.
        refresh();
    }

    public void refresh() {
        Account[] accounts = accountManager.getAccountsByType(accountType);
        // With several accounts of this type, the first one returned is the current user. With
        // none, currentUser is null.
        currentUser = accounts.length > 0 ? accounts[0].name : null;
    }

    /** The current user's account name, null when no one is signed in. */
    public String getCurrentUser() {
        return currentUser;
    }

    public String getUserId(String user) {
        Account account = findAccount(user);
        // peekAuthToken returns only a cached token, or null when none is cached, and never
        // prompts the user.
        return account == null ? null : accountManager.getUserData(account, "userId");
    }

    public String getUserToken(String user) {
        Account account = findAccount(user);
        return account == null ? null : accountManager.peekAuthToken(account, "token");
    }

    /**
     * The account is looked up again on each call, so an account removed since refresh() gives
     * null.
     */
    private Account findAccount(String user) {
        if (user == null) return null;
        for (Account account : accountManager.getAccountsByType(accountType)) {
            if (user.equals(account.name)) {
                return account;
            }
        }
        return null;
    }
}
