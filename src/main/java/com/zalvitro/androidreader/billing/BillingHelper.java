/*
 * Wraps a Play Billing client for one-time in-app products. startSetup builds the client with this
 * object as its purchase listener and connects; queryInventory requires setup to have finished and
 * the helper not to be disposed. An async-operation slot guarded by asyncLock allows one inventory
 * refresh at a time: startAsyncOperation refuses a second one, and endAsyncOperation frees the
 * slot and runs a dispose that was deferred while it was busy. Owned purchases become app Purchase
 * objects in a PurchaseInventory reported through InventoryResultCallback, and product prices are
 * added and reported through InventoryCallback. launchPurchaseFlow stores the PurchaseCallback
 * that onPurchasesUpdated reports results to.
 */
package com.zalvitro.androidreader.billing;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalvitro.androidreader.billing.callback.InventoryCallback;
import com.zalvitro.androidreader.billing.callback.InventoryResultCallback;
import com.zalvitro.androidreader.billing.callback.PurchaseCallback;
import com.zalvitro.androidreader.billing.callback.ResultCallback;
import com.zalvitro.androidreader.billing.exception.BillingException;
import com.zalvitro.androidreader.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper implements PurchasesUpdatedListener {

    private BillingClient billingClient;
    private Context context;
    // Is setup done?
    private boolean setupFinished = false;

    // Has this object been disposed of? (If so, we should ignore callbacks, etc)
    private boolean disposed = false;

    private ServiceConnection serviceConnection;

    // Set to true if we requested an async operation, false if completed
    private volatile boolean asyncInProgress = false;

    // Guards the async operation state.
    final private Object asyncLock = new Object();

    // Information about the operation which is in progress, if any
    volatile private String asyncOperation = "";

    // if we were asked to dispose of this object?
    volatile private boolean disposeRequested = false;

    /**
     * Receives purchase results in onPurchasesUpdated; set by launchPurchaseFlow and cleared by
     * dispose.
     */
    private PurchaseCallback purchaseListener;
    public BillingHelper(Context ctx) {
        // Keeps the application context rather than the one passed in.
        context = ctx.getApplicationContext();
    }

    private void checkSetup(final String operation) {
        // Throws an unchecked IllegalStateException, unlike the checked BillingException used for
        // a busy slot.
        if (!setupFinished) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void startAsyncOperation(String operation) throws BillingException {
        synchronized (asyncLock) {
            // Only one operation may hold the slot; the error message names the operation that
            // already holds it.
            if (asyncInProgress) {
                throw new BillingException("Can't start async operation (" +
                        operation + ") because another async operation (" + asyncOperation + ") is in progress.");
            }
            asyncOperation = operation;
            asyncInProgress = true;
            logDebug("Starting async operation: " + operation);
        }
    }

    private void endAsyncOperation() {
        synchronized (asyncLock) {
            logDebug("Ending async operation: " + asyncOperation);
            asyncOperation = "";
            asyncInProgress = false;
            // A dispose deferred by endAsyncOperationWhenIdle runs here. The lock is reentrant,
            // and asyncInProgress is already false, so dispose does not throw for being busy.
            if (disposeRequested) {
                try {
                    dispose();
                } catch (BillingException e){}
            }
        }
    }

    private static void logDebug(String msg) {
        Logger.debug("BillingHelper", msg);
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    public void queryInventory(final boolean querySkuDetails, final List<String> moreSkus,
                               final InventoryResultCallback callback,
                               final InventoryCallback listener) throws BillingException{
        checkNotDisposed();
        checkSetup("queryInventory");
        PurchaseInventory inv = PurchaseInventory.create();

        // The slot is claimed before either query starts and is released in the owned-purchases
        // callback.
        startAsyncOperation("refresh inventory");
        queryOwnedPurchases(inv, BillingClient.SkuType.INAPP, callback);

        if (querySkuDetails) {
            querySkuDetails(inv, moreSkus, listener);
        }
    }

    private static void logError(String msg) {
        Logger.error("BillingHelper", msg);
    }

    private void queryOwnedPurchases(final PurchaseInventory inv, final String itemType,
                                     final InventoryResultCallback callback) {
        logDebug("Querying owned in-app items for package: " + context.getPackageName());
        billingClient.queryPurchasesAsync(itemType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
                // Each platform purchase is wrapped with this app's package name and added to the
                // same inventory the price query fills.
                for (int i = 0; i < purchases.size(); ++i) {
                    Purchase purchase = Purchase.createInstance(purchases.get(i), context.getPackageName());
                    inv.putPurchase(purchase);
                }
                // The slot is freed before the callback runs, so the callback can start another
                // operation.
                endAsyncOperation();
                callback.onFinished(true, null, inv);
            }
        });
    }

    private void dispose() throws BillingException {
        synchronized (asyncLock) {
            // Refuses to dispose while an operation holds the slot; endAsyncOperationWhenIdle
            // defers instead of calling this directly in that case.
            if (asyncInProgress) {
                throw new BillingException("Can't dispose because an async operation (" +
                        asyncOperation + ") is in progress.");
            }
        }
        logDebug("Disposing of BillingHelper.");
        setupFinished = false;
        if (serviceConnection != null) {
            logDebug("Unbinding from service.");
            // Unbinds only when a service connection was stored.
            if (context != null) context.unbindService(serviceConnection);

        }
        // After this point checkNotDisposed fails for queryInventory, and a later setup callback
        // returns without reporting.
        disposed = true;
        context = null;
        serviceConnection = null;
        purchaseListener = null;
    }
    private void querySkuDetails(final PurchaseInventory inv, List<String> moreSkus,
                                 final InventoryCallback listener) {
        logDebug("Querying items available for purchase for package: " + context.getPackageName());

        // Merges the inventory's SKUs with the extra ones and skips duplicates; inventory [a] plus
        // extras [a, b] gives [a, b].
        List<String> skuList = new ArrayList<>(inv.getPurchaseSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }

        // With no SKUs no request is sent, and the listener is not called.
        if (skuList.size() == 0) {
            logDebug("Won't query items for details: there are no SKUs.");
            return;
        }

        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                logDebug(String.format("Processing SkuDetails Response for available items: %s",
                        skuDetailsList.toString()));
                // Each returned detail is stored in the inventory as a price before the listener
                // sees it.
                for (SkuDetails sku: skuDetailsList) {
                    inv.putPrice(sku);
                }
                listener.onInventoryLoaded(inv);
            }
        });
    }

    public void endAsyncOperationWhenIdle() {
        synchronized (asyncLock) {
            // If the slot is busy, dispose is deferred to endAsyncOperation; otherwise it runs at
            // once.
            if (asyncInProgress) {
                // this is an unclean exit: an async operation is in progress and there's nothing we can do.
                logDebug("Will dispose after async operation finishes.");
                disposeRequested = true;
            }
            else {
                // this is a clean exit: no async operations, so no need to wait for anything.
                // If BillingHelper throws an exception during cleanup, it doesn't really matter - we're
                // cleaning up so we don't care.
                try {
                    dispose();
                }
                catch (BillingException e){
                    // Seems harmless.
                }
            }
        }
    }

    public void startSetup(final ResultCallback callback) {
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.setListener(this);
        // The Billing library requires pending purchases to be enabled before build.
        builder.enablePendingPurchases();
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A setup result that arrives after dispose is dropped without calling back.
                if (disposed) {
                    // Note: We no longer care so there's no reason to give a result
                    return;
                }

                logDebug("Billing service connected.");
                // setupFinished becomes true whatever the response code, and the callback gets the
                // success flag and debug message.
                setupFinished = true;

                if (callback != null) {
                    callback.onFinished(
                            billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK,
                            billingResult.getDebugMessage()
                    );
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Currently we're not making any extra attempts to setup. We just keep going.
                logDebug("Billing service disconnected.");
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
        // Frees the async slot before reporting a purchase result.
        endAsyncOperation();
        int responseCode = result.getResponseCode();

        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Only the first purchase in the update is reported.
            Purchase purchase = Purchase.createInstance(purchases.get(0), context.getPackageName());
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFinished(true, null, false, purchase);
            }
        } else if (purchaseListener != null) {
            // Cancellation, service unavailable and already-owned results are marked not
            // reportable; for example, USER_CANCELED gives false.
            Boolean reportable = responseCode != BillingClient.BillingResponseCode.USER_CANCELED &&
                    responseCode != BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE &&
                    responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
            purchaseListener.onPurchaseFinished(false, result.getDebugMessage(), reportable, null);
        }
    }
    public void launchPurchaseFlow(final Activity activity, final String sku, final PurchaseCallback listener) {
        // The listener is stored before the query, so onPurchasesUpdated can reach it once the
        // flow ends.
        purchaseListener = listener;
        final List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                // An empty details list ends the flow here, without launching billing or calling
                // the listener.
                if (skuDetailsList.isEmpty()){
                    logDebug("Sku details list is empty");
                    return;
                }
                SkuDetails skuDetails = skuDetailsList.get(0);
                BillingFlowParams.Builder purchaseParams =
                        BillingFlowParams.newBuilder();
                purchaseParams.setSkuDetails(skuDetails);
                billingClient.launchBillingFlow(activity, purchaseParams.build());
            }
        });
    }
    public void consumePurchase(com.android.billingclient.api.Purchase purchase) {
        // Only a purchased item that is not yet acknowledged is consumed, and no result listener
        // is passed.
        if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            ConsumeParams.Builder consumeParams =
                    ConsumeParams.newBuilder();
            consumeParams.setPurchaseToken(purchase.getPurchaseToken());
            billingClient.consumeAsync(consumeParams.build(), null);
        }
    }

}
