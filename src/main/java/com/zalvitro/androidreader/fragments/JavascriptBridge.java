/*
 * Adapts the hosting activity's ViewerBridge methods for page JavaScript: each public annotated
 * method forwards its arguments unchanged to the method of the same name. WebView runs these
 * methods on a background thread of its own, so the void ones go through post to the UI thread and
 * return to the script at once, without waiting for the call to run. hasPermission and
 * hasPendingIntent instead call through on that background thread, because the script needs their
 * result. The only state is the activity, which is fixed at construction.
 */
package com.zalvitro.androidreader.fragments;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.zalvitro.androidreader.ViewerBridge;

/**
 * The object the web viewer calls as window.ViewerBridge. Each call is handed to the activity on
 * the UI thread; the two questions are answered at once.
 */
public class JavascriptBridge {
    /**
     * This is the name under which the WebView registers this object, and it must match the name
     * the viewer's script uses.
     */
    public static final String NAME = "ViewerBridge";

    private final Activity activity;
    private final ViewerBridge bridge;

    /**
     * The constructor is package-private, so only the fragments package creates bridges. The cast
     * throws ClassCastException here, not on a later call, if the activity does not implement
     * ViewerBridge.
     */
    JavascriptBridge(Activity activity) {
        this.activity = activity;
        this.bridge = (ViewerBridge) activity;
    }

    /**
     * runOnUiThread runs the call at once if it is already on the UI thread and otherwise queues
     * it, so calls posted from one script thread run in the order they were made.
     */
    private void post(Runnable call) {
        activity.runOnUiThread(call);
    }

    /**
     * These two block the script until they return and run off the UI thread, so the activity's
     * implementations must not touch views and must be safe to call while the UI thread is busy.
     */
    @JavascriptInterface public boolean hasPermission(String permission) { return bridge.hasPermission(permission); }
    @JavascriptInterface public boolean hasPendingIntent() { return bridge.hasPendingIntent(); }

    @JavascriptInterface public void openPage(String url) { post(() -> bridge.openPage(url)); }
    @JavascriptInterface public void openWrapperPage(String url) { post(() -> bridge.openWrapperPage(url)); }
    @JavascriptInterface public void handleWrapperMessage(String message) { post(() -> bridge.handleWrapperMessage(message)); }
    @JavascriptInterface public void handleSideMessage(String message) { post(() -> bridge.handleSideMessage(message)); }
    @JavascriptInterface public void refreshCurrentUrl(String url) { post(() -> bridge.refreshCurrentUrl(url)); }
    @JavascriptInterface public void handleSavedViewUrl(String url) { post(() -> bridge.handleSavedViewUrl(url)); }
    @JavascriptInterface public void loadCustomTabs() { post(() -> bridge.loadCustomTabs()); }
    @JavascriptInterface public void loadCustomTab(String url, String source, boolean isExternal) { post(() -> bridge.loadCustomTab(url, source, isExternal)); }
    @JavascriptInterface public void openArticle(String url) { post(() -> bridge.openArticle(url)); }
    @JavascriptInterface public void openPdf(String url) { post(() -> bridge.openPdf(url)); }
    @JavascriptInterface public void showLoginPage(String url) { post(() -> bridge.showLoginPage(url)); }
    @JavascriptInterface public void onBrowserClosed() { post(() -> bridge.onBrowserClosed()); }
    @JavascriptInterface public void onEditionVerified(long eid, String name) { post(() -> bridge.onEditionVerified(eid, name)); }
    @JavascriptInterface public void showSettingsFragment() { post(() -> bridge.showSettingsFragment()); }
    @JavascriptInterface public void showMainFragment() { post(() -> bridge.showMainFragment()); }
    @JavascriptInterface public void openDrawer() { post(() -> bridge.openDrawer()); }
    @JavascriptInterface public void closeDrawer() { post(() -> bridge.closeDrawer()); }
    @JavascriptInterface public void setDrawerLocked(boolean locked) { post(() -> bridge.setDrawerLocked(locked)); }
    /**
     * args reaches the varargs parameter as this same array, not as a copy.
     */
    @JavascriptInterface public void runMainViewerAction(String action, String[] args) { post(() -> bridge.runMainViewerAction(action, args)); }
    @JavascriptInterface public void runViewerAction(String action, String[] args) { post(() -> bridge.runViewerAction(action, args)); }

