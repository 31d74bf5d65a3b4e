/*
 * Checks how the activity moves between pages and fragments on bridge calls and back presses:
 * titles and toolbar controls per page, wrapper and side messages, custom tabs, the in-app
 * browser's buttons, the article and PDF view, settings, and the drawer. Back steps through
 * drawer, browser, wrapper, article and settings before leaving the activity. On tab pages it asks
 * the side viewer to reopen the previous page. Framed lets the drawer actually slide, and settle
 * completes that slide after each back so the drawer state can be read.
 */
package com.zalvitro.androidreader;

import static air.com.yudu.ReaderAIR3217861.R.id.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;

/** Framed gives WebViews the frame Robolectric denies them, so the drawer can slide. */
@Config(shadows = NavigationTest.Framed.class)
public class NavigationTest extends ReaderTestBase {
    @Implements(WebView.class)
    public static class Framed extends RecordingWebView {
        @Implementation
        protected boolean setFrame(int l, int t, int r, int b) {
            // @Direct runs View's own setFrame instead of the shadow's version, so the WebView
            // gets real bounds.
            return reflector(V.class, realView).setFrame(l, t, r, b);
        }
    }

    /**
     * Reflector accessor for View.setFrame on the real view.
     */
    @ForType(View.class)
    interface V { @Direct boolean setFrame(int l, int t, int r, int b); }

    /**
     * TABS declares one internal custom tab, myTab, which the tests load from the file URL TAB.
     */
    private static final String TAB = "file:///myTab", M = "AppApi.magicLinks.", CLOSED = "AppApi.viewState.closedEdition()",
            TABS = "{\"customTabs\":[{\"src\":\"myTab\",\"isExternal\":false}]}";

    private View v(int id) { return activity.findViewById(id); }
    private boolean shown(int id) { return v(id).isShown(); }
    /**
     * Concatenation turns a missing title into "null" instead of throwing.
     */
    private String title() { return "" + activity.getSupportActionBar().getTitle(); }
    private String side() { return last(sideScripts()); }
    private void open(String url) { bridge().openPage(url); idle(); }
    private boolean drawerOpen() { return activity.drawerLayout.isDrawerOpen(Gravity.LEFT); }
    private void back() { activity.onBackPressed(); settle(); }
    private void settle() { // ends the drawer's slide: no draw pass here
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.drawerLayout.computeScroll();
        idle();
    }
    /**
     * The first back after start goes to the drawer, not the page, as
     * backClosesInOrderThenLockedDrawerLeaves shows; this spends it.
     */
    private void startDrawerClosed() { start(); back(); }
    private boolean onMain() { return activity.currentFragment == activity.mainFragment; }
    private void click(int id) { v(id).performClick(); idle(); }

    @Test
    public void openPageLoadsUrlTitlesPageAndDropsArticle() {
        start();
        bridge().openArticle("file:///a");
        // Pairs of page name and expected title; the unknown page x gets the default title Reader.
        String[] p = {"helpPage", "Help", "homePage", "Home", "loginPage", "Sign in", "startPage", "Welcome", "x", "Reader"};
        for (int i = 0; i < p.length; i += 2) {
            open("file:///" + p[i]);
            assertEquals(p[i + 1], title());
        }
        assertEquals("file:///x", loaded(mainWebView()));
        // Opening a page drops an open article and returns to the main fragment.
        assertNull(activity.articleFragment);
        assertTrue(onMain());
    }

    @Test
    public void listPagesShowCategoryBarOrDownloadsPerFlags() {
        start();
        bridge().showCategories("[{\"key\":\"All\",\"id\":\"1\",\"value\":1,\"selected\":true}]");
        String d = "file:///editionList?downloadsOnly";
        open("file:///editionList");
        assertTrue(shown(toolbar_spinner));
        assertEquals("Editions", title());
        open(d);
        // The downloads-only list shows neither the category spinner nor the combined buttons
        // unless flags ask for them; with isPreview set, the combined buttons stay hidden.
        assertFalse(shown(toolbar_spinner) || shown(combined_downloads_button_group));
        assertEquals("Downloads", title());
        flags("{\"enableCombinedDownloadsView\":true}");
        open(d);
        assertTrue(shown(combined_downloads_button_group));
        flags("{\"isPreview\":true}");
        open(d);
        assertFalse(shown(combined_downloads_button_group));
        flags("{\"enableCombinedDownloadsView\":false,\"enableCategoriesInDownloadsView\":true}");
        open(d);
        assertTrue(shown(toolbar_spinner));
        assertEquals("Downloads", title());
    }

