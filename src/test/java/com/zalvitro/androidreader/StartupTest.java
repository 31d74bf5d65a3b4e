/*
 * Checks that startup runs through the Reader application with an action bar, the main fragment
 * current and added, and the side WebView on SideFragment.WRAPPER_URL, and that the left drawer is
 * open on the first start but not on a second one.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;

import com.zalvitro.androidreader.fragments.SideFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartupTest extends ReaderTestBase {

    @Test
    public void startsThroughReaderWithToolbarMainFragmentAndSideViewer() {
        // Asserted before start() because Robolectric creates the application from the manifest
        // before the test body runs.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Reader);
        start();

        assertNotNull(activity.getSupportActionBar());
        assertSame(activity.mainFragment, activity.currentFragment);
        assertTrue(activity.mainFragment.isAdded());
        assertEquals(SideFragment.WRAPPER_URL, loaded(sideWebView()));
        assertTrue("drawer opens on the first run", activity.drawerLayout.isDrawerOpen(Gravity.LEFT));

        // The second start builds a new activity in the same application and storage, so state
        // left by the first start carries over.
        start();
        assertFalse("and only then", activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
    }
}
