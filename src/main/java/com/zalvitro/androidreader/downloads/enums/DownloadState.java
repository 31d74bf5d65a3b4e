package com.zalvitro.androidreader.downloads.enums;

/**
 * The lifecycle of a download record: waiting to start, in progress, finished, or failed.
 */
public enum DownloadState {
    /**
     * resumeDownloads restarts only QUEUED and DOWNLOADING; DOWNLOADED and FAILED are left alone.
     */
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    FAILED
}