    @Test
    public void wrapperAndSideMessagesReachTheirViewers() {
        start();
        // Wrapper messages reach the main viewer only while the wrapper page is open, so a (sent
        // before) and c (sent after) are dropped and only b arrives.
        bridge().handleWrapperMessage("a");
        bridge().openWrapperPage("file:///w");
        assertEquals("file:///w", loaded(mainWebView()));
        // The wrapper page hides the toolbar.
        assertFalse(shown(toolbar));
        bridge().handleWrapperMessage("b");
        open("file:///x");
        bridge().handleWrapperMessage("c");
        assertEquals(asList("wrapperAction.handleMessage(\"b\")"), mainScripts());
        bridge().handleSideMessage("s");
        assertEquals("AppApi.handleMessage(\"s\")", side());
    }

    @Test
    public void customTabsLoadInOrOutAndReloadOnResume() {
        flags(TABS);
        var c = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = c.get();
        bridge().loadCustomTabs();
        bridge().loadCustomTab(TAB, "myTab", false);
        assertEquals(TAB, loaded(mainWebView()));
        bridge().loadCustomTab("https://ext", "ext", true);
        assertEquals("https://ext", shadowOf(activity).getNextStartedActivity().getDataString());
        open(TAB);
        mainWebView().loadUrl("file:///elsewhere");
        // The tab page was left for another URL; resuming reloads the open custom tab.
        c.pause().resume();
        assertEquals(TAB, loaded(mainWebView()));
    }

