package com.zalvitro.androidreader.downloads;

import air.com.yudu.ReaderAIR3217861.R;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.downloads.enums.DownloadState;
import com.zalvitro.androidreader.downloads.legacy.LegacyDownload;
import com.zalvitro.androidreader.util.Logger;
import com.zalvitro.androidreader.util.PayloadEncoder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * A singleton holding the download records by edition ID. They are persisted encrypted in
 * downloads.json as a JSON array of each record's encoded string; an array of LegacyDownload
 * objects (the older form) is still read. Unfinished records are handed to Android's
 * DownloadManager and tracked by DownloadTracker.
 *
 * The records are touched from the UI thread and from the trackers' scheduler threads, so the
 * methods using them lock this instance.
 */
public enum DownloadManager {
    /**
     * Enum singleton, and also the lock DownloadTracker takes.
     */
    INSTANCE;

    private static final String TAG = "DownloadManager";
    private static final String FILE_NAME = "downloads.json";
    private static final Gson gson = new Gson();
    /**
     * Gives toJson the element type in refreshDownloads, which erasure would otherwise lose.
     */
    private static final Type downloadListType = new TypeToken<List<Download>>(){
    }.getType();

    /**
     * Null until init; until then resumeDownloads and refreshDownloads do nothing and save shows
     * no dialog.
     */
    private BaseActivity activity;
    /**
     * One record per edition ID, kept in insertion order, so saves write records in the order they
     * were loaded or added.
     */
    private final LinkedHashMap<Long, Download> downloads = new LinkedHashMap<>();

