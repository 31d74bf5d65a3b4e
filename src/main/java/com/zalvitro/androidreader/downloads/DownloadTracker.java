package com.zalvitro.androidreader.downloads;

import android.content.Context;
import android.database.Cursor;

import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.downloads.enums.DownloadState;
import com.zalvitro.androidreader.util.Logger;

import java.util.concurrent.TimeUnit;

/**
 * A singleton that follows the system downloads DownloadManager hands it: once a second, on the
 * record's own scheduler, it copies the system download's status and progress into the record,
 * and stops polling once the download has finished, failed or been cancelled.
 */
public enum DownloadTracker {
    INSTANCE;

    private static final String TAG = "DownloadTracker";

    /**
     * Read from scheduler threads without a lock; getSystemManager copies it once per poll.
     */
    private BaseActivity activity;

    public void init(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Needs the record's scheduler (DownloadManager.start); without one nothing is polled.
     */
    public void track(final Download download) {
        if (!download.shouldShutDownScheduler()) {
            Logger.error(TAG, "No running scheduler for edition " + download.getEditionId());
            return;
        }
        // Polls at once, then every second; each record has a single-thread scheduler, so its
        // polls never overlap.
        download.scheduleAtFixedRate(() -> {
            try {
                poll(download);
            } catch (RuntimeException e) {
                // An exception would silently end the periodic task; log it and keep polling.
                Logger.error(TAG, "Polling edition " + download.getEditionId() + " failed: " + e);
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * One poll step. The record is changed under DownloadManager's lock, so the records it saves
     * or sends to the viewer are consistent.
     */
    void poll(Download download) {
        android.app.DownloadManager systemManager = getSystemManager();
        // Before init nothing is polled, but the task stays scheduled and tries again a second
        // later.
        if (systemManager == null) {
            Logger.error(TAG, "No system download service");
            return;
        }

        boolean finished;
        // Same lock as DownloadManager's synchronized methods; it is released before
        // refreshDownloads takes it again.
        synchronized (DownloadManager.INSTANCE) {
            long reference = download.getDownloadReference();

            // There is no cancelled state: a cancelled record is removed from the system and ends
            // as FAILED.
            if (download.isCancelled()) {
                systemManager.remove(reference);
                finish(download, DownloadState.FAILED);
                finished = true;
            } else {
                finished = update(download, systemManager, reference);
            }
        }

        // Only a finished download is sent to the viewer; progress alone is not.
        if (finished) {
            DownloadManager.INSTANCE.refreshDownloads();
        }
    }

    /**
     * Copies the system row into the record; true when the download is over.
     */
    private boolean update(Download download, android.app.DownloadManager systemManager, long reference) {
        Cursor cursor = systemManager.query(new android.app.DownloadManager.Query().setFilterById(reference));
        try {
            if (cursor == null || !cursor.moveToFirst()) {
                // The system no longer knows the download.
                finish(download, DownloadState.FAILED);
                return true;
            }

            int status = cursor.getInt(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS));
            if (status == android.app.DownloadManager.STATUS_SUCCESSFUL) {
                download.setProgress("100");
                download.setDownloadDate(System.currentTimeMillis());
                finish(download, DownloadState.DOWNLOADED);
                return true;
            }
            if (status == android.app.DownloadManager.STATUS_FAILED) {
                finish(download, DownloadState.FAILED);
                return true;
            }

            // Pending, running or paused.
            download.setState(DownloadState.DOWNLOADING);
            long soFar = getLong(cursor, android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            long total = getLong(cursor, android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            // Total stays unknown at first; progress then keeps its last value. For example,
            // 3,000,000 of 12,000,000 bytes gives "25", rounded down.
            if (total > 0) {
                download.setProgress(String.valueOf(soFar * 100 / total));
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column reads as 0.
        return (index < 0) ? 0 : cursor.getLong(index);
    }

    private static void finish(Download download, DownloadState state) {
        download.setState(state);
        // Stops the scheduler so this record is no longer polled; it is reached from inside that
        // scheduler's own task.
        if (download.shouldShutDownScheduler()) {
            download.shutDownScheduler();
        }
    }

    private android.app.DownloadManager getSystemManager() {
        BaseActivity current = activity;
        if (current == null) {
            return null;
        }
        return (android.app.DownloadManager) current.getSystemService(Context.DOWNLOAD_SERVICE);
    }

}
