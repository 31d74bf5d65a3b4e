/*
 * Checks how the activity routes reader3217861 deep links, intent extras and viewer requests.
 * While the side viewer is not in live mode, links reload the wrapper page with query parameters;
 * in live mode they become AppApi.magicLinks calls. Edition names come from the saved downloads
 * file and accessibility from the access record for user 42. Further tests cover chunked edition
 * lists, outside activities, permissions, analytics and messaging gated on the notification
 * permission.
 */
package com.zalvitro.androidreader;

import static android.Manifest.permission.*;
import static com.zalvitro.androidreader.fragments.SideFragment.WRAPPER_URL;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import air.com.yudu.ReaderAIR3217861.R;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvitro.androidreader.util.PayloadEncoder;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class DeepLinkTest extends ReaderTestBase {
    private static Intent link(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("reader3217861://" + path));
    }

    /**
     * Overwrites downloads.json with one encoded record holding the edition's id and name, the
     * name that magic-link calls carry.
     */
    private static void storeDownload(long id, String name) throws Exception {
        String rec = PayloadEncoder.encode("{\"editionId\":" + id + ",\"name\":\"" + name + "\"}");
        Reader.getStorage().write(Reader.getCrypto().encrypt("[\"" + rec + "\"]"), "downloads.json");
    }

    /**
     * Access record for user 42, the id given to the account or the latest-edition data; the type
     * reaches the viewer in lower case.
     */
    private void access(long id, String type) {
        bridge().updateAccessRecord("42", false, "{\"" + id + "\":{\"editionId\":" + id + ",\"accessibility\":\"" + type + "\"}}");
    }

    /**
     * Counts every goLatestEdition call the side viewer has received so far.
     */
    private long opened() {
        return sideScripts().stream().filter(s -> s.startsWith("AppApi.magicLinks.goLatestEdition")).count();
    }

    @Test
    public void liveModePageLinkGoesToEditionWithNameAndAccess() throws Exception {
        AccountManager accounts = AccountManager.get(getApplication());
        Account ann = new Account("ann", getApplication().getPackageName());
        // The account's userId 42 matches the user of the access record sent below.
        shadowOf(accounts).addAccount(ann);
        accounts.setUserData(ann, "userId", "42");
        storeDownload(5, "Spring");
        start();
        bridge().setLiveMode(true);
        access(5, "PURCHASED");
        // A page link without a page number opens page 1, as goEdition's second argument shows.
        activity.onNewIntent(link("pageLink/editionId/5/"));
        assertEquals("AppApi.magicLinks.goEdition(5,1,\"Spring\",\"purchased\")", last(sideScripts()));
    }

    @Test
    public void pageLinkReloadsWrapperAtPageUnlessIdMissing() {
        // An empty edition id leaves the wrapper at its plain URL; a full link adds edition and
        // page as query parameters.
        start(link("pageLink/editionId//pageNumber/3/"));
        assertEquals(WRAPPER_URL, loaded(sideWebView()));
        activity.onNewIntent(link("pageLink/editionId/5/pageNumber/3/"));
        assertEquals(WRAPPER_URL + "?goToEditionListWithEdition=5&atPageNumber=3", loaded(sideWebView()));
    }

    @Test
    public void latestEditionLinkWaitsForDataThenOpensAtOnce() throws Exception {
        storeDownload(9, "Autumn");
        start(link("latest-edition"));
        access(9, "PURCHASABLE");
        // The user id is encoded on its own and then again inside the encoded data.
        String data = PayloadEncoder.encode("{\"editionId\":\"9\",\"userId\":\"" + PayloadEncoder.encode("42") + "\"}");
        // The link waits: nothing opens until latest-edition data arrives, and that data is also
        // passed unchanged to the main viewer.
        assertEquals(0, opened());
        bridge().setLatestEditionData(data);
        assertEquals("setLatestEdition(" + data + ")", last(mainScripts()));
        assertEquals("AppApi.magicLinks.goLatestEdition(9,\"Autumn\",\"purchasable\")", last(sideScripts()));
        // The pending link was used up, so repeated data opens nothing more; a new link opens at
        // once with the data already held.
        bridge().setLatestEditionData(data);
        assertEquals(1, opened());
        activity.onNewIntent(link("latest-edition"));
        assertEquals(2, opened());
    }

    @Test
    public void latestEditionDataWithoutUserIdOpensNothing() {
        start(link("latest-edition"));
        // Data without a user id opens nothing and logs one entry under LatestEdition.
        bridge().setLatestEditionData(PayloadEncoder.encode("{\"editionId\":\"9\"}"));
        assertEquals(0, opened());
        assertEquals(1, ShadowLog.getLogsForTag("LatestEdition").size());
    }

    @Test
    public void tabLinkReloadsWrapperOrGoesToTabButOtherSchemesAreNot() {
        start(link("helpPage"));
        assertEquals(WRAPPER_URL + "?goToTab=helpPage", loaded(sideWebView()));
        bridge().setLiveMode(true);
        int before = sideScripts().size();
        // In live mode a link with another scheme sends nothing, while a reader link becomes a
        // goTab call.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.com/helpPage")));
        assertEquals(before, sideScripts().size());
        activity.onNewIntent(link("helpPage"));
        assertEquals("AppApi.magicLinks.goTab(\"helpPage\")", last(sideScripts()));
    }

    @Test
    public void extrasAreHeldUntilViewerOpensThemOnce() {
        // A deepLink extra is not opened at start. The viewer is asked for data and the intent is
        // held until openPendingIntent, which clears it; an editionId extra opens at page 1.
        start(new Intent().putExtra("deepLink", "reader3217861://helpPage"));
        assertEquals("AppApi.editions.urgentRequestData()", last(sideScripts()));
        assertTrue(bridge().hasPendingIntent());
        bridge().openPendingIntent();
        assertFalse(bridge().hasPendingIntent());
        assertEquals(WRAPPER_URL + "?goToTab=helpPage", loaded(sideWebView()));
        activity.onNewIntent(new Intent().putExtra("editionId", "5"));
        bridge().openPendingIntent();
        assertEquals(WRAPPER_URL + "?goToEditionListWithEdition=5&atPageNumber=1", loaded(sideWebView()));
    }

    @Test
    public void editionListGoesInChunksWithoutSplittingEscapes() {
        start();
        // "www" encodes to "d3d3", "??\u00e9" to "Pz%2FDqQ%3D%3D": "%2" ends the first 900000.
        String list = "www".repeat(224999) + "??\u00e9";
        bridge().updateEditionList(list);
        List<String> s = mainScripts();
        // Each call splits on commas into the chunk text, a second argument holding the encoded
        // empty object only in the first chunk, a third argument both calls must share, the chunk
        // index, and the chunk count 2.
        String[] a = s.get(s.size() - 2).split(","), b = last(s).split(",");
        String call = "AppApi.editionList(\"";
        // 224999 groups of four characters make 899996, and Pz brings that to 899998, so the cut
        // falls before the escape that would cross 900000.
        assertArrayEquals(new String[] {call + PayloadEncoder.encode(list).substring(0, 899998) + "\"",
                "\"" + PayloadEncoder.encode("{}") + "\"", b[2], "0", "2)"}, a);
        assertArrayEquals(new String[] {call + "%2FDqQ%3D%3D\"", "\"\"", a[2], "1", "2)"}, b);
    }

    @Test
    public void outsideActivityStartsOrToastsWhenNoneCan() {
        start();
        bridge().loadCustomTab("https://x.com/", "x", true);
        assertEquals("https://x.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        // Robolectric now resolves intents and none matches, so the link falls back to a toast;
        // startActivitiesSafely shows the string it is given instead.
        shadowOf(getApplication()).checkActivities(true);
        bridge().loadCustomTab("https://x.com/", "x", true);
        assertEquals("No app was found to open this link.", ShadowToast.getTextOfLatestToast());
        activity.startActivitiesSafely(List.of(new Intent("none")), R.string.error_dialog_ok);
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewerIsAnsweredFromGrantedPermissions() {
        start();
        assertFalse(bridge().hasPermission(CAMERA));
        shadowOf(getApplication()).grantPermissions(CAMERA);
        assertTrue(bridge().hasPermission(CAMERA));
    }

    @Test
    public void trackedEventReachesAnalytics() {
        start();
        bridge().trackEvent("opened");
        assertEquals("Logging event: name=opened, params={}", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }

    @Test
    public void messagingStartsOnlyOnceNotificationsAreGranted() throws Exception {
        start();
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.execute(done); // after onCreate's task: the executor runs them in turn
        done.get(10, TimeUnit.SECONDS);
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Request code 2 asks for POST_NOTIFICATIONS; a denial (-1) initialises no FirebaseApp,
        // and a grant (0) enables messaging auto-init.
        assertEquals(2, asked.requestCode);
        assertEquals(POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(2, asked.requestedPermissions, new int[] {-1});
        assertTrue(FirebaseApp.getApps(activity).isEmpty());
        activity.onRequestPermissionsResult(2, asked.requestedPermissions, new int[] {0});
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }
}
