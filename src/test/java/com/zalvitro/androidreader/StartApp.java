/*
 * Runs the app once inside Robolectric the way Android would start it, then reports what is on
 * screen. It takes either the launcher intent or, when -Dlink is given, a VIEW intent for that
 * link. The package manager picks the handling activity, which is built through its lifecycle
 * before the main looper is drained. It prints the application class, intent, toolbar title,
 * current fragment and drawer state, plus each viewer WebView's last URL and script, then renders
 * the window to a PNG.
 */
package com.zalvitro.androidreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import air.com.yudu.ReaderAIR3217861.R;

import com.zalvitro.androidreader.fragments.ViewerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as Android would: the launcher intent, or a VIEW intent
 * for the link given as -Dlink=..., resolved through the manifest. Prints what the screen holds
 * and writes a screenshot to target/screen.png. Not a test: run it with
 *   mvn -q test -Dtest=StartApp [-Dlink=reader3217861://pageLink/editionId/5/]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A missing or empty -Dlink both mean the launcher intent; any other value is parsed as a
        // URI.
        String link = System.getProperty("link", "");
        // setPackage limits resolution to this app, so a VIEW link is matched only against this
        // manifest's intent filters.
        Intent intent = link.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.getPackageName());
        // resolveActivity returns null when nothing matches, and the next statement then throws a
        // NullPointerException.
        ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
        // asSubclass throws ClassCastException if the resolved activity is not a BaseActivity,
        // whose fields are read below.
        Class<? extends BaseActivity> activityClass =
                Class.forName(target.activityInfo.name).asSubclass(BaseActivity.class);
        // setup() drives create, start, post-create, resume and visible, so the views exist and
        // are attached before anything is read.
        BaseActivity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Idling runs the work posted during startup, so the printed state includes it.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("Application:  " + context.getClass().getName());
        System.out.println("Intent:       " + intent);
        // isShown is false if the toolbar or any of its ancestors is not visible, which adds the
        // "(hidden)" suffix.
        System.out.println("Toolbar:      " + activity.getSupportActionBar().getTitle()
                + (activity.findViewById(R.id.toolbar).isShown() ? "" : " (hidden)"));
        System.out.println("Fragment:     " + activity.currentFragment.getClass().getSimpleName());
        System.out.println("Drawer open:  " + activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments without a view are skipped because the cast and shadow lookups need a
            // WebView.
            if (fragment instanceof ViewerFragment && fragment.getView() != null) {
                WebView webView = (WebView) fragment.getView();
                System.out.println("WebView of " + fragment.getClass().getSimpleName() + ": "
                        + shadowOf(webView).getLastLoadedUrl()
                        + ", last script: " + shadowOf(webView).getLastEvaluatedJavascript());
            }
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The class's NATIVE graphics mode is what makes this draw produce real pixels.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot:   target/screen.png");
    }
}
