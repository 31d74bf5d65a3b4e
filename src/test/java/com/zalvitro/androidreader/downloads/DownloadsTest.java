/*
 * Checks the app's download list against stored records in both the encoded and the legacy form.
 * It covers resuming unfinished downloads through the shadowed system DownloadManager and polling
 * them through DownloadTracker for progress, success, failure and cancellation. It also checks
 * saving on activity stop, and how access records and billing state turn into each download's
 * accessibility shown to the side viewer. Records are written before start so they load at
 * startup, and tracking is stopped after each test because the singletons outlive the activity.
 */
package com.zalvitro.androidreader.downloads;

import static android.app.DownloadManager.*;
import static com.zalvitro.androidreader.downloads.enums.DownloadState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.Gson;
import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.ReaderTestBase;
import com.zalvitro.androidreader.util.PayloadDecoder;
import com.zalvitro.androidreader.util.PayloadEncoder;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

public class DownloadsTest extends ReaderTestBase {
    /**
     * This is the app's own DownloadManager singleton; the statically imported constants come from
     * android.app.DownloadManager.
     */
    private static final DownloadManager DOWNLOADS = DownloadManager.INSTANCE;

    @After
    public void stopTracking() {
        DOWNLOADS.stop();
    }

    private static String rec(long id, String state) {
        return "\"" + PayloadEncoder.encode("{\"editionId\":" + id + ",\"wrapperZipUrl\":\"https://x/" + id
                + "\",\"state\":\"" + state + "\"}") + "\"";
    }

    private static void store(String... records) throws Exception {
        // Joins the records into a JSON array, encrypts it and writes it where the app reads
        // downloads at start.
        Reader.getStorage().write(Reader.getCrypto().encrypt("[" + String.join(",", records) + "]"), "downloads.json");
    }

    @Test
    public void storedDownloadsLoadTakeCategoriesAndSaveOnStop() throws Exception {
        store(rec(5, "DOWNLOADED"), rec(6, "QUEUED"));
        // Built through its controller rather than start() so the test can stop the activity
        // later.
        ActivityController<BaseActivity> app = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = app.get();
        // Edition 9 is not stored, so only edition 5 takes "news".
        bridge().setDownloadCategories(PayloadEncoder.encode(
                "[{\"editionId\":9,\"categories\":[]},{\"editionId\":5,\"categories\":[\"news\"]}]"));
        Download six = DOWNLOADS.getDownload(6);
        // The queued download is expected to keep its scheduler running until the activity stops.
        assertTrue(six.shouldShutDownScheduler());
        app.stop();
        assertFalse(six.shouldShutDownScheduler());
        // The saved file is an encrypted JSON array of encoded strings, so it is decrypted, parsed
        // with Gson and each entry decoded.
        String[] saved = new Gson().fromJson(Reader.getCrypto().decrypt(Reader.getStorage().read("downloads.json")), String[].class);
        assertEquals("news", Download.createFromEncodedString(saved[0]).getCategories().get(0));
        // The second entry, edition 6, was resumed at startup and is saved as DOWNLOADING.
        assertEquals(DOWNLOADING, Download.createFromEncodedString(saved[1]).getState());
    }

    @Test
    public void legacyStoredDownloadsAreRead() throws Exception {
        // A legacy record is a plain object with key and name instead of an encoded string.
        store("{\"key\":7,\"name\":\"Old\",\"state\":\"DOWNLOADED\"}");
        start();
        assertEquals("Old", DOWNLOADS.getEditionName(7L));
        assertEquals(DOWNLOADED, DOWNLOADS.getDownload(7).getState());
    }

    @Test
    public void unfinishedDownloadsResumeAndAreFollowedToEnd() throws Exception {
        store(rec(5, "DOWNLOADED"), rec(6, "QUEUED"), rec(7, "DOWNLOADING"), rec(8, "QUEUED"));
        start();
        ShadowDownloadManager system = shadowOf(activity.getSystemService(android.app.DownloadManager.class));
        // Three requests are expected for editions 6, 7 and 8; the already downloaded edition 5 is
        // not requested.
        assertEquals(3, system.getRequestCount());
        Download six = DOWNLOADS.getDownload(6), seven = DOWNLOADS.getDownload(7), eight = DOWNLOADS.getDownload(8);
        ShadowDownloadManager.ShadowRequest request = shadowOf(system.getRequest(six.getDownloadReference()));
        assertEquals("https://x/6", request.getUri().toString());
        request.setTotalSize(200);
        request.setBytesSoFar(50);
        DownloadTracker.INSTANCE.poll(six);
        // 50 of 200 bytes gives a progress of 25, stored as a string.
        assertTrue(PayloadDecoder.decode(six.toEncodedString()).contains("\"progress\":\"25\",\"state\":\"DOWNLOADING\""));
        request.setStatus(STATUS_SUCCESSFUL);
        DownloadTracker.INSTANCE.poll(six);
        assertEquals(DOWNLOADED, six.getState());
        assertFalse(six.shouldShutDownScheduler());
        // A completed download is expected to make the side viewer refresh its downloads list.
        assertTrue(last(sideScripts()).startsWith("AppApi.downloads.refresh(\""));

        shadowOf(system.getRequest(eight.getDownloadReference())).setStatus(STATUS_FAILED);
        DownloadTracker.INSTANCE.poll(eight);
        assertEquals(FAILED, eight.getState());
        // A cancelled download polls to FAILED, and its system request is expected to be removed.
        seven.setCancelled(true);
        DownloadTracker.INSTANCE.poll(seven);
        assertEquals(FAILED, seven.getState());
        assertNull(system.getRequest(seven.getDownloadReference()));
        assertFalse(seven.shouldShutDownScheduler());
    }

    @Test
    public void incrementalAccessMergeKeepsDownloadedEditions() throws Exception {
        store(rec(5, "DOWNLOADED"), rec(6, "FAILED"));
        start();
        // The first call passes false with purchased access for both editions, and the second
        // passes true with an empty map; only the downloaded edition is expected to stay
        // purchased.
        bridge().updateAccessRecord("42", false, "{\"5\":{\"editionId\":5,\"accessibility\":\"PURCHASED\"},"
                + "\"6\":{\"editionId\":6,\"accessibility\":\"PURCHASED\"}}");
        bridge().updateAccessRecord("42", true, "{}");
        assertEquals("purchased", AccessManager.INSTANCE.getAccess("42", 5).getAccessibilityString());
        assertEquals("acquirable", AccessManager.INSTANCE.getAccess("42", 6).getAccessibilityString());
    }

    @Test
    public void accessesSetDownloadsAccessibilityAndViewerIsTold() throws Exception {
        store(rec(5, "DOWNLOADED"), rec(6, "FAILED"));
        start();
        // Edition 5 is not owned and edition 6 is owned, so the refresh shows 5 as purchasable and
        // 6 as purchased.
        bridge().onBillingStateChanged(true, PayloadEncoder.encode("[{\"editionId\":5},{\"editionId\":6,\"owned\":true}]"));
        bridge().updateAccessRecord("42", true, "{}");
        // Splitting on double quotes gives the call prefix and the encoded payload, which relies
        // on the payload containing no double quote.
        String[] refresh = last(sideScripts()).split("\"");
        assertEquals("AppApi.downloads.refresh(", refresh[0]);
        String shown = PayloadDecoder.decode(refresh[1]);
        assertTrue(shown.contains("DOWNLOADED\",\"accessibility\":\"PURCHASABLE\""));
        assertTrue(shown.contains("FAILED\",\"accessibility\":\"PURCHASED\""));
    }
}
