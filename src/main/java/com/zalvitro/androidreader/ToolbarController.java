/*
 * Drives the activity's toolbar through a set of screen modes, and each public show method sets
 * its own mix of drawer or up navigation, title, browser navigation buttons, downloads tab group
 * and category spinner. initToolbar must run before the others, because it looks up the toolbar
 * and spinner views, wires the buttons and the downloads group, and most methods use those fields
 * directly. Categories arrive as JSON through populateCategories, which rebuilds the spinner rows,
 * and a row the user picks is sent back to the main fragment as a script action. spinnerLocked
 * stops category updates while a titled page is shown, and applyState records the current and
 * previous spinner state so that refreshToolbarForFragment can restore the earlier one.
 */
package com.zalvitro.androidreader;

import air.com.yudu.ReaderAIR3217861.R;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.zalvitro.androidreader.util.AppState;
import com.zalvitro.androidreader.util.Category;
import com.zalvitro.androidreader.util.FeatureFlags;
import com.zalvitro.androidreader.util.JsEscaper;
import com.zalvitro.androidreader.util.Strings;
import com.zalvitro.androidreader.util.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ToolbarController {
    protected Toolbar toolbar;
    /**
     * Category objects by key. This is null before the first populateCategories and empty after an
     * empty or malformed list, and applyState hides the spinner in both cases.
     */
    private Map<String, Category> categoriesByKey;
    private Spinner spinner;
    private TextView backButton, forwardButton, doneButton;
    private SegmentedButtonGroup downloadsGroup;
    /**
     * Keys in JSON order, so position i here is spinner row i. It is replaced in the same pass as
     * the adapter so the two never disagree.
     */
    private List<String> categoryKeys;
    private ImageButton refreshButton, openExternallyButton;
    // Maps the downloads tab positions to their names ("owned" or "downloaded")
    private BidiMap<Integer, String> downloadsTabs;
    private BaseActivity activity;
    /**
     * While true, populateCategories ignores incoming categories. showTitledPage sets it, and the
     * other modes and onNavigationBack clear it.
     */
    boolean spinnerLocked = false;

    /**
     * The spinner state last requested through applyState, and the one before it, so that
     * refreshToolbarForFragment can go back one step.
     */
    private ToolbarState state = ToolbarState.HIDDEN;
    private ToolbarState previousState = state;

    private enum ToolbarState {
        VISIBLE, HIDDEN
    }

    ToolbarController(BaseActivity act) {
        activity = act;
    }

    private void setupBackButton() {
        backButton = activity.findViewById(R.id.toolbar_nav_back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no history the click does nothing; after a move both buttons are re-enabled
                // or disabled from the browser's new history.
                if (activity.inAppBrowserFragment.canGoBack()) {
                    activity.inAppBrowserFragment.goBack();
                    updateNavButtonsEnabled();
                }
            }
        });
    }

    private void setupDownloadsGroup() {
        downloadsTabs = new DualHashBidiMap<>();
        downloadsTabs.put(0, "owned");
        downloadsTabs.put(1, "downloaded");
        this.downloadsGroup = activity.findViewById(R.id.combined_downloads_button_group);
        downloadsGroup.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
                // In offline mode the viewer is not told of the tab change, even though the
                // segmented control itself still moves.
                if (AppState.INSTANCE.isOfflineMode()) return;

                // The tab name is wrapped in double quotes so it reaches the script as a string
                // literal; position 1, for example, sends "downloaded" with its quotes.
                activity.runViewerAction("AppApi.goToCombinedDownloads", "\"" + downloadsTabs.get(position) + "\"");
            }
        });
    }

    private void setupDoneButton() {
        doneButton = activity.findViewById(R.id.toolbar_nav_done_button);

        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.restoreFragment();
            }
        });
    }

    private void setupForwardButton() {
        forwardButton = activity.findViewById(R.id.toolbar_nav_forward_button);

        forwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activity.inAppBrowserFragment.canGoForward()) {
                    activity.inAppBrowserFragment.goForward();
                    updateNavButtonsEnabled();
                }
            }
        });
    }

    private void setupOpenExternallyButton() {
        openExternallyButton = activity.findViewById(R.id.toolbar_nav_open_externally_button);

        openExternallyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Uri inAppUri = Uri.parse(activity.inAppBrowserFragment.getCurrentUrl());
                // Only URLs that are not handled inside the app are sent to an external
                // ACTION_VIEW intent; for any other URL the click does nothing.
                if (!UrlUtils.isHandledInternally(inAppUri)) {
                    Intent externalActivity = new Intent(Intent.ACTION_VIEW, inAppUri);
                    activity.startActivitySafely(externalActivity, R.string.browser_intent_failure_message);
                }
            }
        });
    }

    private void setupToolbarButtons() {
        setupDoneButton();
        setupBackButton();
        setupForwardButton();
        setupRefreshButton();
        setupOpenExternallyButton();
        // Setup leaves the buttons visible, but initToolbar then calls showEditionsList, which
        // hides them again.
        showNavButtons();
    }

    private void setupRefreshButton() {
        refreshButton = activity.findViewById(R.id.toolbar_nav_refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.inAppBrowserFragment.reload();
            }
        });
    }

    private void hideDownloadsGroup() {
        downloadsGroup.setVisibility(View.GONE);
    }

    private void hideNavButtons() {
        doneButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        forwardButton.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);
        openExternallyButton.setVisibility(View.GONE);
    }

    private void hideHomeAsUp() {
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            // Only the title display is switched off here; the up arrow itself is controlled by
            // setHomeAsUpEnabled.
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Puts back drawer navigation with no title, hides the browser buttons, shows the toolbar,
     * unlocks and hides the spinner.
     */
    private void resetToolbar() {
        resetDrawerNavigation();
        hideHomeAsUp();
        hideNavButtons();
        showToolbar();
        spinnerLocked = false;
        // The downloads tabs are left to the caller; showOwnedEdition and showCombinedDownloads
        // show the group right after.
        applyState(ToolbarState.HIDDEN);
    }

    private void setupDrawerToggle() {
        // A new toggle is built on every call and linked to the toolbar's navigation icon;
        // syncState at the end matches the icon to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, activity.getDrawerLayout(), toolbar, R.string.toolbar_open_drawer, R.string.toolbar_close_drawer);
        activity.drawerLayout.setDrawerListener(toggle);

        // This is the framework action bar, not the support one used elsewhere, so it has its own
        // null check.
        if (activity.getActionBar() != null) {
            activity.getActionBar().setHomeButtonEnabled(true);
        }

        toggle.syncState();
    }

    private void enableBackNavigation() {
        setHomeAsUpEnabled(true);
        // Replaces the navigation click handler so that the icon calls onNavigationBack instead of
        // opening the drawer, until resetDrawerNavigation installs a new toggle.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationBack();
            }
        });
    }

    private void resetDrawerNavigation() {
        setHomeAsUpEnabled(false);
        setupDrawerToggle();
    }

    private void showNavButtons() {
        doneButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        forwardButton.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);
        // When the flag is on, the open-externally button becomes INVISIBLE rather than GONE, so
        // it still takes up its space in the layout.
        openExternallyButton.setVisibility(FeatureFlags.isEnabled("hideOpenExternalBrowserButton") ? View.INVISIBLE : View.VISIBLE);
    }

    public void showTitledPage(String title) {
        // Shows the up arrow and the given title, then locks the spinner so that category updates
        // are ignored until the user navigates back.
        enableBackNavigation();
        setTitleText(title);
        hideNavButtons();
        showToolbar();
        spinnerLocked = true;
        applyState(ToolbarState.HIDDEN);
        hideDownloadsGroup();
    }

    public void showOwnedEdition() {
        resetToolbar();
        // The owned tab is at position 0 in downloadsTabs.
        showDownloadsTab(downloadsTabs.getKey("owned"));
    }

    public void showEditionsList() {
        resetDrawerNavigation();
        hideNavButtons();
        showToolbar();
        spinnerLocked = false;
        applyState(ToolbarState.HIDDEN);
        hideDownloadsGroup();
    }

    public void showHomeNav() {
        // Unlike the other modes, this one leaves spinnerLocked as it was.
        resetDrawerNavigation();
        hideHomeAsUp();
        showNavButtons();
        showToolbar();
        applyState(ToolbarState.HIDDEN);
        hideDownloadsGroup();
    }

    public void showAppTitle() {
        setTitleText(activity.getResources().getString(R.string.app_name));
    }

    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    void updateNavButtonsEnabled() {
        // The null checks let this run before initToolbar has looked up the buttons.
        if (backButton != null) {
            backButton.setEnabled(activity.inAppBrowserFragment.canGoBack());
        }

        if (forwardButton != null) {
            forwardButton.setEnabled(activity.inAppBrowserFragment.canGoForward());
        }
    }

    private void applyState(ToolbarState state) {
        // The spinner is shown only when VISIBLE is requested and at least one category is loaded,
        // so VISIBLE with a null or empty map still gives GONE; the requested state is recorded
        // either way.
        boolean hide = (categoriesByKey == null || categoriesByKey.isEmpty());
        spinner.setVisibility((state == ToolbarState.HIDDEN || hide) ? View.GONE : View.VISIBLE);

        previousState = this.state;
        this.state = state;
    }

    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    public void showPageWithTitle(String key) {
        resetDrawerNavigation();
        setTitleForKey(key);
        hideNavButtons();
        showToolbar();
        spinnerLocked = false;
        applyState(ToolbarState.VISIBLE);
        hideDownloadsGroup();
    }

    public void showCombinedDownloads(String url) {
        resetToolbar();
        // The tab is chosen from the URL through the inverse map (name to position), with "owned"
        // as the default name.
        showDownloadsTab(UrlUtils.resolveIndex(url, "owned", downloadsTabs.inverseBidiMap()));
    }

    /**
     * Show corresponding title for string key name. If title is not available, show the app name.
     */
    public void setTitleForKey(String key) {
        // A lookup that returns the code unchanged counts as a missing title; for key
        // "downloads-page" the code is "toolbar.title.downloads-page", and the app name is shown
        // if that comes back as is.
        String code = "toolbar.title." + key;
        String title = Strings.get(code);

        if (!code.equals(title)) {
            setTitleText(title);
        } else {
            showAppTitle();
        }
    }

    /**
     * @param categoriesJson JSON with the list of categories
     */
    void populateCategories(String categoriesJson) {
        // A locked spinner keeps its current rows and selection.
        if (spinnerLocked) return;

        try {
            // Get the key of the stored selected object.
            // As well as the index of the previously selected object, if it's present.
            int oldIndexSelected = spinner.getSelectedItemPosition();
            // Remembers the key of the current row, so that the same category can be reselected if
            // it is still in the new list. When there is no list yet or the position is out of
            // range, the key is empty.
            String selectedKey = categoryKeys != null && oldIndexSelected > -1 && oldIndexSelected < categoryKeys.size() ? categoryKeys.get(oldIndexSelected) : "";
            int newIndexSelected = -1;

            // Instantiate the buffering collections
            categoriesByKey = new HashMap<>();
            // Both collections are replaced before parsing, so a parse failure leaves them empty
            // rather than stale.
            categoryKeys = new ArrayList<>();

            // Parse the JSON for the categories
            JSONArray categoriesArray = new JSONArray(categoriesJson);

            // An empty array hides the spinner and keeps the old adapter.
            if (categoriesArray.length() == 0) {
                applyState(ToolbarState.HIDDEN);
                return;
            }

            for (int i = 0; i < categoriesArray.length(); i++) {
                JSONObject category = categoriesArray.optJSONObject(i);
                Category cat = new Category(category);

                String key = cat.getKey();
                // If several entries are marked selected, the last one wins.
                if (cat.isSelected()) {
                    newIndexSelected = i;
                }

                // A duplicate key overwrites the map entry, but the list keeps both, so both rows
                // show and both resolve to the later category.
                categoriesByKey.put(key, cat);
                categoryKeys.add(key);
            }

            // Set the dropped down items
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.toolbar_spinner_item, categoryKeys);
            adapter.setDropDownViewResource(R.layout.toolbar_spinner_dropdown_item);
            // The adapter must be in place before selectCategoryAt sets the selection index on it.
            spinner.setAdapter(adapter);
            // Find whether we're still good based on our recorded choice.
            selectCategoryAt(selectedKey, newIndexSelected);
        } catch (JSONException e) {
            // Malformed JSON leaves the maps already reset to empty: hide the spinner now, as for an
            // empty list, so none of its old rows can be chosen.
            applyState(ToolbarState.HIDDEN);
        }
    }

    private void setHomeAsUpEnabled(boolean enabled) {
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
            actionBar.setHomeButtonEnabled(enabled);
        }
    }

    void resetUpNavigation() {
        // Turns the title display back on and hides the browser buttons; the up handler is
        // restored only while a titled page holds the spinner lock.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        hideNavButtons();

        if (spinnerLocked) {
            enableBackNavigation();
        }
    }

    /**
     * Returns the key of the category with the given id, or null when none matches.
     */
    private String findCategoryKeyById(String categoryId) {
        // Linear scan over the loaded categories that returns the key of the first one whose id
        // matches.
        for (Category category : categoriesByKey.values()) {
            if (category.getId().equals(categoryId)) {
                return category.getKey();
            }
        }

        return null;
    }

    private void setTitleText(String titleText) {
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(titleText);
        }
    }

    void refreshToolbarForFragment() {
        if (!activity.wrapperReady) {
            // Until the wrapper is ready, the toolbar is hidden only while the article fragment is
            // current; once the wrapper is ready it is always hidden.
            if (activity.currentFragment == null || !activity.currentFragment.equals(activity.articleFragment)) {
                showToolbar();
            } else {
                hideToolbar();
            }
        } else {
            hideToolbar();
        }

        // Reapplying previousState also swaps the pair. After VISIBLE then HIDDEN, this call shows
        // the spinner again and previousState becomes HIDDEN.
        applyState(previousState);
    }

    void onNavigationBack() {
        // Closes any purchase view in the viewer before the toolbar mode changes.
        activity.runViewerAction("AppApi.closePurchaseView");
        spinnerLocked = false;

        // Offline mode, or downloads mode with categories enabled, gets a titled page keyed
        // "downloads-page" or "editions-page". Otherwise the owned downloads tab is shown when
        // editions exist, and with no editions only the unlock above happens.
        if (AppState.INSTANCE.isOfflineMode() || (AppState.INSTANCE.isDownloadsMode() && FeatureFlags.isEnabled("enableCategoriesInDownloadsView"))) {
            showPageWithTitle(AppState.INSTANCE.isDownloadsMode() ? "downloads-page" : "editions-page");
        } else if (AppState.INSTANCE.hasEditions()) {
            showOwnedEdition();
        }
    }

    void initToolbar() {
        toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar must be the support action bar before any getSupportActionBar call in this
        // class can return it.
        activity.setSupportActionBar(toolbar);

        this.spinner = activity.findViewById(R.id.toolbar_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The row position indexes categoryKeys, which populateCategories keeps in step
                // with the adapter.
                String categoryKey = categoryKeys.get(position);
                Category category = categoriesByKey.get(categoryKey);

                // The id is escaped for use inside the script call, and the value is passed as its
                // string form.
                activity.mainFragment.runAction("AppApi.nativeSelectCategory",
                    JsEscaper.escape(category.getId()), category.getValue().toString()
                );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // We don't worry about this
            }
        });

        setupToolbarButtons();
        setupDownloadsGroup();
        // The first mode shown after setup.
        showEditionsList();
    }

    void selectCategory(String categoryId) {
        // When no category has that id, indexOf(null) gives -1 and the selection is left
        // unchanged.
        int selectedIndex = categoryKeys.indexOf(
                findCategoryKeyById(categoryId)
        );
        if (selectedIndex > -1) {
            spinner.setSelection(selectedIndex);
        }
    }

    /**
     * Handle selection of the categories.
     * Establish what is one of: known, default or last known-default.
     */
    private void selectCategoryAt(String defaultKey, int latestDefaultIndex) {
        // If key could be used but doesn't exist, use latest provided default if exists
        int selectedIndex = categoryKeys.indexOf(defaultKey);
        // Prefers the previously chosen key and falls back to the entry the JSON marked selected.
        // For example, old key "news" still at index 2 gives 2; if it is gone and entry 0 is
        // marked selected, 0 is used.
        if (selectedIndex < 0) {
            selectedIndex = latestDefaultIndex;
        }

        applyState(ToolbarState.VISIBLE);

        spinner.setSelection(selectedIndex);
    }

    private void showDownloadsTab(int downloadsTabIndex) {
        downloadsGroup.setVisibility(View.VISIBLE);
        // Shows the group and moves it to the given tab.
        downloadsGroup.setPosition(downloadsTabIndex, false);
    }
}
