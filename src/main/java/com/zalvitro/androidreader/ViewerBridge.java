/*
 * Declares every call that passes between the web viewer and the activity. JavascriptBridge casts
 * its activity to this type, so any activity that hosts that bridge must implement it. The calls
 * are grouped by area, and most carry the viewer's data as plain strings or string arrays. Through
 * JavascriptBridge, the void calls arrive on the UI thread, while hasPermission and
 * hasPendingIntent run on the thread the WebView calls them from.
 */
package com.zalvitro.androidreader;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

/**
 * The calls between the web viewer and the native shell. The viewer reaches them through the
 * JavaScript interface its WebViews register (fragments.JavascriptBridge).
 */
public interface ViewerBridge {
    // Pages, fragments and the drawer
    void openPage(String url);
    void openWrapperPage(String url);
    void handleWrapperMessage(String message);
    void handleSideMessage(String message);
    void refreshCurrentUrl(String loginFragmentUrl);
    void handleSavedViewUrl(String url);
    void loadCustomTabs();
    void loadCustomTab(String url, String source, boolean isExternal);
    void openArticle(String articleUrl);
    void openPdf(String url);
    void showLoginPage(String url);
    /**
     * InAppBrowserFragment calls this from onPageFinished, so it runs after each page the in-app
     * browser loads, not only when the browser closes.
     */
    void onBrowserClosed();
    void onEditionVerified(long eid, String name);
    void showSettingsFragment();
    void showMainFragment();
    void openDrawer();
    void closeDrawer();
    void setDrawerLocked(boolean locked);
    /**
     * JavascriptBridge passes the String array it receives straight in as the varargs.
     */
    void runMainViewerAction(String action, String... args);
    void runViewerAction(String action, String... args);

    // Toolbar categories
    void saveCategories(String uriEncoded);
    void loadCategories();
    void showCategories(String categories);
    void selectToolbarCategory(String category);
    void setDownloadCategories(String categories);

    // Editions, links and outside activities
    void updateEditionList(String editionList);
    void setLatestEditionData(String data);
    /**
     * The ID is boxed, but JavascriptBridge passes a primitive long, so from that path it is never
     * null.
     */
    void openLatestEditionLink(Long eid, String accessibility, String editionName);
    /**
     * JavascriptBridge exposes neither this method nor the two startActivity methods.
     */
    void handleDeepLink(Uri uri);
    void setLiveMode(boolean live);
    boolean hasPendingIntent();
    void openPendingIntent();
    boolean hasPermission(String permission);
    void trackEvent(String event);
    boolean startActivitySafely(Intent intent, int errorStringId);
    void startActivitiesSafely(List<Intent> intents, int errorStringId);

    // Sign-in and dialogs
    void showLoginDialog(String[] content);
    void dismissLoginDialog();
    void showLoginIssue(String message, boolean isError);
    void loginWithCredentials(String encodedUsername, String encodedPassword);
    void resetPassword(String encodedId);
    void showSamlLoginDialog(String button, String cancellable);
    void showLoginStatus(String message);
    void dismissSamlLogin();
    void sendCredentialsToPages();
    void setPendingErrorMessage(String message);
    void showPendingError();
    void showEditionDialog(String[] options);
    void showModalDialog(String[] options);

    // Device security
    void enforceDeviceSecurity();
    void checkReauthentication();

    // Billing and access
    void onBillingStateChanged(boolean isReady, String inventoryEditionData);
    void purchaseEdition(String idString);
    void setPurchaseVerification(String encoded);
    void updateAccessRecord(String userId, boolean complete, String accessesJSON);
}
