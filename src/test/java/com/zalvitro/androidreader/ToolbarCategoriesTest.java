/*
 * Drives the toolbar category spinner, the combined downloads tabs and download categories through
 * the JavaScript bridge. It checks both what the spinner shows and the scripts sent back to the
 * WebViews. Category lists are built as JSON by cats, and the spinner is read only after the main
 * looper is idled. Every test runs with Robolectric's real spinner selection switched on, and the
 * property is cleared afterwards.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import air.com.yudu.ReaderAIR3217861.R;

import com.zalvitro.androidreader.downloads.DownloadManager;
import com.zalvitro.androidreader.util.PayloadEncoder;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ToolbarCategoriesTest extends ReaderTestBase {
    private static final String REAL = "robolectric.useRealSpinnerSelection";

    /**
     * Builds one category object per key, where a trailing * marks it selected and is stripped
     * from the key; cats("a","b*") gives
     * [{"key":"a","id":"ida","value":{"n":"a"},"selected":false},{"key":"b","id":"idb","value":{"n":"b"},"selected":true}].
     */
    private static String cats(String... keys) {
        String s = "";
        for (String k : keys) {
            String key = k.replace("*", "");
            s += ",{\"key\":\"" + key + "\",\"id\":\"id" + key + "\",\"value\":{\"n\":\"" + key
                    + "\"},\"selected\":" + k.endsWith("*") + "}";
        }
        // Every entry starts with a comma, so removing the first one leaves a valid array; with no
        // keys s is empty, nothing is replaced and the result is [].
        return "[" + s.replaceFirst(",", "") + "]";
    }

    private static void storeEdition5() throws Exception {
        // Written encrypted under downloads.json, where the download list is read from, so it must
        // run before start().
        String json = "[{\"key\":5,\"name\":\"N\",\"state\":\"DOWNLOADED\"}]";
        Reader.getStorage().write(Reader.getCrypto().encrypt(json), "downloads.json");
    }

    private Spinner spinner() {
        return activity.findViewById(R.id.toolbar_spinner);
    }

    private String chosen() {
        // Idling first lets posted selection changes land; a spinner that is not visible counts as
        // no choice and gives null.
        idle();
        return spinner().getVisibility() == View.VISIBLE ? (String) spinner().getSelectedItem() : null;
    }

    // Robolectric's own spinner selection reports each choice twice and -1 as a choice.
    @Before
    public void realSpinner() {
        System.setProperty(REAL, "true");
    }

    @After
    public void fakeSpinner() {
        System.clearProperty(REAL);
    }

    @Test
    public void savedCategoriesLoadBackIntoViewerAndSpinner() {
        start();
        String encoded = PayloadEncoder.encode(cats("a", "b*"));
        // The test expects the encoded string to reach the main viewer unchanged as the argument
        // of AppApi.categoriesList.
        bridge().saveCategories(encoded);
        bridge().loadCategories();
        assertEquals("b", chosen());
        assertEquals("AppApi.categoriesList(" + encoded + ")", mainScripts().get(0));
    }

    @Test
    public void loadingNothingIsSilentAndUnreadableDataShowsError() throws Exception {
        start();
        // With nothing saved, loading is expected to show no dialog.
        bridge().loadCategories();
        idle();
        assertNull(dialog());
        // Plain text that was never encrypted makes the stored list unreadable, which must show an
        // error dialog and send no script to the main viewer.
        Reader.getStorage().write("garbage", "categoryList");
        bridge().loadCategories();
        idle();
        assertTrue(dialog().isShowing());
        assertTrue(mainScripts().isEmpty());
    }

    @Test
    public void spinnerKeepsChosenKeyElseMarkedOneAndHidesWhenEmpty() {
        start();
        // b is marked, so it is chosen.
        bridge().showCategories(cats("a", "b*", "c"));
        assertEquals("b", chosen());
        // Index 2 is c, and the next list still contains c, so the user's key wins over the marked
        // a.
        spinner().setSelection(2);
        bridge().showCategories(cats("c", "a*"));
        assertEquals("c", chosen());
        // c is absent here, so the choice falls back to the marked b.
        bridge().showCategories(cats("a", "b*"));
        assertEquals("b", chosen());
        // An empty list hides the spinner.
        bridge().showCategories(cats());
        assertNull(chosen());
        bridge().showCategories(cats("a"));
        // Malformed JSON after a one-item list is expected to leave the spinner hidden.
        bridge().showCategories("{bad");
        assertNull(chosen());
        // Opening the edition list page hides the spinner.
        bridge().openPage("file:///p.html?editionList");
        assertNull(chosen());
        bridge().showCategories(cats("a", "b*"));
        // After an edition is verified, a new list is expected not to replace the spinner's items.
        bridge().onEditionVerified(5, "Title");
        bridge().showCategories(cats("z*"));
        idle();
        // The selection is read directly rather than through chosen(), so visibility is not
        // checked here.
        assertEquals("b", spinner().getSelectedItem());
    }

    @Test
    public void choosingCategorySendsIdAndValue() {
        start();
        bridge().showCategories(cats("a*", "b"));
        idle();
        // Index 1 is b, whose id and value JSON must reach the main viewer.
        spinner().setSelection(1);
        idle();
        assertEquals("AppApi.nativeSelectCategory(\"idb\",{\"n\":\"b\"})", last(mainScripts()));
    }

    @Test
    public void viewerSelectsCategoryById() {
        start();
        bridge().showCategories(cats("a*", "b"));
        bridge().selectToolbarCategory("idb");
        assertEquals("b", chosen());
        // An unknown id leaves the current choice as it was.
        bridge().selectToolbarCategory("idx");
        assertEquals("b", chosen());
    }

    @Test
    public void downloadCategoriesGoToStoredEditionsOnly() throws Exception {
        storeEdition5();
        start();
        // Only edition 5 is stored, so edition 6's categories have no download to go to.
        bridge().setDownloadCategories(PayloadEncoder.encode(
                "[{\"editionId\":5,\"categories\":[\"x\",\"y\"]},{\"editionId\":6,\"categories\":[\"z\"]}]"));
        idle();
        assertEquals(Arrays.asList("x", "y"), DownloadManager.INSTANCE.getDownload(5).getCategories());
    }

    @Test
    public void downloadsTabsSendChosenTabUnlessOffline() throws Exception {
        // The tab group is only exercised when the combined downloads view is enabled.
        flags("{\"enableCombinedDownloadsView\":true}");
        storeEdition5();
        start();
        ViewGroup tabs = activity.findViewById(R.id.combined_downloads_button_group);
        // tab=downloaded in the page URL is expected to select the second tab.
        bridge().openPage("file:///p.html?editionList&downloadsOnly&tab=downloaded");
        idle();
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertTrue(tabs.getChildAt(1).isSelected());
        bridge().onEditionVerified(5, "Title");
        // The drawer is closed without animation so that back acts on the activity rather than on
        // the drawer.
        activity.drawerLayout.closeDrawer(Gravity.LEFT, false);
        activity.onBackPressed();
        assertTrue(tabs.getChildAt(0).isSelected());
        tabs.getChildAt(1).performClick();
        idle();
        assertEquals("AppApi.goToCombinedDownloads(\"downloaded\")", last(sideScripts()));
        // The script count is remembered so the offline click below can be shown to send nothing.
        int sent = sideScripts().size();
        // The shadow now reports a disconnected Wi-Fi network as the active one.
        shadowOf((ConnectivityManager) Reader.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        tabs.getChildAt(0).performClick();
        idle();
        // The tab still shows as selected, but no new script reaches the side viewer.
        assertTrue(tabs.getChildAt(0).isSelected());
        assertEquals(sent, sideScripts().size());
    }
}