    /**
     * A missing file counts as nothing stored and shows no error.
     */
    public synchronized void init(BaseActivity activity) {
        this.activity = activity;

        // Records being dropped must not keep polling.
        for (Download download : downloads.values()) {
            // init can run again for a new activity; the old records' schedulers are stopped
            // before the map is emptied.
            if (download.shouldShutDownScheduler()) {
                download.shutDownScheduler();
            }
        }
        // Cleared before reading, so a failed load leaves no records at all rather than a partial
        // set.
        downloads.clear();

        try {
            String encryptedJson = Reader.getStorage().read(FILE_NAME);
            String json = Reader.getCrypto().decrypt(encryptedJson);
            downloads.putAll(loadFromJson(json));
        } catch (FileNotFoundException e) {
            // First run: nothing stored yet.
        } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | JsonParseException | IllegalStateException | IllegalArgumentException e) {
            // The dialog is shown without posting, unlike in save, so init is expected on the UI
            // thread.
            Logger.error(TAG, "Cannot load downloads: " + e);
            activity.showErrorDialogFromResources(R.string.error_cannot_load_data, R.string.error_fix_contact_support);
        }
    }

    /**
     * Reads the current form, falling back to the legacy form. Nothing is kept unless the whole
     * array parses.
     */
    private LinkedHashMap<Long, Download> loadFromJson(String json) {
        LinkedHashMap<Long, Download> result = new LinkedHashMap<>();
        List<Download> records = new ArrayList<>();

        try {
            // A null array or null entries are skipped rather than failing the load.
            String[] encodedRecords = gson.fromJson(json, String[].class);
            if (encodedRecords != null) {
                for (String encoded : encodedRecords) {
                    if (encoded != null) {
                        records.add(Download.createFromEncodedString(encoded));
                    }
                }
            }
        } catch (JsonSyntaxException | IllegalStateException e) {
            // An array of objects rather than of strings: the legacy form.
            records.clear();
            // records was cleared above so the two forms never mix; a parse failure here reaches
            // init as a JsonParseException.
            LegacyDownload[] legacyRecords = gson.fromJson(json, LegacyDownload[].class);
            if (legacyRecords != null) {
                for (LegacyDownload legacy : legacyRecords) {
                    if (legacy != null) {
                        records.add(Download.createFromLegacyDownload(legacy));
                    }
                }
            }
        }

        for (Download download : records) {
            if (download != null) {
                // A repeated edition ID replaces the earlier record but keeps the earlier position
                // in the map.
                result.put(download.getEditionId(), download);
            }
        }
        return result;
    }

    /**
     * Each record without a running scheduler gets a new single-thread one.
     */
    public synchronized void start() {
        for (Download download : downloads.values()) {
            // Only records without a running scheduler get one, so a second start does not replace
            // a live executor.
            if (!download.shouldShutDownScheduler()) {
                download.setScheduler(Executors.newSingleThreadScheduledExecutor());
            }
        }
    }

    /**
     * Queued or downloading records whose system download is unknown (reference 0 or no row) are
     * enqueued again; every unfinished record is then tracked. Records without a wrapper zip URL
     * are skipped, and ones whose URL the system cannot download are marked failed.
     */
    public synchronized void resumeDownloads() {
        if (activity == null) {
            return;
        }
        android.app.DownloadManager systemManager =
                (android.app.DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (systemManager == null) {
            Logger.error(TAG, "No system download service");
            return;
        }

        for (Download download : downloads.values()) {
            DownloadState state = download.getState();
            if (state != DownloadState.QUEUED && state != DownloadState.DOWNLOADING) {
                continue;
            }

            long reference = download.getDownloadReference();
            // Reference 0 means never enqueued; a nonzero reference with no system row has been
            // dropped by the system, so the zip is enqueued again.
            if (reference == 0 || !isKnown(systemManager, reference)) {
                String url = download.getWrapperZipUrl();
                if (url == null || url.isEmpty()) {
                    continue;
                }
                try {
                    reference = systemManager.enqueue(createRequest(download, url));
                } catch (IllegalArgumentException e) {
                    // Request only takes http and https URLs.
                    Logger.error(TAG, "Cannot download " + url + ": " + e.getMessage());
                    download.setState(DownloadState.FAILED);
                    continue;
                }
                download.setDownloadReference(reference);
                download.setState(DownloadState.DOWNLOADING);
            }

            // Tracking needs the scheduler from start, so start must run before this.
            DownloadTracker.INSTANCE.track(download);
        }
    }

    private boolean isKnown(android.app.DownloadManager systemManager, long reference) {
        // Any row counts, whatever its status; a failed one is then marked FAILED by the tracker.
        Cursor cursor = systemManager.query(new android.app.DownloadManager.Query().setFilterById(reference));
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * The zip goes to the app's external files dir when there is one, else to the default
     * destination.
     */
    private android.app.DownloadManager.Request createRequest(Download download, String url) {
        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(url));
        if (download.getName() != null) {
            request.setTitle(download.getName());
        }
        // The call needs that directory, so it is checked first; edition 42 is saved as 42.zip.
        if (activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) != null) {
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                    download.getEditionId() + ".zip");
        }
        return request;
    }

    /**
     * Schedulers are shut down first, so no poll changes a record after it is saved.
     */
    public synchronized void stop() {
        for (Download download : downloads.values()) {
            if (download.shouldShutDownScheduler()) {
                download.shutDownScheduler();
            }
        }
        save();
    }

    /**
     * The error dialog is posted to the UI thread, so this may run on any thread.
     */
    synchronized void save() {
        try {
            List<String> encodedRecords = new ArrayList<>();
            for (Download download : downloads.values()) {
                encodedRecords.add(download.toEncodedString());
            }
            // Each record is its own encoded string in the array, the form loadFromJson tries
            // first.
            String json = gson.toJson(encodedRecords);
            String encryptedJson = Reader.getCrypto().encrypt(json);
            Reader.getStorage().write(encryptedJson, FILE_NAME);
        } catch (IOException | InvalidAlgorithmParameterException | NoSuchPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | InvalidKeySpecException | BadPaddingException | InvalidKeyException e) {
            Logger.error(TAG, "Cannot save downloads: " + e);
            // Copied to a local for the lambda; a null activity before init skips the dialog, and
            // the error is only logged.
            final BaseActivity target = activity;
            if (target != null) {
                target.runOnUiThread(() -> target.showErrorDialogFromResources(
                        R.string.error_cannot_save_data, R.string.error_fix_contact_support));
            }
        }
    }

    public synchronized String getEditionName(Long editionId) {
        Download download = downloads.get(editionId);
        return (download == null) ? null : download.getName();
    }

    public synchronized boolean hasDownload(Long editionId) {
        return downloads.containsKey(editionId);
    }

    public synchronized Download getDownload(long editionId) {
        return downloads.get(editionId);
    }

    public synchronized boolean isDownloaded(long editionId) {
        Download download = downloads.get(editionId);
        return download != null && download.getState() == DownloadState.DOWNLOADED;
    }

    public synchronized boolean hasDownloads() {
        return !downloads.isEmpty();
    }

    public synchronized void updateAccessibility(String key) {
        for (Download download : downloads.values()) {
            Access access = AccessManager.INSTANCE.getAccess(key, download.getEditionId());
            download.setAccessibility(access.getAccessibility());
        }
    }

    /**
     * Sends the records to the viewer on the UI thread; does nothing before init.
     */
    public void refreshDownloads() {
        final BaseActivity target;
        final String payload;
        // Only the snapshot is taken under the lock; runOnUiThread runs at once on the UI thread,
        // so calling it outside keeps viewer code off the lock.
        synchronized (this) {
            if (activity == null) {
                return;
            }
            target = activity;
            payload = PayloadEncoder.encode(gson.toJson(new ArrayList<>(downloads.values()), downloadListType));
        }
        // The quotes make the encoded payload a JavaScript string argument.
        target.runOnUiThread(() -> target.runViewerAction("AppApi.downloads.refresh", "\"" + payload + "\""));
    }

}
