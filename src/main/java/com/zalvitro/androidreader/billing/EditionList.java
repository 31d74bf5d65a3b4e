/*
 * Keeps a catalogue of editions keyed by edition id, parsed from an encoded JSON payload, and lays
 * store data over them. Prices and purchases are keyed by sku; keys, urls, wrapper zip urls,
 * article view urls and content decryption keys are keyed by edition id. Each overlay map is kept
 * in a field and pushed onto matching editions through applyToEditions, which turns a sku into an
 * id and skips entries that have no edition. Reloading the payload rebuilds every Edition object
 * and then reapplies the stored purchases, prices and keys.
 */
package com.zalvitro.androidreader.billing;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.zalvitro.androidreader.util.Logger;
import com.zalvitro.androidreader.util.PayloadDecoder;
import com.zalvitro.androidreader.util.PayloadEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditionList {

    private static final Gson gson = new Gson();

    private Map<String, SkuDetails> prices;
    private Map<Long, Edition> editions;
    private Map<Long, String> keys;
    /**
     * This map and the wrapper zip, article view and content decryption key maps below collect
     * entries from the put methods, and each put reapplies the whole map.
     */
    private Map<Long, String> urls;
    private Map<Long, String> wrapperZipUrls;
    private Map<String, Purchase> purchases;
    private Map<Long, String> articleViewUrls;
    private Map<Long, String> contentDecryptionKeys;

    /**
     * All overlay fields are still null here, so the apply calls inside loadEditions return early
     * and the editions carry only what the payload holds.
     */
    private EditionList(String payload) {
        loadEditions(payload);
    }

    public static EditionList createFromEncodedString(String encodedString) {
        // A null input yields null rather than an empty list; loadFromEncodedString has no such
        // check.
        if (encodedString == null) return null;

        String rawEditions = PayloadDecoder.decode(encodedString);
        return new EditionList(rawEditions);
    }

    private synchronized void loadEditions(String payload) {
        // A new map replaces the old one, so editions missing from the new payload disappear and
        // fields applied earlier are gone until reapplied below.
        editions = new HashMap<>();

        Edition[] editionsArray = gson.fromJson(payload, Edition[].class);
        for (Edition e : editionsArray) {
            editions.put(e.getEditionId(), e);
        }

        // Only the stored purchases, prices and keys are reapplied to the fresh Edition objects;
        // the url, wrapper zip url, article view url and content decryption key maps are not.
        applyPurchases(purchases);
        applyPrices(prices);
        applyKeys(keys);
    }

    private synchronized String toJson() {
        // Writes the values as a JSON array, the same shape loadEditions reads with
        // Edition[].class, so toEncodedString output can be fed back through
        // loadFromEncodedString.
        return gson.toJson(editions.values().toArray());
    }

    private void applyKeys(Map<Long, String> map) {
        // Unlike the url appliers, an empty map is also skipped and does not replace the stored
        // keys.
        if (map == null || map.isEmpty()) {
            Logger.info("EditionList", "No keys to update editions list with");
            return;
        }

        this.keys = map;
        // The updater gets the map value for each edition whose id matches; entries for unknown
        // ids are ignored.
        applyToEditions(map, new EditionUpdater() {
            @Override
            public void apply(Object value, Edition edition) {
                edition.setKey((String) value);
            }
        });

        Logger.info("EditionList", "Updated stored editions list with keys (" + map.size() + " keys).");
    }

    private void applyUrls(Map<Long, String> map) {
        if (map == null) {
            Logger.info("EditionList", "No urls to update editions list with");
            return;
        }

        this.urls = map;
        applyToEditions(map, new EditionUpdater() {
            @Override
            public void apply(Object value, Edition edition) {
                edition.setUrl((String)value);
            }
        });

        Logger.info("EditionList", "Updated stored editions list with urls (" + map.size() + " urls).");
    }

    private void applyWrapperZipUrls(Map<Long, String> map) {
        if (map == null) {
            Logger.info("EditionList", "No wrapper zip urls to update editions list with");
            return;
        }

        this.wrapperZipUrls = map;
        applyToEditions(map, new EditionUpdater() {
            @Override
            public void apply(Object value, Edition edition) {
                edition.setWrapperZipUrl((String)value);
            }
        });

        Logger.info("EditionList", "Updated stored editions list with wrapper zip urls (" + map.size() + " wrapper zip urls).");
    }

    public void loadFromEncodedString(String encodedString) {
        String rawEditions = PayloadDecoder.decode(encodedString);
        loadEditions(rawEditions);
    }

    private void applyContentDecryptionKeys(Map<Long, String> map) {
        if (map == null) {
            Logger.info("EditionList", "No content decryption key to update editions list with");
            return;
        }

        this.contentDecryptionKeys = map;
        applyToEditions(map, new EditionUpdater() {
            @Override
            public void apply(Object value, Edition edition) {
                edition.setContentDecryptionKey((String)value);
            }
        });

        Logger.info("EditionList", "Updated stored editions list with content decryption keys (" + map.size() + " content decryption keys).");
    }

    /**
     * Returns a new list, so changing it leaves the editions map alone; order follows the hash
     * map.
     */
    public synchronized List<Long> getEditionIds() {
        List<Long> result = new ArrayList<>();
        result.addAll(editions.keySet());
        return result;
    }

    public synchronized String toEncodedString() {
        return PayloadEncoder.encode(toJson());
    }

    /**
     * The map is keyed by sku strings, which applyToEditions converts to edition ids. This method
     * is not synchronized itself; only the update loop in applyToEditions holds the lock.
     */
    public void applyPrices(Map<String, SkuDetails> map) {
        if (map == null || map.isEmpty()) {
            Logger.info("EditionList", "No available items to update editions list with");
            return;
        }

        this.prices = map;

        // A mutable counter object is used because the anonymous updater can only capture
        // effectively final locals. Example: 5 sku details of which 3 parse to known edition ids
        // log as 3 out of 5.
        final PriceCounter counter = new PriceCounter();
        applyToEditions(map, new EditionUpdater() {
            @Override
            public void apply(Object value, Edition edition) {
                SkuDetails itemInfo = (SkuDetails) value;
                edition.setPrice(itemInfo.getPrice());
                Logger.info("EditionList", String.format("Setting price for edition %s as %s", edition.getEditionId(), itemInfo.getPrice()));
                counter.increment();
            }
        });

        Logger.info("EditionList", String.format("Updated stored edition list with prices (%s out of %s purchasable items).", counter.getCount(), map.size()));
    }

    /**
     * Only purchases whose state is 0 mark their edition as owned. Nothing here sets an edition
     * back to not owned, so ownership lasts until a reload rebuilds the editions, after which the
     * stored purchases are applied again.
     */
    public synchronized void applyPurchases(Map<String, Purchase> map) {
        if (map == null || map.isEmpty()) {
            Logger.info("EditionList", "No owned items to update editions list with");
            return;
        }

        this.purchases = map;
        applyToEditions(map, new EditionUpdater() {
            @Override
            public void apply(Object value, Edition edition) {
                Purchase itemPurchase = (Purchase) value;
                if (itemPurchase.getPurchaseState() == 0) {
                    edition.setIsOwned(true);
                }
            }
        });

        Logger.info("EditionList", "Updated stored edition list with owned items (" + map.size() + " owned items).");
    }

    /**
     * Adds or replaces one url, then reapplies the whole collected url map, so earlier urls are
     * written again too.
     */
    public void putUrl(Long id, String url) {
        if (urls == null) {
            urls = new HashMap<>();
        }

        urls.put(id, url);
        applyUrls(urls);
    }

    public void putWrapperZipUrl(Long id, String url) {
        if (wrapperZipUrls == null) {
            wrapperZipUrls = new HashMap<>();
        }

        wrapperZipUrls.put(id, url);
        applyWrapperZipUrls(wrapperZipUrls);
    }

    public synchronized List<String> getSkus() {
        List<String> result = new ArrayList<>();
        for (Edition e : editions.values()) {
            result.add(e.getSku());
        }

        return result;
    }

    public void putContentDecryptionKey(Long id, String contentDecryptionKey) {
        if (contentDecryptionKeys == null) {
            contentDecryptionKeys = new HashMap<>();
        }

        contentDecryptionKeys.put(id, contentDecryptionKey);
        applyContentDecryptionKeys(contentDecryptionKeys);
    }

    private void applyArticleViewUrls(Map<Long, String> map) {
        if (map == null) {
            Logger.info("EditionList", "No article view urls to update editions list with");
            return;
        }

        this.articleViewUrls = map;
        applyToEditions(map, new EditionUpdater() {
            @Override
            public void apply(Object value, Edition edition) {
                edition.setArticleViewUrl((String) value);
            }
        });

        Logger.info("EditionList", "Updated stored editions list with article view urls (" + map.size() + " article view urls).");
    }

    /**
     * Unknown ids are never purchasable; a known edition is purchasable only when it is neither
     * owned nor already accessible.
     */
    public boolean isPurchasable(Long editionId) {
        if (editions.containsKey(editionId)) {
            Edition edition = editions.get(editionId);
            return !edition.getIsOwned() && !edition.getAccess();
        }

        return false;
    }

    public void putArticleViewUrl(Long editionId, String articleView) {
        if (articleViewUrls== null) {
            articleViewUrls = new HashMap<>();
        }

        articleViewUrls.put(editionId, articleView);
        applyArticleViewUrls(articleViewUrls);
    }

    public boolean hasKey(Long editionId) {
        return editions.containsKey(editionId) && editions.get(editionId).getHasKey();
    }

    // Keys may be edition IDs (Long) or skus (String)
    private synchronized void applyToEditions(Map<?, ?> map, EditionUpdater updater) {
        if (map == null || map.isEmpty()) return;

        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object rawId = entry.getKey();
            // The id starts at 0, so keys of any other type and skus that fail to parse
            // (parseEditionId returns 0) fail the check below. Example: key "edition42" parses to
            // 42 and updates edition 42 if present; key "bonus" gives 0 and is skipped.
            Long editionId = 0L;

            if (rawId instanceof Long) {
                editionId = (Long) rawId;
            } else if (rawId instanceof String) {
                editionId = PurchaseUtils.parseEditionId((String) rawId);
            }

            if (editionId > 0 && editions.containsKey(editionId)) {
                updater.apply(entry.getValue(), editions.get(editionId));
            }
        }
    }

    public void putKey(Long id, String key) {
        if (keys == null) {
            keys = new HashMap<>();
        }

        keys.put(id, key);
        applyKeys(keys);
    }

    /**
     * Applies one map value to one matched edition; the value arrives untyped and each
     * implementation casts it to its map's value type.
     */
    private interface EditionUpdater {
        public void apply(Object value, Edition edition);
    }

    private class PriceCounter {
        private int count = 0;

        public int getCount() {
            return count;
        }

        public void increment() {
            this.count++;
        }
    }
}
