package com.zalvitro.androidreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import air.com.yudu.ReaderAIR3217861.R;

import com.zalvitro.androidreader.downloads.AccessManager;
import com.zalvitro.androidreader.fragments.JavascriptBridge;
import com.zalvitro.androidreader.util.FeatureFlags;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts BaseActivity as Android does and reaches it the way the web viewer does: through the
 * JavaScript interface registered on its WebViews. Every script a WebView evaluates is recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTestBase.RecordingWebView.class)
public abstract class ReaderTestBase {
    /**
     * Set by start() and replaced by each later start(); stays null until the first call.
     */
    protected BaseActivity activity;

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Passing the call on keeps ShadowWebView's own record, so getLastEvaluatedJavascript
            // still works.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * AccessManager (an enum singleton) took Reader.getStorage() of the first test's application in
     * a field initialiser and keeps its accesses: point it at this test's storage and empty it.
     */
    @Before
    public void resetAccessManager() throws Exception {
        // The field is reached by reflection and by name, so renaming it in AccessManager makes
        // getDeclaredField throw here and fails every test.
        Field storage = AccessManager.class.getDeclaredField("storage");
        storage.setAccessible(true);
        storage.set(AccessManager.INSTANCE, Reader.getStorage());
        // An empty object leaves no accesses from an earlier test.
        AccessManager.INSTANCE.loadFromJson("{}");
    }

    /** Sets feature flags over the bundled ones, before start(). */
    protected static void flags(String json) {
        FeatureFlags.load(json);
    }

    protected BaseActivity start(Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the fragments and their
        // WebViews exist on return.
        activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        return activity;
    }

    protected BaseActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    protected WebView sideWebView() {
        return (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.base_drawer).getView();
    }

    protected WebView mainWebView() {
        return (WebView) activity.mainFragment.getView();
    }

    /** The viewer's handle on the app, as registered on the side viewer. */
    protected JavascriptBridge bridge() {
        return (JavascriptBridge) shadowOf(sideWebView()).getJavascriptInterface(JavascriptBridge.NAME);
    }

    protected static List<String> scripts(WebView webView) {
        return ((RecordingWebView) Shadow.extract(webView)).scripts;
    }

    protected List<String> sideScripts() {
        return scripts(sideWebView());
    }

    protected List<String> mainScripts() {
        return scripts(mainWebView());
    }

    protected static String last(List<String> scripts) {
        // Gives null rather than throwing when nothing was evaluated.
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }

    protected static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void idle() {
        // Runs everything queued on the main looper, so work the bridge posts there is done before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
