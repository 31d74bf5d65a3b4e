/*
 * Describes one downloadable edition (its urls, keys, view settings, categories, download state
 * and accessibility) in a form that Gson stores and restores through PayloadEncoder and
 * PayloadDecoder. The scheduler and cancelled flag are transient, so they are never saved and are
 * unset after decoding. setScheduler must be called before schedule or scheduleAtFixedRate.
 * createFromLegacyDownload builds an instance from the older LegacyDownload record.
 */
package com.zalvitro.androidreader.downloads;

import com.google.gson.Gson;
import com.zalvitro.androidreader.downloads.enums.AccessibilityType;
import com.zalvitro.androidreader.downloads.enums.DownloadState;
import com.zalvitro.androidreader.downloads.legacy.LegacyDownload;
import com.zalvitro.androidreader.util.PayloadDecoder;
import com.zalvitro.androidreader.util.PayloadEncoder;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Download {

    private static final Gson gson = new Gson();

    private long editionId;
    private String name;
    private String url;
    private long downloadReference;
    private long downloadDate;
    private long versionReleaseDate;
    private String wrapperZipUrl;
    private boolean hasArticles;
    private String progress;
    private String key;
    private DownloadState state;
    private AccessibilityType accessibility;
    /**
     * Null after decoding or legacy conversion until setScheduler runs.
     */
    private transient ScheduledExecutorService scheduler;
    /**
     * Volatile so a cancellation set on one thread is seen by isCancelled on another.
     */
    private transient volatile boolean cancelled;
    private String sampleUrl;
    private String thumbUrl;
    private String highResThumbUrl;
    private String deviceViewTablet;
    private String deviceViewDesktop;
    private String deviceViewPhone;
    private boolean hasPendingInvalidation;
    private String contentDecryptionKey;
    private List<String> categories;
    private Boolean restricted;

    /**
     * Gson uses this no-argument constructor when decoding, so fields missing from the JSON keep
     * these defaults: queued, acquirable, both dates 0 and restricted null.
     */
    private Download() {
        state = DownloadState.QUEUED;
        accessibility = AccessibilityType.ACQUIRABLE;
        downloadDate = 0;
        versionReleaseDate = 0;
        restricted = null;
    }

    private static Download createFromDecodedString(String decodedString) {
        return gson.fromJson(decodedString, Download.class);
    }

    public static Download createFromEncodedString(String encodedString) {
        String decodedString = PayloadDecoder.decode(encodedString);
        return createFromDecodedString(decodedString);
    }

    public static Download createFromLegacyDownload(LegacyDownload legacyDownload) {
        Download result = new Download();

        // Legacy names map across: the legacy key becomes the edition id, the uri the wrapper zip
        // url, the live url the url and the access key the key. Fields with no legacy counterpart
        // keep constructor defaults or null.
        result.editionId = legacyDownload.getKey();
        result.name = legacyDownload.getName();
        result.wrapperZipUrl = legacyDownload.getUri();
        result.url = legacyDownload.getLiveUrl();
        result.key = legacyDownload.getAccessKey();
        result.hasArticles = legacyDownload.getHasArticles();
        result.state = legacyDownload.getState();
        result.accessibility = legacyDownload.getAccessibility();
        result.progress = legacyDownload.getProgress();

        return result;
    }

    public String getAccessKey() {
        return key;
    }

    public List<String> getCategories() {
        return categories;
    }

    public String getContentDecryptionKey() {
        return contentDecryptionKey;
    }

    public String getDeviceViewDesktop() {
        return deviceViewDesktop;
    }

    public String getDeviceViewPhone() {
        return deviceViewPhone;
    }

    public String getDeviceViewTablet() {
        return deviceViewTablet;
    }

    public long getDownloadDate() {
        return downloadDate;
    }

    long getDownloadReference() {
        return downloadReference;
    }

    public long getEditionId() {
        return editionId;
    }

    public boolean getHasArticles() {
        return hasArticles;
    }

    /**
     * Returns the url field, which conversion fills from the legacy live url.
     */
    String getLiveUrl() {
        return url;
    }

    String getName() {
        return name;
    }

    public DownloadState getState() {
        return state;
    }

    public String getStateString(){
        // Lower-cases the enum constant name, e.g. QUEUED gives "queued".
        return getState().name().toLowerCase();
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public long getVersionReleaseDate() {
        return versionReleaseDate;
    }

    String getWrapperZipUrl() {
        return wrapperZipUrl;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    void schedule(Runnable runnable, int delay, TimeUnit unit) {
        // Works only after setScheduler, since the scheduler is null otherwise.
        scheduler.schedule(runnable, delay, unit);
    }

    void scheduleAtFixedRate(Runnable runnable, int initialDelay, int delay, TimeUnit unit) {
        scheduler.scheduleAtFixedRate(runnable, initialDelay, delay, unit);
    }

    void setAccessibility(AccessibilityType value) {
        accessibility = value;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public void setContentDecryptionKey(String key) {
        this.contentDecryptionKey = key;
    }

    public void setDownloadDate(long value) {
        this.downloadDate = value;
    }

    void setDownloadReference(long value) {
        this.downloadReference = value;
    }

    void setProgress(String value) {
        this.progress = value;
    }

    void setScheduler(ScheduledExecutorService value) {
        scheduler = value;
    }

    void setState(DownloadState value) {
        this.state = value;
    }

    public void setVersionReleaseDate(long value) {
        this.versionReleaseDate = value;
    }

    boolean shouldShutDownScheduler() {
        // True only when a scheduler exists and is still running, so shutDownScheduler may then be
        // called on a non-null scheduler.
        return scheduler != null && !scheduler.isShutdown();
    }

    void shutDownScheduler() {
        scheduler.shutdown();
    }

    String toEncodedString() {
        // Serializes every non-transient field, so the scheduler and cancelled flag are left out;
        // createFromEncodedString reads the result back.
        return PayloadEncoder.encode(gson.toJson(this));
    }

}
