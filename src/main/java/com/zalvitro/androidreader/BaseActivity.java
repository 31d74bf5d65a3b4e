/*
 * Hosts the reader's screens in one activity: a side drawer web view (SideFragment) and a single
 * content container that swaps between the main, article, in-app browser and settings fragments.
 * Web pages call in through the ViewerBridge methods. Replies go back as named JavaScript actions,
 * either to the side drawer through runViewerAction or to the main fragment through
 * runMainViewerAction. Billing runs as a chain: onBillingStateChanged builds purchaseStore and
 * starts setUpBilling, which queries the inventory, and setPurchaseVerification folds the server's
 * verdicts back into purchaseStore and inventory. Shared fields such as currentFragment,
 * tabHistory, wrapperReady and pendingIntent tie navigation, back handling and intent handling
 * together. onCreate must compile the deep-link patterns before handleIntent uses them.
 */
package com.zalvitro.androidreader;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import air.com.yudu.ReaderAIR3217861.R;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zalvitro.androidreader.analytics.AnalyticsTracker;
import com.zalvitro.androidreader.billing.BillingHelper;
import com.zalvitro.androidreader.billing.BillingRefreshReceiver;
import com.zalvitro.androidreader.billing.EditionList;
import com.zalvitro.androidreader.billing.PurchaseInventory;
import com.zalvitro.androidreader.billing.PurchaseUtils;
import com.zalvitro.androidreader.billing.Purchase;
import com.zalvitro.androidreader.billing.PurchaseVerificationResult;
import com.zalvitro.androidreader.billing.callback.InventoryCallback;
import com.zalvitro.androidreader.billing.callback.InventoryResultCallback;
import com.zalvitro.androidreader.billing.callback.PurchaseCallback;
import com.zalvitro.androidreader.billing.callback.ResultCallback;
import com.zalvitro.androidreader.billing.callback.SimpleCallback;
import com.zalvitro.androidreader.billing.exception.BillingException;
import com.zalvitro.androidreader.callbacks.ViewerActionCallback;
import com.zalvitro.androidreader.downloads.Access;
import com.zalvitro.androidreader.downloads.Download;
import com.zalvitro.androidreader.downloads.AccessManager;
import com.zalvitro.androidreader.downloads.DownloadManager;
import com.zalvitro.androidreader.downloads.DownloadTracker;
import com.zalvitro.androidreader.downloads.enums.AccessibilityType;
import com.zalvitro.androidreader.firebase.FirebaseHelper;
import com.zalvitro.androidreader.fragments.ArticleFragment;
import com.zalvitro.androidreader.fragments.InAppBrowserFragment;
import com.zalvitro.androidreader.fragments.MainFragment;
import com.zalvitro.androidreader.fragments.SettingsFragment;
import com.zalvitro.androidreader.fragments.SideFragment;
import com.zalvitro.androidreader.preferences.EditionPreferences;
import com.zalvitro.androidreader.util.AppState;
import com.zalvitro.androidreader.util.PayloadEncoder;
import com.zalvitro.androidreader.util.FileStorage;
import com.zalvitro.androidreader.util.FeatureFlags;
import com.zalvitro.androidreader.util.JsEscaper;
import com.zalvitro.androidreader.util.Logger;
import com.zalvitro.androidreader.util.PayloadDecoder;
import com.zalvitro.androidreader.util.SessionStore;
import com.zalvitro.androidreader.util.Strings;
import com.zalvitro.androidreader.util.UrlUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the ViewerBridge calls, the SimpleCallback onFinished hook re-queries the inventory;
 * setUpBilling passes this activity to the BillingRefreshReceiver it registers.
 */
public class BaseActivity extends AppCompatActivity implements ViewerBridge, SimpleCallback {
    /**
     * Both patterns are built in onCreate from the app_scheme string resource. handleDeepLink
     * reads them, so it only works after onCreate has run.
     */
    private static Pattern editionLinkPattern;
    private static Pattern pageLinkPattern;
    /**
     * Query parameters dropped when openPage records currentUrl, so a later reload from onResume
     * or onBackPressed opens the page without them.
     */
    public static final Set<String> STRIPPED_PARAMS = new HashSet<String>(Arrays.asList("purchaseViewEditionId", "state", "accessibility"));
    private SideFragment sideFragment;
    protected MainFragment mainFragment;
    protected ArticleFragment articleFragment;
    protected InAppBrowserFragment inAppBrowserFragment;
    private SettingsFragment settingsFragment;

    /**
     * Lazily built by getFragmentTags; addFragment uses it to tag each fragment it adds to
     * base_container.
     */
    private Map<Class<? extends Fragment>, String> fragmentTags;

    /**
     * Encoded payload received through setLatestEditionData. openLatestEdition waits for it when
     * it is still empty.
     */
    private String latestEditionData;

    /**
     * Set only when back is pressed on a wrapper page. handleSavedViewUrl matches it once against
     * the reloaded URL, resends the latest edition and then clears it.
     */
    private String savedViewUrl;

    private ToolbarController toolbarController;
    private BillingHelper billingHelper;
    private BillingRefreshReceiver billingReceiver;
    /**
     * Null until onBillingStateChanged first reports billing as ready. The methods that read it
     * guard against null, except those reached only after billing setup.
     */
    private EditionList purchaseStore;
    public PurchaseInventory inventory;

    AlertDialog loginDialog;
    AlertDialog samlLoginDialog;
    AlertDialog editionDialog;
    /**
     * Starts at 0, so the first checkReauthentication after launch sees a huge gap and prompts
     * whenever the device has a secure lock screen.
     */
    private long lastAuthTime;
    /**
     * reauthPending stops a second prompt from opening while one is up. forcedSecurityPending
     * records that the forced security page is showing, so checkKeyguardSecurity can resume
     * startup once a lock is set. drawerLocked sends back presses straight to the system.
     */
    private boolean reauthPending = false, forcedSecurityPending = false, drawerLocked = false;
    private boolean liveMode = false;
    /**
     * An intent with extras, held until the side view asks for it through openPendingIntent, which
     * clears it again.
     */
    private Intent pendingIntent = null;

    protected DrawerLayout drawerLayout;

    /**
     * The fragment currently attached in base_container. showFragment detaches it before attaching
     * another, and removeFragment clears it when it is removed.
     */
    protected Fragment currentFragment = null;
    /**
     * Captured by showLoginPage so that restoreFragment can return to whatever was showing before
     * the login browser.
     */
    protected Fragment previousFragment = null;

    private String currentUrl = "";
    /**
     * A stack of tab identifiers: feature-flag page values or custom tab sources. pushTab ignores
     * a value equal to the current top; goBackInTabHistory pops it.
     */
    private ArrayList<String> tabHistory = new ArrayList<String>();

    /**
     * Filled by loadCustomTabs. allTabSources holds every custom tab src, internalTabSources only
     * those not marked isExternal.
     */
    private ArrayList<String> internalTabSources = new ArrayList<String>();
    private ArrayList<String> allTabSources = new ArrayList<String>();

    /**
     * True only while the main fragment shows a page opened by openWrapperPage. It gates
     * handleWrapperMessage and changes how back behaves and whether restoreFragment hides the
     * toolbar.
     */
    protected Boolean wrapperReady = false;

    private Boolean latestEditionPending = false;

    private String pendingErrorMessage = null;
    /**
     * Three states: null means not set up, set up failed, or the activity was destroyed; false
     * means onBillingStateChanged reported billing as not ready; true means setup succeeded.
     * queryInventory proceeds only on true.
     */
    public Boolean billingReady = null;

    private FileStorage categoryStore = Reader.getStorage();

