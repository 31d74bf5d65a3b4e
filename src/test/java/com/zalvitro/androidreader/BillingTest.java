/*
 * Exercises the reader's billing and access-record flow. Each test seeds BillingStore with offered
 * products and owned purchases, then starts the activity. It then hands the bridge payloads such
 * as billing readiness, verification results and access records, and checks the side-viewer
 * scripts that come back by their prefixes. Payloads are written with single quotes and become
 * JSON through json, then pass through PayloadEncoder where the bridge takes encoded text;
 * lastSent undoes that for the first argument of the newest matching script. Saved files are
 * encrypted with the app's crypto and written before start.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import air.com.yudu.ReaderAIR3217861.R;

import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zalvitro.androidreader.billing.BillingRefreshReceiver;
import com.zalvitro.androidreader.util.PayloadDecoder;
import com.zalvitro.androidreader.util.PayloadEncoder;
import com.zalvitro.androidreader.util.Strings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.stream.Stream;

public class BillingTest extends ReaderTestBase {
    /**
     * Script prefixes matched by sent and lastSent; PP and PI are the two verification types that
     * verify puts in its payload and that tests look for inside verify scripts.
     */
    private static final String VERIFY = "AppApi.purchasing.verifyPurchaseReceipt(", DATA = "AppApi.user.setEditionPurchaseData(",
            REFRESH = "AppApi.downloads.refresh(", PP = "postPurchase", PI = "postInventoryQuery";

    /**
     * Running both before and after each test keeps one test's products, purchases and allowed
     * purchases out of the next, since BillingStore state is reached only through static calls.
     */
    @Before
    @After
    public void reset() {
        BillingStore.reset();
    }

    /**
     * Lets JSON be written with single quotes; every apostrophe becomes a double quote, so no
     * value written this way may contain one.
     */
    private static String json(String s) {
        return s.replace('\'', '"');
    }

    /**
     * Offers exactly one product and owns any number, which need not be offered: offerAndOwn(9, 5,
     * 6) offers edition9 at price p and records bought edition5 and edition6 with tokens t5 and
     * t6.
     */
    private static void offerAndOwn(int offered, int... owned) throws Exception {
        BillingStore.addProduct(new SkuDetails(json("{'productId':'edition" + offered + "','price':'p'}")));
        for (int id : owned) {
            BillingStore.addPurchase(new Purchase(json("{'productId':'edition" + id + "','purchaseToken':'t" + id
                    + "','purchaseState':0}"), "s"));
        }
    }

    /**
     * Encrypts the JSON with the app's crypto and writes it under the given name; tests call it
     * before start so the file is there when the activity starts.
     */
    private static void store(String s, String name) throws Exception {
        Reader.getStorage().write(Reader.getCrypto().encrypt(json(s)), name);
    }

    private void ready(String ids) {
        // Turns a comma list into one object per id: "5,6" becomes
        // [{"editionId":5},{"editionId":6}] before encoding, and "7" becomes [{"editionId":7}].
        bridge().onBillingStateChanged(true, PayloadEncoder.encode(json("[{'editionId':" + ids.replace(",", "},{'editionId':") + "}]")));
        idle();
    }

    /**
     * more is pasted inside the object before json runs, so it must be empty or begin with a comma
     * and use single quotes like the rest.
     */
    private void verify(int id, String type, boolean success, String more) {
        bridge().setPurchaseVerification(PayloadEncoder.encode(json("{'editionId':" + id
                + ",'purchaseVerificationType':'" + type + "','success':" + success + more + "}")));
        idle();
    }

    private void purchase() {
        // The purchase must be allowed before purchaseEdition runs; without it the flow ends in
        // the unsuccessful-purchase dialog, as the second test checks.
        BillingStore.allowPurchase("edition5");
        bridge().purchaseEdition("5");
        idle();
    }

    /**
     * Builds a fresh stream on each call, since a Stream can be consumed only once.
     */
    private Stream<String> sent(String action) {
        return sideScripts().stream().filter(s -> s.startsWith(action));
    }

    private String lastSent(String action) {
        // Keeps the newest match and throws if none was sent; the first argument ends at the first
        // comma or closing parenthesis, so X("abc",1) yields abc before decoding.
        String s = sent(action).reduce((a, b) -> b).get();
        return PayloadDecoder.decode(s.substring(action.length()).split("[,)]")[0].replace("\"", ""));
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The expected text is looked up in Strings under purchasing.errors.verificationFailed plus
     * the kind, such as genericError.
     */
    private static void assertError(String kind) {
        assertEquals(Strings.get("purchasing.errors.verificationFailed." + kind), message());
    }

    /**
     * Builds one PURCHASED entry per id for user u1; ids must not be empty, because substring(1)
     * strips the leading comma and throws on an empty string.
     */
    private void access(boolean complete, String... ids) {
        String s = "";
        for (String id : ids) {
            s += ",'" + id + "':{'editionId':" + id + ",'hasAccess':true,'accessibility':'PURCHASED'}";
        }
        bridge().updateAccessRecord("u1", complete, json("{" + s.substring(1) + "}"));
        idle();
    }

    /**
     * Decrypts the saved access record so tests can search its JSON text.
     */
    private static String stored() throws Exception {
        return Reader.getCrypto().decrypt(Reader.getStorage().read("accessManager.json"));
    }

    @Test
    public void billingReadySendsOwnedPurchasesAndPrices() throws Exception {
        offerAndOwn(5, 5, 6);
        start();
        ready("5,6");
        // One inventory verification per owned purchase, 5 and 6, while offered edition 5 is still
        // reported unowned with its price until verified.
        assertEquals(2, sent(VERIFY).filter(s -> s.contains(PI)).count());
        assertTrue(lastSent(DATA).contains(json("'price':'p','owned':false,'editionId':5")));
        assertEquals(1, sent("AppApi.updatePurchaseData(").count());

        // A later ready sends data for its new id; once billing reports unavailable, a further
        // ready sends nothing, so the count stays at two.
        ready("7");
        assertTrue(lastSent(DATA).contains("\"editionId\":7"));
        bridge().onBillingStateChanged(false, null);
        ready("8");
        assertEquals(2, sent(DATA).count());
    }

    @Test
    public void purchaseFailsWithADialogUnlessCancelledAndAnAllowedOneIsVerified() throws Exception {
        offerAndOwn(5);
        start();
        ready("5");
        bridge().purchaseEdition("5");
        idle();
        assertEquals(activity.getString(R.string.error_purchase_unsuccessful), message());
        dialog().dismiss();
        // None of these failure codes may leave a dialog showing, unlike the disallowed purchase
        // above.
        for (int code : new int[] {1, 2, 7}) {
            BillingStore.setPurchaseFailure(code, "not shown");
            bridge().purchaseEdition("5");
            idle();
        }
        assertFalse(dialog().isShowing());

        purchase();
        assertTrue(last(sideScripts()).contains(PP));
    }

    @Test
    public void verifiedPurchaseIsStoredSentAndCompleted() throws Exception {
        offerAndOwn(5);
        start();
        ready("5");
        purchase();
        verify(5, PP, true, ",'key':'k','url':'u','wrapperZipUrl':'w','articleViewUrl':'a','contentDecryptionKey':'c'");
        // The verified fields are merged with the store's price and owned set to true.
        assertTrue(lastSent(DATA).contains(json("'articleViewUrl':'a','contentDecryptionKey':'c','key':'k','url':'u',"
                + "'wrapperZipUrl':'w','price':'p','owned':true")));
        // A successful verification completes the purchase, leaving BillingStore with no owned
        // purchases.
        assertTrue("completed", BillingStore.getOwnedPurchases().isEmpty());
    }

    @Test
    public void inventoryVerificationsRebuildAccessOnceNoneIsPending() throws Exception {
        store("[{'key':5,'name':'N','state':'DOWNLOADED'}]", "downloads.json");
        offerAndOwn(9, 5, 6);
        start();
        ready("5,6");
        // While edition 6 is still pending no new purchase data goes out; once it is verified both
        // are sent as owned, and a refresh carries PURCHASED accessibility.
        verify(5, PI, true, "");
        assertEquals(1, sent(DATA).count());
        verify(6, PI, true, "");
        assertTrue(lastSent(DATA).matches(".*owned\":true.*owned\":true.*"));
        assertTrue(lastSent(REFRESH).contains("\"accessibility\":\"PURCHASED\""));
    }

    @Test
    public void requestThatNeverReachedTheServerFailsEveryPendingVerification() throws Exception {
        offerAndOwn(9, 5, 6);
        start();
        ready("5,6");
        // A failed request with status 503 shows internalServerError, while 404 shows
        // genericError.
        verify(5, PI, false, ",'requestFailed':true,'errorStatus':503");
        assertError("internalServerError");
        verify(6, PI, true, "");
        // By the time 6 is verified, exactly one data update beyond the one from ready has been
        // sent.
        assertEquals(2, sent(DATA).count());
        verify(5, PI, false, ",'requestFailed':true,'errorStatus':404");
        assertError("genericError");
    }

    @Test
    public void serverRejectionFailsThePurchase() throws Exception {
        offerAndOwn(5, 6);
        start();
        ready("5,6");
        purchase();
        // A rejected purchase shows genericError, leaves both purchases uncompleted and sends no
        // new data.
        verify(5, PP, false, "");
        assertError("genericError");
        assertEquals("not completed", 2, BillingStore.getOwnedPurchases().size());
        assertEquals(1, sent(DATA).count());

        // A failed inventory verification still merges the returned url but does not mark the
        // edition owned.
        verify(6, PI, false, ",'url':'u6'");
        assertTrue(lastSent(DATA).contains("\"url\":\"u6\""));
        assertFalse(lastSent(DATA).contains("\"owned\":true"));
    }

    @Test
    public void accessRecordIsMergedSavedAndLoadedOnTheNextStart() throws Exception {
        start();
        // With no saved record on first run, no error dialog appears.
        assertNull("first run", dialog());
        ready("5");
        // The record is saved under user u1 and keyed by edition id, and one refresh is sent.
        access(false, "5");
        assertEquals(1, sent(REFRESH).count());
        assertTrue(stored().contains("\"u1\":{\"5\":{"));

        // A saved record in list form is loaded and written back keyed by edition id.
        store("{'u2':[{'editionId':6,'hasAccess':true,'accessibility':'PURCHASABLE'}]}", "accessManager.json");
        start();
        access(false, "7");
        assertTrue(stored().contains(json("'u2':{'6':{'editionId':6,'hasAccess':true,'accessibility':'PURCHASABLE'}}")));

        // Raw text that cannot be decrypted makes the next start show the cannot-load-data dialog.
        Reader.getStorage().write("unreadable", "accessManager.json");
        start();
        TextView title = dialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.error_cannot_load_data), title.getText().toString());
    }

    @Test
    public void incrementalMergeKeepsADownloadedEditionsAccess() throws Exception {
        store("[{'key':5,'name':'N','state':'DOWNLOADED'}]", "downloads.json");
        start();
        // After the call with true, the earlier entry for downloaded edition 5 survives but 6 does
        // not; the following call with false leaves 5 out.
        access(false, "5", "6");
        access(true, "7");
        String u1 = stored();
        assertTrue(u1.contains("\"5\":") && u1.contains("\"7\":") && !u1.contains("\"6\":"));
        access(false, "7");
        assertFalse(stored().contains("\"5\":"));
    }

    @Test
    public void refreshBroadcastQueriesTheInventoryAgainUntilDestroyed() throws Exception {
        // Built through a controller instead of start, so the test can later destroy the activity.
        ActivityController<BaseActivity> c = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = c.get();
        // Billing is ready before anything is owned, so the single verification can only come from
        // the query the broadcast starts.
        ready("5");
        offerAndOwn(5, 5);
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        assertEquals(1, sent(VERIFY).count());
        // After destroy, no BillingRefreshReceiver may remain registered with the application.
        c.pause().stop().destroy();
        assertFalse("unregistered", shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof BillingRefreshReceiver));
    }
}