    @Test
    public void backClosesInOrderThenLockedDrawerLeaves() {
        start();
        bridge().showLoginPage("https://login");
        // The first back closes the drawer but keeps the login browser; the second removes it.
        back();
        assertFalse(drawerOpen());
        assertNotNull(activity.inAppBrowserFragment);
        back();
        assertNull(activity.inAppBrowserFragment);
        assertTrue(onMain());

        String h = "file:///homePage?x=2";
        // Closing the wrapper returns to the home page without its state parameter and tells the
        // side viewer the edition closed.
        open(h + "&state=1");
        bridge().openWrapperPage("file:///w");
        back();
        assertEquals(CLOSED, side());
        assertEquals(h, loaded(mainWebView()));
        mainScripts().clear();
        // Of these three saved URLs, only one leads to setLatestEdition(null).
        for (String u : new String[] {"o", h, h}) bridge().handleSavedViewUrl(u);
        assertEquals(asList("setLatestEdition(null)"), mainScripts());

        bridge().openArticle("file:///a");
        sideScripts().clear();
        back();
        assertNull(activity.articleFragment);
        assertEquals(asList(CLOSED), sideScripts());
        bridge().showSettingsFragment();
        back();
        assertTrue(onMain());
        assertTrue(shown(toolbar));

        // A verified edition page closes through closePurchaseView; with the drawer locked, back
        // finishes the activity.
        bridge().onEditionVerified(5, "Ed");
        back();
        assertEquals("AppApi.closePurchaseView()", side());
        open("file:///helpPage");
        bridge().setDrawerLocked(true);
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOpensPreviousTabThroughViewer() {
        flags(TABS);
        startDrawerClosed();
        bridge().loadCustomTabs();
        // Pairs of a page and the magic-link call that back must send after leaving that page for
        // the custom tab; startPage and homePage both map to goHome.
        String[] p = {"startPage", "goHome", "homePage", "goHome", "downloadsOnly", "goToMyDownloads",
                "editionList", "goToMyEditions", "helpPage", "goHelp"};
        for (int i = 0; i < p.length; i += 2) {
            open("file:///" + p[i]);
            open(TAB);
            back();
            assertEquals(M + p[i + 1] + "()", side());
        }
        open(TAB);
        open("file:///helpPage");
        back();
        // After leaving the tab for helpPage, back asks the viewer for the tab again.
        assertEquals(M + "goCustomTab(\"myTab\")", side());
        open("file:///homePage");
        open("file:///homePage");
        back();
        // After homePage is opened twice in a row, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void articleAndPdfOpenInArticleView() {
        start();
        bridge().openArticle("file:///a");
        idle();
        WebView w = (WebView) activity.currentFragment.getView();
        assertSame(activity.articleFragment, activity.currentFragment);
        assertEquals("file:///a", loaded(w));
        assertFalse(shown(toolbar));
        bridge().openPdf("http://x/a.pdf");
        // The PDF loads into the same article WebView through the bundled pdfjs viewer page.
        assertEquals("file:///android_asset/content/pdfjs/web/viewer.html?file=aHR0cDovL3gvYS5wZGY%3D",
                loaded(w));
    }

    @Test
    public void loginPageBrowserButtonsWork() {
        start();
        bridge().showLoginPage("https://l/1");
        idle();
        WebView w = (WebView) activity.inAppBrowserFragment.getView();
        var s = shadowOf(w);
        assertEquals("https://l/1", loaded(w));
        // Two history entries leave back enabled and forward disabled.
        s.pushEntryToHistory("https://l/1");
        s.pushEntryToHistory("https://l/2");
        assertTrue(shown(toolbar_nav_done_button));
        // The browser fragment is still in place after onBrowserClosed, and its buttons follow the
        // two-entry history.
        bridge().onBrowserClosed();
        assertTrue(v(toolbar_nav_back_button).isEnabled());
        assertFalse(v(toolbar_nav_forward_button).isEnabled());
        click(toolbar_nav_back_button);
        assertTrue(v(toolbar_nav_forward_button).isEnabled());
        click(toolbar_nav_forward_button);
        click(toolbar_nav_refresh_button);
        // Each button made exactly one call on the WebView.
        assertEquals(asList(1, 1, 1), asList(s.getGoBackInvocations(), s.getGoForwardInvocations(), s.getReloadInvocations()));
        click(toolbar_nav_open_externally_button);
        // Open externally uses the current entry, which is l/2 again after back then forward.
        assertEquals("https://l/2", shadowOf(activity).getNextStartedActivity().getDataString());
        click(toolbar_nav_done_button);
        assertTrue(onMain());
        assertNull(activity.inAppBrowserFragment);
        assertFalse(shown(toolbar_nav_done_button));
    }

    @Test
    public void editionVerifiedShowsNameWithBackArrow() {
        start();
        bridge().onEditionVerified(5, "Ed");
        assertEquals("Ed", title());
        // Bit 4 is ActionBar.DISPLAY_HOME_AS_UP, the back arrow.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & 4) != 0);
    }

    @Test
    public void settingsChangeRememberedEditionChoice() {
        Reader.getPreferences().getEditionPreferences().rememberDownload();
        start();
        bridge().showSettingsFragment();
        idle();
        View root = activity.currentFragment.getView();
        // With download remembered, the radio with id 3 is checked; clicking id 2 makes a later
        // edition dialog answer openLive at once, so its labels may all be null.
        assertTrue(((RadioButton) root.findViewById(3)).isChecked());
        root.findViewById(2).performClick();
        bridge().showEditionDialog(new String[6]);
        assertEquals("AppApi.openEditionModal.openLive()", side());
    }

    @Test
    public void drawerOpensClosesAndLocks() {
        start();
        bridge().closeDrawer();
        settle();
        assertFalse(drawerOpen());
        bridge().openDrawer();
        settle();
        assertTrue(drawerOpen());
        bridge().setDrawerLocked(true);
        assertFalse(shown(toolbar));
        // Lock mode 1 is LOCK_MODE_LOCKED_CLOSED and 0 is LOCK_MODE_UNLOCKED; locking also hides
        // the toolbar.
        assertEquals(1, activity.drawerLayout.getDrawerLockMode(Gravity.LEFT));
        bridge().setDrawerLocked(false);
        assertEquals(0, activity.drawerLayout.getDrawerLockMode(Gravity.LEFT));
        assertTrue(shown(toolbar));
    }

    @Test
    public void refreshedUrlAndViewerActions() {
        startDrawerClosed();
        open("file:///a/homePage");
        bridge().showSettingsFragment();
        bridge().refreshCurrentUrl("loginPage");
        assertTrue(onMain());
        bridge().openWrapperPage("file:///w");
        back();
        assertEquals("file:///a/loginPage", loaded(mainWebView()));
        // Arguments are joined with commas exactly as given, quotes included; no arguments give an
        // empty call.
        bridge().runMainViewerAction("f", new String[] {"1", "\"a\""});
        bridge().runViewerAction("g", new String[0]);
        assertEquals("f(1,\"a\")", last(mainScripts()));
        assertEquals("g()", side());
    }
}