    /**
     * Launches the store purchase for one SKU. On success the purchase goes into inventory and a
     * "postPurchase" verification request is sent, and the verdict later arrives in
     * setPurchaseVerification. On failure only a log entry and an optional dialog follow. Errors
     * thrown while launching are logged and dropped.
     */
    private void startPurchase(String sku) {
        try {
            billingHelper.launchPurchaseFlow(this, sku, new PurchaseCallback() {
                @Override
                public void onPurchaseFinished(Boolean success, String message, Boolean showError, Purchase purchase) {
                    // The callback can fire after onDestroy has nulled billingHelper. Without this
                    // check it would work on a torn-down billing state.
                    if (BaseActivity.this.billingHelper == null) {
                        Logger.error("BaseActivity", "Attempted a purchase but billing helper "
                                + "was previously, disposed off");
                        return;
                    }

                    if (success) {
                        inventory.putPurchase(purchase);
                        inventory.sendVerificationRequest(purchase, "postPurchase", new ViewerActionCallback() {
                            @Override
                            public void runViewerAction(String action, String... args) {
                                BaseActivity.this.runViewerAction(action, args);
                            }
                        });
                    } else {
                        logPurchaseFailure(message, showError);
                    }
                }
            });
        } catch (Exception e) {
            Logger.error("BaseActivity", "Could not launch purchase flow: " + e);
        }
    }

    /**
     * Uses weak biometrics. Success calls onReauthenticated. A non-matching attempt only reaches
     * the super call, so the prompt stays open. Any error, including the negative "exit" button,
     * falls back to the device credential screen through requestDeviceCredential.
     */
    private void showReauthPrompt() {
        BiometricPrompt bp = new BiometricPrompt(this, new BiometricPrompt.AuthenticationCallback(){
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                onReauthenticated();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationError(int errCode, CharSequence errString) {
                super.onAuthenticationError(errCode, errString);
                requestDeviceCredential();
            }
        });

        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
        builder.setTitle(Strings.get("app.reauthenticate.title"));
        builder.setDescription(Strings.get("app.reauthenticate.message"));
        builder.setNegativeButtonText(Strings.get("app.reauthenticate.exit"));
        builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK);