    @JavascriptInterface public void saveCategories(String encoded) { post(() -> bridge.saveCategories(encoded)); }
    @JavascriptInterface public void loadCategories() { post(() -> bridge.loadCategories()); }
    @JavascriptInterface public void showCategories(String json) { post(() -> bridge.showCategories(json)); }
    @JavascriptInterface public void selectToolbarCategory(String id) { post(() -> bridge.selectToolbarCategory(id)); }
    @JavascriptInterface public void setDownloadCategories(String encoded) { post(() -> bridge.setDownloadCategories(encoded)); }

    @JavascriptInterface public void updateEditionList(String list) { post(() -> bridge.updateEditionList(list)); }
    @JavascriptInterface public void setLatestEditionData(String data) { post(() -> bridge.setLatestEditionData(data)); }
    /**
     * eid is boxed into the Long that ViewerBridge.openLatestEditionLink declares, so it is never
     * null there.
     */
    @JavascriptInterface public void openLatestEditionLink(long eid, String accessibility, String name) { post(() -> bridge.openLatestEditionLink(eid, accessibility, name)); }
    @JavascriptInterface public void setLiveMode(boolean live) { post(() -> bridge.setLiveMode(live)); }
    @JavascriptInterface public void openPendingIntent() { post(() -> bridge.openPendingIntent()); }
    @JavascriptInterface public void trackEvent(String event) { post(() -> bridge.trackEvent(event)); }

    @JavascriptInterface public void showLoginDialog(String[] content) { post(() -> bridge.showLoginDialog(content)); }
    @JavascriptInterface public void dismissLoginDialog() { post(() -> bridge.dismissLoginDialog()); }
    @JavascriptInterface public void showLoginIssue(String message, boolean isError) { post(() -> bridge.showLoginIssue(message, isError)); }
    /**
     * The credentials are passed on exactly as the script sent them, with no processing here.
     */
    @JavascriptInterface public void loginWithCredentials(String user, String password) { post(() -> bridge.loginWithCredentials(user, password)); }
    @JavascriptInterface public void resetPassword(String encodedId) { post(() -> bridge.resetPassword(encodedId)); }
    @JavascriptInterface public void showSamlLoginDialog(String button, String cancellable) { post(() -> bridge.showSamlLoginDialog(button, cancellable)); }
    @JavascriptInterface public void showLoginStatus(String message) { post(() -> bridge.showLoginStatus(message)); }
    @JavascriptInterface public void dismissSamlLogin() { post(() -> bridge.dismissSamlLogin()); }
    @JavascriptInterface public void sendCredentialsToPages() { post(() -> bridge.sendCredentialsToPages()); }
    @JavascriptInterface public void setPendingErrorMessage(String message) { post(() -> bridge.setPendingErrorMessage(message)); }
    @JavascriptInterface public void showPendingError() { post(() -> bridge.showPendingError()); }
    @JavascriptInterface public void showEditionDialog(String[] options) { post(() -> bridge.showEditionDialog(options)); }
    @JavascriptInterface public void showModalDialog(String[] options) { post(() -> bridge.showModalDialog(options)); }

    /**
     * Like the rest, this is fire-and-forget: the script gets no result back and cannot tell when
     * the check has run.
     */
    @JavascriptInterface public void enforceDeviceSecurity() { post(() -> bridge.enforceDeviceSecurity()); }
    @JavascriptInterface public void checkReauthentication() { post(() -> bridge.checkReauthentication()); }

    @JavascriptInterface public void onBillingStateChanged(boolean isReady, String editions) { post(() -> bridge.onBillingStateChanged(isReady, editions)); }
    @JavascriptInterface public void purchaseEdition(String id) { post(() -> bridge.purchaseEdition(id)); }
    @JavascriptInterface public void setPurchaseVerification(String encoded) { post(() -> bridge.setPurchaseVerification(encoded)); }
    @JavascriptInterface public void updateAccessRecord(String userId, boolean complete, String json) { post(() -> bridge.updateAccessRecord(userId, complete, json)); }
}
