package com.zalvitro.androidreader.downloads.legacy;

import com.zalvitro.androidreader.downloads.enums.AccessibilityType;
import com.zalvitro.androidreader.downloads.enums.DownloadState;

/**
 * A download record in the older stored form (a plain JSON object per record, with the edition
 * ID under "key" and the wrapper zip URL under "uri"). Read only, through Gson; Download turns it
 * into the current record.
 */
public class LegacyDownload {

    /**
     * Field names are the legacy JSON keys Gson reads, so they cannot be renamed.
     */
    private long key;
    private String name;
    private String uri;
    private String liveUrl;
    private String accessKey;
    private boolean hasArticles;
    private DownloadState state;
    private AccessibilityType accessibility;
    /**
     * Progress is kept as a string, as in the current record.
     */
    private String progress;

    /**
     * Used by Gson; the defaults stay for fields missing from the JSON.
     */
    private LegacyDownload() {
        // These defaults only cover absent keys: an explicit null, or an enum name Gson does not
        // know, still leaves the field null.
        state = DownloadState.QUEUED;
        accessibility = AccessibilityType.ACQUIRABLE;
    }

    public long getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public String getLiveUrl() {
        return liveUrl;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public boolean getHasArticles() {
        return hasArticles;
    }

    public DownloadState getState() {
        return state;
    }

    public AccessibilityType getAccessibility() {
        return accessibility;
    }

    public String getProgress() {
        return progress;
    }

}
