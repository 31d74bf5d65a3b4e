package com.zalvitro.androidreader.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.downloads.DownloadManager;
import com.zalvitro.androidreader.fragments.MainFragment;

/**
 * Answers questions about the app's current state: which page the main viewer shows, whether the
 * device is offline, whether anything is downloaded.
 */
public enum AppState {
    INSTANCE;

    private MainFragment mainFragment;

    public void register(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    /** True when the main viewer shows the downloads list. */
    public boolean isDownloadsMode() {
        // Until a MainFragment registers, the app is never in downloads mode.
        if (mainFragment == null) return false;
        String url = mainFragment.getUrl();
        // "downloadsOnly" anywhere in the URL counts, whether it is in the path, the query or the
        // fragment.
        return url != null && url.contains("downloadsOnly");
    }

    /** True when there is no connected network. */
    @SuppressWarnings("deprecation")
    public boolean isOfflineMode() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) Reader.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // A network that exists but is not yet connected counts as offline.
        return network == null || !network.isConnected();
    }

    public boolean hasEditions() {
        return DownloadManager.INSTANCE.hasDownloads();
    }
}