        bp.authenticate(builder.build());
    }

    /**
     * Removes, rather than detaches, the article and browser fragments and nulls their fields, so
     * the next open builds fresh ones. The settings fragment is kept.
     */
    private void detachFragments() {
        removeArticleFragment();
        removeBrowserFragment();
    }

    /**
     * Adding the fragment attaches it at once. Callers follow with showFragment, which makes it
     * currentFragment and detaches the previous one.
     */
    private MainFragment createMainFragment() {
        mainFragment = new MainFragment();
        addFragment(mainFragment);
        AppState.INSTANCE.register(mainFragment);

        return mainFragment;
    }

    private ArticleFragment createArticleFragment() {
        articleFragment = new ArticleFragment();
        addFragment(articleFragment);

        return articleFragment;
    }

    private InAppBrowserFragment createBrowserFragment() {
        inAppBrowserFragment = new InAppBrowserFragment();
        addFragment(inAppBrowserFragment);

        return inAppBrowserFragment;
    }

    private SettingsFragment createSettingsFragment() {
        settingsFragment = new SettingsFragment();
        addFragment(settingsFragment);

        return settingsFragment;
    }

    /**
     * Defers the open until setLatestEditionData delivers the payload if none has arrived yet.
     * That method then calls loadLatestEdition.
     */
    private void openLatestEdition() {
        if (StringUtils.isEmpty(latestEditionData)) {
            latestEditionPending = true;
        } else {
            loadLatestEdition();
        }
    }

    /**
     * The decoded payload is a JSON object with "editionId" and "userId", and userId is itself
     * encoded a second time. An empty editionId ends quietly. Malformed JSON is only logged.
     * Access and name are looked up for that user and edition before the side view is asked to
     * open it.
     */
    private void loadLatestEdition() {
        try {
            JSONObject data = new JSONObject(PayloadDecoder.decode(latestEditionData));
            String editionId = data.getString("editionId");
            String userIdData = data.getString("userId");

            if (StringUtils.isEmpty(editionId)) {
                return;
            }
            Long eid = Long.parseLong(editionId);
            openLatestEditionLink(eid, AccessManager.INSTANCE.getAccess(PayloadDecoder.decode(userIdData), eid).getAccessibilityString(), DownloadManager.INSTANCE.getEditionName(eid));
        } catch (JSONException e) {
            Log.e("LatestEdition", "Failed to load the latest edition data", e);
        }
    }

    /**
     * Needs at least two entries; onBackPressed checks tabHistory.size() > 1. It discards the
     * current top and pops the entry below it as the target. For example, [home, downloads] leaves
     * [] and calls goHome. A custom tab match calls goCustomTab, and the feature-flag checks below
     * still run because break only leaves the loop.
     */
    private void goBackInTabHistory() {
        tabHistory.remove(tabHistory.size() - 1);
        String newTab = tabHistory.remove(tabHistory.size() - 1);
        if (!internalTabSources.isEmpty()) {
            for (String allowedSrc : internalTabSources) {
                if (newTab.equals(allowedSrc)) {
                    runViewerAction("AppApi.magicLinks.goCustomTab", JsEscaper.escape(allowedSrc));
                    break;
                }
            }
        }
        if (newTab.equals(FeatureFlags.getString("start-page"))) {
            runViewerAction("AppApi.magicLinks.goHome");
        } else if (newTab.equals(FeatureFlags.getString("home-page"))) {
            runViewerAction("AppApi.magicLinks.goHome");
        } else if (newTab.equals(FeatureFlags.getString("downloads-page"))) {
            runViewerAction("AppApi.magicLinks.goToMyDownloads");
        } else if (newTab.equals(FeatureFlags.getString("editions-page"))) {
            runViewerAction("AppApi.magicLinks.goToMyEditions");
        } else if (newTab.equals(FeatureFlags.getString("help-page"))) {
            runViewerAction("AppApi.magicLinks.goHelp");
        }
    }

    private void removeArticleFragment() {
        removeFragment(articleFragment);
        articleFragment = null;
    }

    /**
     * Up navigation is reset before the fragment is removed, so the toolbar does not keep the
     * browser's back arrow.
     */
    private void removeBrowserFragment() {
        toolbarController.resetUpNavigation();
        removeFragment(inAppBrowserFragment);
        inAppBrowserFragment = null;
    }

    /**
     * Runs from onStart when forceDeviceAuthentication is on. Without a secure lock screen it
     * shows the forced security page and locks the drawer. Once a lock exists and that page was
     * showing, it tells the side view to continue startup and unlocks the drawer. When the page
     * was not showing, a secure device leads to no action.
     */
    private void checkKeyguardSecurity() {
        KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);

        if (km.isKeyguardSecure()) {
            if (forcedSecurityPending) {
                runViewerAction("AppApi.continueStartup");
                setDrawerLocked(false);
                forcedSecurityPending = false;
            }
        } else {
            runViewerAction("AppApi.showForcedSecurityPage");
            setDrawerLocked(true);
            forcedSecurityPending = true;
        }
    }

    private void sendPurchaseData() {
        runViewerAction("AppApi.user.setEditionPurchaseData", purchaseStore.toEncodedString());
    }

    /**
     * Creates an empty inventory before setup starts, so code reading inventory has an object
     * while the async setup and query are still running. The early return keeps one helper per
     * activity.
     */
    private void setUpBilling() {
        if (billingHelper != null) {
            return;
        }

        inventory = PurchaseInventory.create();
        billingHelper = new BillingHelper(this);
        billingHelper.startSetup(new ResultCallback() {
            @Override
            public void onFinished(Boolean success, String message) {
                if (success) {
                    Logger.info("BaseActivity", "In-app billing set up successfully.");
                    BaseActivity.this.billingReady = true;

                    //Register for notifications
                    BaseActivity.this.billingReceiver = new BillingRefreshReceiver(BaseActivity.this);
                    // Listens for the store's purchases-updated broadcast. The receiver is
                    // unregistered in onDestroy.
                    IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    BaseActivity.this.registerReceiver(billingReceiver, filter);
                    Logger.info("BaseActivity", "Set up billing helper. Querying inventory.");

                    BaseActivity.this.queryInventory();
                } else {
                    Logger.error("BaseActivity", "There was a problem with setting up "
                            + "in-app billing: " + message);
                    // Failure puts billingReady back to null, not false, so queryInventory keeps
                    // refusing to run.
                    BaseActivity.this.billingReady = null;
                }
            }
        });
    }

    /**
     * Rebuilds access entries for every edition in purchaseStore under the current session user.
     * "purchased" comes from whether a key is stored, while the type comes only from
     * isPurchasable. An edition can therefore be typed PURCHASED with purchased false when it has
     * no key yet.
     */
    private void updateAccessMap() {
        if (purchaseStore == null) {
            return;
        }
        SessionStore sessionStore = Reader.getSessionStore();
        String userId = sessionStore.getUserId(sessionStore.getCurrentUser());

        List<Long> editionIds = purchaseStore.getEditionIds();
        HashMap<Long, Access> accessMap = new HashMap<>();

        for (Long editionId : editionIds) {
            boolean purchased = purchaseStore.hasKey(editionId);
            AccessibilityType type = purchaseStore.isPurchasable(editionId)
                    ? AccessibilityType.PURCHASABLE
                    : AccessibilityType.PURCHASED;

            accessMap.put(editionId, Access.create(editionId, purchased, type));
        }

        AccessManager.INSTANCE.putAccesses(userId, accessMap);
    }

    private void pushTab(String tab) {
        //Ignore duplicates
        if (!tabHistory.isEmpty() && tabHistory.get(tabHistory.size() - 1).equals(tab)) {
            return;
        }
        tabHistory.add(tab);
    }

    /**
     * Matching is by substring of the full URL. One URL can push both a custom tab source and a
     * flag page. Among the flag pages only the first match in this order is pushed: a URL
     * containing both the start-page and home-page values pushes start-page.
     */
    private void pushTabForUrl(String url) {
        if (!internalTabSources.isEmpty()) {
            for (String allowedSrc : internalTabSources) {
                if (url.contains(allowedSrc)) {
                    pushTab(allowedSrc);
                    break;
                }
            }
        }
        if (url.contains(FeatureFlags.getString("start-page"))) {
            pushTab(FeatureFlags.getString("start-page"));
        } else if (url.contains(FeatureFlags.getString("home-page"))) {
            pushTab(FeatureFlags.getString("home-page"));
        } else if (url.contains(FeatureFlags.getString("downloads-page"))) {
            pushTab(FeatureFlags.getString("downloads-page"));
        } else if (url.contains(FeatureFlags.getString("editions-page"))) {
            pushTab(FeatureFlags.getString("editions-page"));
        } else if (url.contains(FeatureFlags.getString("help-page"))) {
            pushTab(FeatureFlags.getString("help-page"));
        }
    }

    /**
     * purchasedEdition is null after inventory loads and the edition id string after a verified
     * purchase. An empty string stands in for the store while it is null.
     */
    private void updatePurchaseData(String purchasedEdition) {
        runViewerAction("AppApi.updatePurchaseData",
                purchaseStore == null ? "" : purchaseStore.toEncodedString(),
                purchasedEdition);
    }

    // Splits into chunks of at most 900000 characters without cutting through a trailing "%" escape
    private List<String> splitIntoChunks(String s) {
        // For example, with 900001 characters and a '%' at index 899999, the first chunk ends at
        // 899999 and the next one starts with the whole "%XX" escape. A '%' at index 899997 leaves
        // "%XX" complete in the first chunk, because indexOf only looks at the last two
        // characters.
        List<String> result = new ArrayList<String>();
        int start = 0;

        while (start < s.length()) {
            int end = start + 900000;
            end = Math.min(end, s.length());
            String c = s.substring(start, end);
            int lastEnc = c.indexOf("%", c.length() - 2);

            // The final chunk is never shortened, because nothing follows it that could hold the
            // rest of an escape.
            if (lastEnc >= 0 && c.length() + start < s.length()) {
                end = start + lastEnc;
                c = s.substring(start, end);
            }

            start = end;
            result.add(c);
        }

        return result;
    }

    /**
     * Request code 2 is handled in onActivityResult. A null intent, which the keyguard returns
     * when no secure lock is set, leaves the screen as it is. If no activity can show the
     * confirmation, finishAffinity closes the task, so the hidden content is not left reachable.
     */
    public void requestDeviceCredential() {
        final Intent intent = ((KeyguardManager)getSystemService(KEYGUARD_SERVICE))
                .createConfirmDeviceCredentialIntent(Strings.get("app.reauthenticate.title"), Strings.get("app.reauthenticate.message"));

        if (intent != null)
        {
            try {
                startActivityForResult(intent, 2);
            }
            catch (ActivityNotFoundException notFound) {
                finishAffinity();
            }
        }
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public Map<Class<? extends Fragment>, String> getFragmentTags() {
        if (fragmentTags == null) {
            fragmentTags = new HashMap<Class<? extends Fragment>, String>();
            fragmentTags.put(MainFragment.class, "mainFragment");
            fragmentTags.put(ArticleFragment.class, "articleFragment");
            fragmentTags.put(InAppBrowserFragment.class, "inAppBrowserFragment");
            fragmentTags.put(SettingsFragment.class, "settingsFragment");
        }

        return fragmentTags;
    }

    /**
     * Ends a reauthentication round. It shows the content hidden by hideMainContainer and restarts
     * the timer that checkReauthentication measures from.
     */
    public void onReauthenticated()
    {
        showMainContainer();
        lastAuthTime = System.currentTimeMillis();
        reauthPending = false;
    }

    public void hideMainContainer()
    {
        closeDrawer();
        findViewById(R.id.main_container).setVisibility(View.INVISIBLE);
    }

    public boolean isLiveMode()
    {
        return liveMode;
    }

    /**
     * Needs billingReady true and a live helper. The result callback swaps in the queried
     * inventory, applies its prices and asks for every purchase to be verified; a failed query
     * resets inventory to empty. The inventory-loaded callback applies prices and pushes purchase
     * data to the side view. A BillingException is only logged.
     */
    public void queryInventory() {
        if (billingReady == null || !billingReady || billingHelper == null) {
            Logger.error("BaseActivity", "Did not query inventory: Billing not set up");
            return;
        }

        try {
            billingHelper.queryInventory(true, purchaseStore.getSkus(), new InventoryResultCallback() {
                @Override
                public void onFinished(Boolean success, String message, PurchaseInventory result) {
                    if (success) {
                        Logger.info("BaseActivity", "Finished Querying Inventory");
                        BaseActivity.this.inventory = result;
                        BaseActivity.this.purchaseStore.applyPrices(inventory.getPrices());
                        BaseActivity.this.inventory.verifyAllPurchases(new ViewerActionCallback() {
                            @Override
                            public void runViewerAction(String action, String... args) {
                                BaseActivity.this.runViewerAction(action, args);
                            }
                        });
                    } else {
                        Logger.error("BaseActivity", "Failed to query inventory: " + message);
                        BaseActivity.this.inventory = PurchaseInventory.create();
                    }
                }
            }, new InventoryCallback() {
                @Override
                public void onInventoryLoaded(PurchaseInventory inventory) {
                    BaseActivity.this.purchaseStore.applyPrices(inventory.getPrices());
                    BaseActivity.this.sendPurchaseData();
                    BaseActivity.this.updatePurchaseData(null);
                }
            });
        }
        catch (BillingException e) {
            Logger.error("BaseActivity", "Error querying inventory. "
                    + "Another async operation in progress: " + e);
        }
    }

    /**
     * Returns to the fragment saved by showLoginPage, or to the main fragment if none was saved,
     * then discards the browser fragment. A wrapper page keeps its toolbar hidden.
     */
    protected void restoreFragment() {
        if (previousFragment == null) {
            showMainFragment();
        } else {
            showFragment(previousFragment);
        }

        if (wrapperReady) {
            toolbarController.hideToolbar();
        }

        removeBrowserFragment();
    }

    public void sendLatestEdition() {
        runMainViewerAction("setLatestEdition", latestEditionData);
    }

    public void showArticleFragment() {
        if (articleFragment == null) {
            createArticleFragment();
        }
        showFragment(articleFragment);
        toolbarController.hideToolbar();
    }

    public void showBrowserFragment() {
        if (inAppBrowserFragment == null) {
            createBrowserFragment();
        }
        showFragment(inAppBrowserFragment);
    }

    public void showMainContainer()
    {
        findViewById(R.id.main_container).setVisibility(View.VISIBLE);
    }

    /**
     * Blanks the existing main fragment first, so the old page is not shown while the new one
     * loads. currentUrl keeps the URL without STRIPPED_PARAMS, while tab matching uses the full
     * URL. wrapperReady is reset because a normal page replaces any wrapper page.
     */
    @Override
    public void openPage(String url) {
        if (mainFragment != null) {
            mainFragment.loadUrl("about:blank");
        }

        showMainFragment();

        currentUrl = UrlUtils.stripParams(url, BaseActivity.STRIPPED_PARAMS);
        pushTabForUrl(url);

        wrapperReady = false;

        mainFragment.loadUrl(url);
        // Edition-list URLs choose a toolbar mode. With downloadsOnly, when categories in
        // downloads are off or the combined view is on, the combined downloads view is used if it
        // is enabled and this is not a preview; otherwise the edition list is shown with the
        // downloads title. All other edition-list URLs get a titled page.
        if (url.contains("editionList")) {
            if (url.contains("downloadsOnly") && (
                    !FeatureFlags.isEnabled("enableCategoriesInDownloadsView") ||
                            FeatureFlags.isEnabled("enableCombinedDownloadsView"))) {
                if (FeatureFlags.isEnabled("enableCombinedDownloadsView") && !FeatureFlags.isEnabled("isPreview")) {
                    toolbarController.showCombinedDownloads(url);
                } else {
                    toolbarController.showEditionsList();
                    toolbarController.setTitleForKey("downloads-page");
                }
            } else {
                toolbarController.showPageWithTitle(url.contains("downloadsOnly") ? "downloads-page" : "editions-page");
            }
        } else {
            toolbarController.showEditionsList();

            // Non-list URLs are titled by the first flag page value they contain, checked in this
            // order, with the app title as fallback.
            if (url.contains(FeatureFlags.getString("help-page"))) {
                toolbarController.setTitleForKey("help-page");
            } else if (url.contains(FeatureFlags.getString("home-page"))) {
                toolbarController.setTitleForKey("home-page");
            } else if (url.contains(FeatureFlags.getString("login-page"))) {
                toolbarController.setTitleForKey("login-page");
            } else if (url.contains(FeatureFlags.getString("start-page"))) {
                toolbarController.setTitleForKey("start-page");
            } else {
                toolbarController.showAppTitle();
            }
        }

        detachFragments();
    }

    /**
     * Marks the main fragment as showing a wrapper page so handleWrapperMessage forwards messages.
     * currentUrl is left unchanged, so back returns to the page that was open before.
     */
    @Override
    public void openWrapperPage(String url) {
        showMainFragment();
        wrapperReady = true;

        toolbarController.hideToolbar();
        mainFragment.loadUrl(url);
    }

    /**
     * The string is encrypted with the app's crypto helper and written under "categoryList";
     * loadCategories reverses both steps. Any crypto or I/O failure shows the cannot-save dialog
     * instead of throwing.
     */
    @Override
    public void saveCategories(String uriEncoded) {
        try {
            String categories = Reader.getCrypto().encrypt(uriEncoded);
            categoryStore.write(categories, "categoryList");
        }
        catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException |
                NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException
                | BadPaddingException | IllegalBlockSizeException e) {
            showErrorDialogFromResources(R.string.error_cannot_save_data, R.string.error_fix_contact_support);
        }
    }

    /**
     * Both payloads are encoded and split by splitIntoChunks, then sent in max calls that share
     * one timestamp and carry the index and the total. For example, a 2,000,000-character encoded
     * list with no '%' near the cuts gives chunks of 900000, 900000 and 200000. With one purchase
     * chunk, calls 1 and 2 carry "" for the purchase data.
     */
    @Override
    public void updateEditionList(String editionList) {
        String purchaseData = purchaseStore == null ? "{}" : purchaseStore.toEncodedString();
        String encodedEditionList = PayloadEncoder.encode(editionList);
        String encodedPurchaseData = PayloadEncoder.encode(purchaseData);
        List<String> editionStrings = splitIntoChunks(encodedEditionList);
        List<String> purchaseStrings = splitIntoChunks(encodedPurchaseData);
        long now = new Date().getTime();
        int max = Math.max(editionStrings.size(), purchaseStrings.size());

        for (int i = 0; i < max; i++) {
            // Each chunk is wrapped in double quotes so it reaches the script as a string
            // argument.
            runMainViewerAction("AppApi.editionList",
                    String.format("\"%s\"", i < editionStrings.size() ? editionStrings.get(i) : ""),
                    String.format("\"%s\"", i < purchaseStrings.size() ? purchaseStrings.get(i) : ""),
                    String.valueOf(now),
                    String.valueOf(i),
                    String.valueOf(max));
        }
    }

    /**
     * Stores the payload and forwards it to the main fragment, then runs any open that
     * openLatestEdition deferred. The flag is cleared first, so that open runs only once.
     */
    @Override
    public void setLatestEditionData(String data) {
        latestEditionData = data;

        sendLatestEdition();

        if (latestEditionPending) {
            latestEditionPending = false;
            loadLatestEdition();
        }
    }

    @Override
    public void handleWrapperMessage(String message) {
        // Messages that arrive while no wrapper page is loaded are dropped.
        if (!wrapperReady) {
            return;
        }

        String escaped = JsEscaper.escape(message);
        mainFragment.runAction("wrapperAction.handleMessage", escaped);
    }

    @Override
    public void dismissSamlLogin() {
        if (samlLoginDialog != null && samlLoginDialog.isShowing()) {
            samlLoginDialog.dismiss();
        }
    }

    @Override
    public void refreshCurrentUrl(String loginFragmentUrl) {
        showMainFragment();
        currentUrl = mainFragment.resolveUrl(loginFragmentUrl);
    }

    @Override
    public void selectToolbarCategory(String category) {
        toolbarController.selectCategory(category);
    }

    /**
     * Fires once after back closes a wrapper page: the reload of the saved URL triggers a resend
     * of the latest edition.
     */
    @Override
    public void handleSavedViewUrl(String url) {
        if (savedViewUrl != null && url.equals(savedViewUrl)) {
            sendLatestEdition();
            savedViewUrl = null;
        }
    }

    @Override
    public void showSettingsFragment() {
        if (settingsFragment == null) {
            createSettingsFragment();
        }
        showFragment(settingsFragment);
        toolbarController.showEditionsList();
        toolbarController.showAppTitle();
    }

    /**
     * Request code 2 comes from requestDeviceCredential. Any result other than RESULT_OK, such as
     * cancel or back, closes the app's activities instead of showing the hidden content.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
               onReauthenticated();
            } else {
                finishAffinity();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Checks are ordered, and the first match wins: open drawer, browser fragment, wrapper page,
     * article, settings, locked spinner, locked drawer, tab history. A wrapper page is left by
     * reloading currentUrl, after saving it so handleSavedViewUrl can resend the latest edition.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else if (currentFragment != null && currentFragment.equals(inAppBrowserFragment)) {
            restoreFragment();
        } else if (wrapperReady) {
            savedViewUrl = currentUrl;
            runViewerAction("AppApi.viewState.closedEdition");
            openPage(currentUrl);
        } else if (currentFragment != null && currentFragment.equals(articleFragment)) {
            showMainFragment();
            toolbarController.refreshToolbarForFragment();
            runViewerAction("AppApi.viewState.closedEdition");
            removeArticleFragment();
        } else if (currentFragment != null && currentFragment.equals(settingsFragment)) {
            showMainFragment();
            toolbarController.refreshToolbarForFragment();
        } else if(toolbarController.spinnerLocked) {
            toolbarController.onNavigationBack();
        } else if (drawerLocked) {
            super.onBackPressed();
        } else if (tabHistory.size() > 1) {
            goBackInTabHistory();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the layout, toolbar and main fragment before looking up the side fragment, and opens
     * the drawer once on first run using a stored flag. The link patterns are compiled before
     * handleIntent, because a launch deep link goes through handleDeepLink.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Reader.getSessionStore().register(this);
        setContentView(R.layout.activity_base);

        drawerLayout = findViewById(R.id.drawer_layout);
        toolbarController = new ToolbarController(this);
        toolbarController.initToolbar();

        showMainFragment();

        sideFragment = (SideFragment) getSupportFragmentManager().findFragmentById(R.id.base_drawer);

        if (!Reader.getPreferences().getBoolean("sideWebViewShownOnce", false)) {
            openDrawer();
            Reader.getPreferences().putBoolean("sideWebViewShownOnce", true);
        }

        //Initialise singletons
        DownloadManager.INSTANCE.init(this);
        DownloadTracker.INSTANCE.init(this);
        AccessManager.INSTANCE.setActivity(this);

        // Colours the status bar on API 21 and up; older versions keep the window's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        setTheme(R.style.AppTheme);

        final Context appContext = getApplicationContext();

        // On API 33 and up, without the notification permission, messaging setup waits for the
        // permission result with code 2 in onRequestPermissionsResult. In every other case it
        // starts here.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                    requestPermission(Manifest.permission.POST_NOTIFICATIONS, 2);
                } else {
                    FirebaseHelper.initMessaging(appContext);
                }
            }
        });

        AnalyticsTracker.init(appContext);
        editionLinkPattern = Pattern.compile(String.format("%s://pageLink/editionId/(\\d*)/",
                getResources().getString(R.string.app_scheme)));
        pageLinkPattern = Pattern.compile(String.format("%s://pageLink/editionId/(\\d*)/pageNumber/(\\d*)/",
                getResources().getString(R.string.app_scheme)));

        handleIntent(getIntent());
    }

    /**
     * The receiver exists only after a successful billing setup. A failed unregister is logged,
     * not rethrown. Clearing the helper and billingReady makes late purchase callbacks and
     * queryInventory stop early.
     */
    @Override
    public void onDestroy() {
        Logger.info("BaseActivity", "Destroying activity...");
        super.onDestroy();

        try {
            if (billingReceiver != null) {
                unregisterReceiver(billingReceiver);
            }
        } catch (Exception e) {
            Logger.error("BaseActivity", "Failed to unregister billingBroadcastReceiver - it was probably already unregistered");
        }

        Logger.info("BaseActivity", "Destroying billing helper.");
        if (billingHelper != null) {
            billingHelper.endAsyncOperationWhenIdle();
            billingHelper = null;
            billingReady = null;
        }
    }

    /**
     * setIntent keeps getIntent in step with the latest launch before the intent is handled.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        handleIntent(intent);
    }

    /**
     * Code 1 refreshes the session store when granted. Code 2 is the notification request from
     * onCreate and starts messaging when granted. A denial leaves both steps out.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Reader.getSessionStore().refresh();
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FirebaseHelper.initMessaging(this.getApplicationContext());
                }
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Reloads the current page when the main fragment shows a custom tab source. A matching entry
     * on top of tabHistory is removed first, so history ends with a single entry for it after
     * openPage pushes it again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (currentFragment != null && currentFragment.equals(mainFragment) && StringUtils.isNotEmpty(currentUrl)) {
            for (String allowedSrc : allTabSources) {
                if (currentUrl.contains(allowedSrc)) {
                    if (tabHistory.size() > 0 && tabHistory.get(tabHistory.size() - 1).equals(allowedSrc)) {
                        tabHistory.remove(tabHistory.size() - 1);
                    }
                    openPage(currentUrl);
                    break;
                }
            }
        }
    }

    /**
     * Downloads restart and access records load on every start. The reauthentication and
     * forced-security checks then run if their feature flags are on.
     */
    @Override
    protected void onStart() {
        super.onStart();

        DownloadManager.INSTANCE.start();
        DownloadManager.INSTANCE.resumeDownloads();
        AccessManager.INSTANCE.load();

        if (FeatureFlags.isEnabled("enableDeviceReauthentication")) {
            checkReauthentication();
        }

        if (FeatureFlags.isEnabled("forceDeviceAuthentication")) {
            checkKeyguardSecurity();
        }
    }

    /**
     * Pairs with onStart: downloads stop and access records are saved each time the activity
     * leaves the screen.
     */
    @Override
    protected void onStop() {
        super.onStop();

        DownloadManager.INSTANCE.stop();
        AccessManager.INSTANCE.save();
    }

    /**
     * Handles the server's verdict on one edition. If the request never reached the server, every
     * purchase is marked failed and nothing is stored. If the server rejected a post-purchase
     * check, an error shows and the flow stops. A rejected inventory check still stores the
     * returned URLs and keys, and then records FAILED.
     */
    @Override
    public void setPurchaseVerification(String encoded) {
        PurchaseVerificationResult result = PurchaseVerificationResult.createFromEncodedJson(encoded);
        long editionId = result.getEditionId();
        String purchaseVerificationType = result.getPurchaseVerificationType();

        if (!result.verificationSucceeded()) {
            if (result.requestFailedToSend()) {
                inventory.markAllFailed();

                Logger.error("BaseActivity", "Purchase verification request failed to send to server. "
                        + "Error status: " + result.getErrorStatus() + "; "
                        + "Error thrown: " + result.getErrorThrown());

                showErrorDialog(Strings.get("msg.error"), result.getMessageForErrorStatus());
                return;
            }

            inventory.setVerificationState(
                    PurchaseUtils.toSku(editionId),
                    Purchase.VerificationState.FAILED
            );

            Logger.error("BaseActivity", "Purchase verification failed on server for edition " + editionId
                    + " with code " + result.getErrorCode());

            if (purchaseVerificationType.equals("postPurchase")) {
                showErrorDialog(Strings.get("msg.error"), result.getMessageForErrorStatus());
                return;
            }
        }

        // Only a present key is stored. The URL fields below are written whatever the result
        // holds.
        if (result.hasAccessKey()) {
            purchaseStore.putKey(editionId, result.getAccessKey());
        }

        purchaseStore.putUrl(editionId, result.getUrl());
        purchaseStore.putWrapperZipUrl(editionId, result.getWrapperZipUrl());
        purchaseStore.putArticleViewUrl(editionId, result.getArticleViewUrl());
        purchaseStore.putContentDecryptionKey(editionId, result.getContentDecryptionKey());

        String sku = PurchaseUtils.toSku(editionId);

        // After a verified purchase the store data is pushed to the side view, the edition id is
        // reported as newly bought and the store purchase is consumed. Inventory checks instead
        // update the state and, in the callback, refresh prices, purchases, the access map and the
        // side view's data.
        if (purchaseVerificationType.equals("postPurchase")) {
            inventory.setVerificationState(sku, Purchase.VerificationState.VERIFIED);
            purchaseStore.applyPurchases(inventory.getVerifiedPurchases());
            sendPurchaseData();
            updatePurchaseData(String.valueOf(result.getEditionId()));

            billingHelper.consumePurchase(inventory.getPurchase(sku).getOriginalPurchase());
        } else if (purchaseVerificationType.equals("postInventoryQuery")) {
            Purchase.VerificationState verificationState = result.verificationSucceeded()
                    ? Purchase.VerificationState.VERIFIED
                    : Purchase.VerificationState.FAILED;

            inventory.setVerificationStateAndNotify(sku, verificationState, new SimpleCallback() {
                @Override
                public void onFinished() {
                    BaseActivity.this.purchaseStore.applyPrices(inventory.getPrices());
                    BaseActivity.this.purchaseStore.applyPurchases(inventory.getVerifiedPurchases());
                    BaseActivity.this.updateAccessMap();
                    BaseActivity.this.sendPurchaseData();
                }
            });
        }
    }

    @Override
    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Sends the still-encoded categories to the main fragment and the decoded form to the toolbar.
     * A missing file means nothing was saved yet and is ignored; any other failure shows the
     * cannot-load dialog.
     */
    @Override
    public void loadCategories() {
        try {
            String categories = Reader.getCrypto().decrypt(categoryStore.read("categoryList"));
            runMainViewerAction("AppApi.categoriesList", categories);
            showCategories(PayloadDecoder.decode(categories));
        }
        catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | IOException e) {

            if (e instanceof FileNotFoundException) {
                return;
            }
            showErrorDialogFromResources(R.string.error_cannot_load_data, R.string.error_fix_contact_support);
        }
    }

    /**
     * Unlike checkKeyguardSecurity, a secure device always gets continueStartup here, whether or
     * not the forced page was showing.
     */
    @Override
    public void enforceDeviceSecurity() {
        KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);

        if (km.isKeyguardSecure()) {
            runViewerAction("AppApi.continueStartup");
        } else {
            runViewerAction("AppApi.showForcedSecurityPage");
            setDrawerLocked(true);
            forcedSecurityPending = true;
        }
    }

    @Override
    public void showCategories(String categories) {
        toolbarController.populateCategories(categories);
    }

    /**
     * Expects an encoded JSON array of objects with "editionId" and "categories". Only editions
     * DownloadManager already holds are updated; others are skipped.
     */
    @Override
    public void setDownloadCategories(String categories) {
        JsonArray list = new JsonParser().parse(PayloadDecoder.decode(categories)).getAsJsonArray();

        for (int i = 0; i < list.size(); i++) {
            JsonObject item = list.get(i).getAsJsonObject();
            long eId = item.get("editionId").getAsLong();

            if (DownloadManager.INSTANCE.hasDownload(eId)) {
                Download download = DownloadManager.INSTANCE.getDownload(eId);
                JsonArray jsonCategories = item.getAsJsonArray("categories");
                Type type = new TypeToken<List<String>>() {}.getType();
                List<String> cats = new Gson().fromJson(jsonCategories, type);
                download.setCategories(cats);
            }
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A fragment class missing from getFragmentTags gets a null tag.
     */
    private void addFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.add(R.id.base_container, fragment, getFragmentTags().get(fragment.getClass()));
        transaction.commit();
    }

    /**
     * Clears currentFragment when that fragment is removed, so showFragment does not later detach
     * a fragment that is gone.
     */
    private void removeFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        if (currentFragment == fragment) {
            currentFragment = null;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.remove(fragment);
        transaction.commit();
    }

    /**
     * Detaches the current fragment and attaches the requested one in two commits, keeping one
     * fragment shown in the container at a time. A request for the fragment already current does
     * nothing.
     */
    private void showFragment(Fragment fragment) {
        if (fragment == null || fragment.equals(currentFragment)) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        if (currentFragment != null) {
            FragmentTransaction detachTransaction = fragmentManager.beginTransaction();

            detachTransaction.detach(currentFragment);
            detachTransaction.commit();
        }

        FragmentTransaction attachTransaction = fragmentManager.beginTransaction();
        attachTransaction.attach(fragment);
        attachTransaction.commit();

        currentFragment = fragment;
    }

    /**
     * Any extras hold the intent back and ask the side view for its data at once. The side view
     * later calls openPendingIntent to act on it.
     */
    private void handleExtras(Intent intent) {
        if (intent.getExtras() != null) {
            pendingIntent = intent;
            runViewerAction("AppApi.editions.urgentRequestData");
        }
    }

    @Override
    public void sendCredentialsToPages() {
        if (!FeatureFlags.isEnabled("sendUserCredentialsToInAppPages")) {
            return;
        }

        SessionStore sessionStore = Reader.getSessionStore();
        String userId = sessionStore.getCurrentUser();

        if (StringUtils.isNotEmpty(userId)) {
            runMainViewerAction("onUserCredentialsAvailable", JsEscaper.escape(sessionStore.getUserId(userId)), JsEscaper.escape(sessionStore.getUserToken(userId)));
        }
    }

    @Override
    public void purchaseEdition(String idString) {
        Long editionId = Long.parseLong(idString);
        String sku = PurchaseUtils.toSku(editionId);

        startPurchase(sku);
    }

    @Override
    public void onFinished() {
        Logger.debug("BaseActivity", "Broadcast notification received - querying inventory.");
        queryInventory();
    }

    /**
     * Prompts once the configured number of seconds has passed since lastAuthTime. For example,
     * with deviceReauthenticationTime "300", more than 300000 ms must have passed. It runs only
     * with no prompt open and a secure lock screen, using the biometric prompt on API 28 and up
     * and the device credential screen below that.
     */
    @Override
    public void checkReauthentication()
    {
        if ((System.currentTimeMillis() - Long.parseLong(FeatureFlags.getString("deviceReauthenticationTime")) * 1000) > lastAuthTime && !reauthPending) {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

            if (km.isKeyguardSecure()) {
                reauthPending = true;

                hideMainContainer();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    showReauthPrompt();
                } else {
                    requestDeviceCredential();
                }
            }
        }
    }

    /**
     * Requires a held intent; callers can check hasPendingIntent first. The field is cleared
     * before acting, so each pending intent is handled once. An editionId extra opens at page 1; a
     * deepLink extra goes through handleDeepLink.
     */
    @Override
    public void openPendingIntent() {
        Intent pending = pendingIntent;
        pendingIntent = null;
        if (pending.getExtras().containsKey("editionId")) {
            openEdition((String) pending.getExtras().get("editionId"), "1");
        } else if (pending.getExtras().containsKey("deepLink")) {
            handleDeepLink(Uri.parse((String) pending.getExtras().get("deepLink")));
        }
    }

    @Override
    public void showMainFragment() {
        if (mainFragment == null) {
            createMainFragment();
        }
        showFragment(mainFragment);
    }

    @Override
    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Blanks an existing article first so the previous one does not show while the new URL loads.
     */
    @Override
    public void openArticle(String articleUrl) {
        if(articleFragment != null) {
            articleFragment.loadUrl("about:blank");
        }

        showArticleFragment();
        toolbarController.hideToolbar();
        articleFragment.loadUrl(articleUrl);
    }

    @Override
    public boolean hasPendingIntent()
    {
        return pendingIntent != null;
    }

    /**
     * Expects a JSON array of objects with "src" and "isExternal". Every source goes into
     * allTabSources and internal ones also into internalTabSources. A parse error is logged and
     * keeps the entries added before it.
     */
    @Override
    public void loadCustomTabs() {
        try {
            JSONArray customTabs = new JSONArray(FeatureFlags.getString("customTabs"));
            for (int i = 0; i < customTabs.length(); i++) {
                JSONObject tab = (JSONObject) customTabs.get(i);
                allTabSources.add(tab.getString("src"));
                if (!tab.getBoolean("isExternal")) {
                    internalTabSources.add(tab.getString("src"));
                }
            }
        } catch (JSONException e) {
            Logger.debug("BaseActivity", "Error parsing custom tabs: " + e);
        }
    }

    private void requestPermission(String permission, int reqId) {
        if (!hasPermission(permission)) {
            requestPermissions(new String[]{permission}, reqId);
        }
    }

    private void handleDataIntent(Intent intent) {
        handleDeepLink(intent.getData());
    }

    /**
     * In live mode the side view opens the edition directly, with its name and the current user's
     * accessibility. Otherwise the side fragment reloads the wrapper URL with query parameters
     * appended: for id "42" and page "3" that is goToEditionListWithEdition=42 and atPageNumber=3.
     */
    private void openEdition(String id, String pageNumber) {
        long editionId = Long.parseLong(id);

        if (isLiveMode()) {
            String editionName = DownloadManager.INSTANCE.getEditionName(editionId);
            SessionStore sessionStore = Reader.getSessionStore();
            String userUuid = sessionStore.getCurrentUser();
            String userId = sessionStore.getUserId(userUuid);
            String accessibility = AccessManager.INSTANCE.getAccess(userId, editionId).getAccessibilityString();
            runViewerAction("AppApi.magicLinks.goEdition", id, pageNumber, JsEscaper.escape(editionName), JsEscaper.escape(accessibility));
        } else {
            Uri.Builder builder = Uri.parse(SideFragment.WRAPPER_URL).buildUpon();
            Uri uri = builder.appendQueryParameter("goToEditionListWithEdition", id).appendQueryParameter("atPageNumber", pageNumber).build();
            sideFragment.loadUrl(uri.toString());
        }
    }

    /**
     * Targets the main content fragment, whereas runViewerAction targets the side drawer.
     * mainFragment must already exist.
     */
    @Override
    public void runMainViewerAction(String action, String... args) {
        mainFragment.runAction(action, args);
    }

    @Override
    public void trackEvent(String event) {
        AnalyticsTracker.logEvent(event);
    }

    /**
     * A data URI is treated as a deep link only when its scheme equals app_scheme. Any other
     * intent, even one with a different data URI, goes down the extras path.
     */
    private void handleIntent(Intent intent) {
        if (intent.getData() != null && intent.getData().getScheme().equals(getResources().getString(R.string.app_scheme))) {
            handleDataIntent(intent);
        } else {
            handleExtras(intent);
        }
    }

    @Override
    public void openLatestEditionLink(Long eid, String accessibility, String editionName) {
        runViewerAction("AppApi.magicLinks.goLatestEdition", eid.toString(), JsEscaper.escape(editionName), JsEscaper.escape(accessibility));
    }

    /**
     * Shows the PDF in the article fragment through the bundled pdf.js viewer, with the encoded
     * URL passed as its file parameter.
     */
    @Override
    public void openPdf(String url) {
        openArticle("file:///android_asset/content/pdfjs/web/viewer.html?file=" + PayloadEncoder.encode(url));
    }

    @Override
    public void setPendingErrorMessage(String message) {
        pendingErrorMessage = message;
    }

    /**
     * options holds, by index: 0 title, 1 message, 2 checkbox label, 3 open-live button, 4
     * download button, 5 cancel button. A remembered choice skips the dialog and answers at once.
     * The remember box is saved only with the open-live or download choice.
     */
    @Override
    public void showEditionDialog(String[] options) {
        if (editionDialog != null && editionDialog.isShowing()) {
            return;
        }

        final EditionPreferences editionPreferences = Reader.getPreferences().getEditionPreferences();

        if (editionPreferences.shouldDownload()) {
            sideFragment.runAction("AppApi.openEditionModal.download");
            return;
        }

        if (editionPreferences.shouldOpenLive()) {
            sideFragment.runAction("AppApi.openEditionModal.openLive");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(options[0]);
        builder.setMessage(options[1]);
        final View view = View.inflate(this, R.layout.checkbox, null);
        final CheckBox rememberBox = view.findViewById(R.id.checkbox);

        rememberBox.setText(options[2]);
        builder.setView(view);

        builder.setNegativeButton(options[3], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sideFragment.runAction("AppApi.openEditionModal.openLive");

                if (rememberBox.isChecked()) {
                    editionPreferences.rememberOpenLive();
                }
            }
        });

        builder.setPositiveButton(options[4], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sideFragment.runAction("AppApi.openEditionModal.download");

                if (rememberBox.isChecked()) {
                    editionPreferences.rememberDownload();
                }
            }
        });

        builder.setNeutralButton(options[5], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sideFragment.runAction("AppApi.openEditionModal.cancel");
            }
        });

        // The dialog is created and shown on the UI thread, and the field is set there so the
        // isShowing guard sees it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editionDialog = builder.create();
                editionDialog.show();
            }
        });
    }

    @Override
    public void resetPassword(String encodedId) {
        runViewerAction("AppApi.session.resetPassword", JsEscaper.escape(PayloadDecoder.decode(encodedId)));
    }

    @Override
    public void dismissLoginDialog() {
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
    }

    /**
     * Both the dialog title and the message use the same resource.
     */
    private void logPurchaseFailure(String error, Boolean showError) {
        Logger.error("BaseActivity", String.format(
                Locale.UK, "Purchase failed with error: %s", error));

        if (showError) {
            showErrorDialogFromResources(R.string.error_purchase_unsuccessful, R.string.error_purchase_unsuccessful);
        }
    }

    @Override
    public void handleSideMessage(String message) {
        String escaped = JsEscaper.escape(message);
        sideFragment.runAction("AppApi.handleMessage", escaped);
    }

    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setNegativeButton(R.string.error_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) { }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    @Override
    public void onEditionVerified(long eid, String name) {
        toolbarController.showTitledPage(name);
    }

    @Override
    public void runViewerAction(String actionName, String ...args) {
        sideFragment.runAction(actionName, args);
    }

    @Override
    public void onBrowserClosed() {
        if (inAppBrowserFragment != null && !inAppBrowserFragment.isDetached()) {
            toolbarController.updateNavButtonsEnabled();
        }
    }

    /**
     * Loads a custom tab like openPage but records neither currentUrl nor tab history. The article
     * and browser fragments are discarded as well.
     */
    @Override
    public void loadCustomTab(String url, String source, boolean isExternal) {
        if (mainFragment != null) {
            mainFragment.loadUrl("about:blank");
        }

        showMainFragment();

        wrapperReady = false;

        mainFragment.loadCustomTab(url, source, isExternal);
        toolbarController.showEditionsList();
        toolbarController.showAppTitle();
        detachFragments();
    }

    /**
     * content holds, by index: 0 title, 1 username hint, 2 password hint, 3 reset-password label,
     * 4 login label. After show, each button's click listener is replaced, so a click keeps the
     * dialog open. It stays up until dismissLoginDialog, and showLoginIssue can write status text
     * into it.
     */
    @Override
    public void showLoginDialog(String[] content) {
        final EditText usernameField;
        final EditText passwordField;

        if (loginDialog != null && loginDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(content[0]);

        View view = LayoutInflater.from(BaseActivity.this).inflate(R.layout.layout_login, null);
        builder.setView(view);

        usernameField = view.findViewById(R.id.usernameField);
        passwordField = view.findViewById(R.id.passwordField);

        usernameField.setHint(content[1]);
        passwordField.setHint(content[2]);

        builder.setNeutralButton(content[3], new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });

        builder.setPositiveButton(content[4], new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                loginDialog = null;
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                loginDialog = builder.create();
                loginDialog.show();

                loginDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        runViewerAction("AppApi.session.resetPassword", JsEscaper.escape(usernameField.getText().toString()));
                    }
                });

                loginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        runViewerAction("AppApi.session.login", JsEscaper.escape(usernameField.getText().toString()), JsEscaper.escape(passwordField.getText().toString()));
                    }
                });
            }
        });
    }

    /**
     * Saves the current fragment for restoreFragment before switching to the browser, so back
     * returns to it.
     */
    @Override
    public void showLoginPage(String url) {
        previousFragment = currentFragment;
        if (inAppBrowserFragment != null) {
            toolbarController.updateNavButtonsEnabled();
        }
        toolbarController.showHomeNav();
        showBrowserFragment();
        inAppBrowserFragment.loadUrl(url);
    }

    /**
     * cancellable is compared as the string "true". Only a cancellable dialog gets a button. Its
     * listener is set after show, so clicking sends a session action with three quoted "null"
     * arguments and leaves the dialog open until dismissSamlLogin.
     */
    @Override
    public void showSamlLoginDialog(String button, String cancellable) {
        final boolean isCancellable = cancellable.equals("true");

        //Don't show another dialog if there's one still available
        if (samlLoginDialog != null && samlLoginDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(BaseActivity.this).inflate(R.layout.layout_saml_login, null);
        builder.setView(view);

        if (isCancellable) {
            builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
        }

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                samlLoginDialog = null;
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                samlLoginDialog = builder.create();
                samlLoginDialog.show();
                if (isCancellable) {
                    samlLoginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            runViewerAction("AppApi.session.onSessionAction",
                                    "\"null\"",
                                    "\"null\"",
                                    "\"null\"");
                        }
                    });
                }
            }
        });
    }

    /**
     * Locking hides the toolbar and keeps the drawer closed, and onBackPressed then skips tab
     * history.
     */
    @Override
    public void setDrawerLocked(boolean locked) {
        if (locked) {
            drawerLocked = true;
            toolbarController.hideToolbar();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerLocked = false;
            toolbarController.showToolbar();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void setLiveMode(boolean live) {
        liveMode = live;
    }

    /**
     * options[0] is the title and options[1] the message; the rest are buttons, and at least one
     * is required. Each button reports its index within that list. For example, buttons [A, B, C]
     * give C as positive (2), B as negative (1) and A as neutral (0). With four or more buttons
     * only the last two appear.
     */
    @Override
    public void showModalDialog(String[] options) {
        final String[] buttons = Arrays.copyOfRange(options, 2, options.length);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(options[0]);
        builder.setMessage(options[1]);
        builder.setPositiveButton(buttons[buttons.length - 1], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sideFragment.runAction("AppApi.modal.callActionWithIndex", Integer.toString(buttons.length - 1));
            }
        });

        if (buttons.length >= 2) {
            builder.setNegativeButton(buttons[buttons.length - 2], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    sideFragment.runAction("AppApi.modal.callActionWithIndex", Integer.toString(buttons.length - 2));
                }
            });
        }

        if (buttons.length == 3) {
            builder.setNeutralButton(buttons[buttons.length - 3], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    sideFragment.runAction("AppApi.modal.callActionWithIndex", Integer.toString(buttons.length - 3));
                }
            });
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    @Override
    public void showLoginStatus(String message) {
        if (samlLoginDialog != null && samlLoginDialog.isShowing()) {
            TextView textView = samlLoginDialog.findViewById(R.id.loginStatus);
            textView.setVisibility(View.VISIBLE);
            textView.setText(message);
        }
    }

    /**
     * Sends the pending message to the side view once, then clears it.
     */
    @Override
    public void showPendingError() {
        if (StringUtils.isNotEmpty(pendingErrorMessage)) {
            runViewerAction("AppApi.session.displayErrorMessage", JsEscaper.escape(pendingErrorMessage));
            pendingErrorMessage = null;
        }
    }

    public void showErrorDialogFromResources(int title, int message) {
        showErrorDialog(getString(title), getString(message));
    }

    /**
     * With the static login page, the issue goes to the main fragment tagged "error" or "info".
     * Otherwise it appears in the open login dialog, and is dropped when no dialog is open.
     */
    @Override
    public void showLoginIssue(String message, boolean isError) {
        if (FeatureFlags.isEnabled("useStaticLoginPage")) {
            runMainViewerAction("onLoginIssue", JsEscaper.escape(message), isError ? "\"error\"" : "\"info\"");
        } else {
            if (loginDialog != null && loginDialog.isShowing()) {
                TextView textView = loginDialog.findViewById(R.id.loginStatus);
                textView.setVisibility(View.VISIBLE);
                textView.setText(message);
            }
        }
    }

    /**
     * A missing handler shows the given string as a toast and returns false instead of throwing.
     */
    @Override
    public boolean startActivitySafely(Intent intent, int errorStringId) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, errorStringId, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void startActivitiesSafely(List<Intent> intents, int errorStringId) {
        try {
            startActivities(intents.toArray(new Intent[intents.size()]));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, errorStringId, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void loginWithCredentials(String encodedUsername, String encodedPassword) {
        runViewerAction("AppApi.session.login", JsEscaper.escape(PayloadDecoder.decode(encodedUsername)), JsEscaper.escape(PayloadDecoder.decode(encodedPassword)));
    }

    /**
     * Merges the server's access records, then writes the purchase-derived entries from
     * purchaseStore for the current session user.
     */
    @Override
    public void updateAccessRecord(String userId, boolean complete, String accessesJSON) {
        AccessManager.INSTANCE.mergeAccesses(userId, accessesJSON, complete);
        updateAccessMap();
    }

    /**
     * Not ready sets billingReady to false and stops. The first ready report while billingReady is
     * null builds purchaseStore and starts setup. Later reports, once setup succeeded, reload the
     * store in place and push it to the side view. A ready report while billingReady is false
     * changes nothing.
     */
    @Override
    public void onBillingStateChanged(boolean isReady, String inventoryEditionData) {
        if (!isReady) {
            billingReady = false;
            return;
        }

        if (billingReady == null) {
            purchaseStore = EditionList.createFromEncodedString(inventoryEditionData);
            setUpBilling();
            return;
        }

        if (billingReady && purchaseStore != null) {
            purchaseStore.loadFromEncodedString(inventoryEditionData);
            sendPurchaseData();
        }
    }

    @Override
    public void handleDeepLink(Uri uri) {
        if (uri.getHost().equals("pageLink")) {
            String editionId = null;
            String pageNumber = null;
            Matcher pageMatcher = pageLinkPattern.matcher(uri.toString());
            Matcher editionMatcher = editionLinkPattern.matcher(uri.toString());
            if (pageMatcher.matches()) {
                editionId = pageMatcher.group(1);
                pageNumber = pageMatcher.group(2);
            }

            if (editionMatcher.matches()) {
                editionId = editionMatcher.group(1);
                pageNumber = "1";
            }

            if (StringUtils.isNotBlank(editionId) && StringUtils.isNotBlank(pageNumber)) {
                openEdition(editionId, pageNumber);
            }
        } else if (uri.getHost().equals("latest-edition")) {
            openLatestEdition();
        } else if (isLiveMode()) {
            runViewerAction("AppApi.magicLinks.goTab", JsEscaper.escape(uri.getHost()));
        } else {
            Uri.Builder builder = Uri.parse(SideFragment.WRAPPER_URL).buildUpon();
            Uri finalUri = builder.appendQueryParameter("goToTab", uri.getHost()).build();
            sideFragment.loadUrl(finalUri.toString());
        }
    }
}
