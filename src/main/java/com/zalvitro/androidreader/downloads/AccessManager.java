/*
 * An enum singleton holding access records for editions, grouped first by a string key and then by
 * edition id. It persists them encrypted in accessManager.json through the reader's storage and
 * crypto. load decrypts and parses that file and falls back to a legacy format when the JSON does
 * not match. Every change through mergeAccesses or putAccesses is saved at once, and putAccesses
 * also has DownloadManager update accessibility and refresh downloads. getAccess never returns
 * null, and load or save failures are shown through the activity given to setActivity.
 */
package com.zalvitro.androidreader.downloads;

import air.com.yudu.ReaderAIR3217861.R;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zalvitro.androidreader.BaseActivity;
import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.downloads.legacy.LegacyAccess;
import com.zalvitro.androidreader.util.FileStorage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public enum AccessManager {
    INSTANCE;

    private static final Gson gson = new Gson();
    /**
     * Must be set before load or save can fail, since their error dialogs are shown through it.
     */
    private BaseActivity activity;
    private HashMap<String, HashMap<Long, Access>> accesses = new HashMap<>();
    /**
     * Fetched once, when the enum is first initialized.
     */
    private FileStorage storage = Reader.getStorage();
    /**
     * Type tokens let Gson restore the generic map types, including the Long keys, which a plain
     * class literal would lose.
     */
    private Type accessesType = new TypeToken<HashMap<String, HashMap<Long, Access>>>(){
    }.getType();
    private Type accessType = new TypeToken<HashMap<Long, Access>>(){
    }.getType();

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    public void load() {
        try {
            String encryptedJson = this.storage.read("accessManager.json");
            String json = Reader.getCrypto().decrypt(encryptedJson);
            loadFromJson(json);

        } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            // A missing file is not treated as an error: accesses keeps its current contents and
            // no dialog appears.
            if (!(e instanceof FileNotFoundException)) {
                activity.showErrorDialogFromResources(R.string.error_cannot_load_data, R.string.error_fix_contact_support);
            }
        }
    }

    public void save() {
        try {
            String json = toJson();
            String encryptedJson = Reader.getCrypto().encrypt(json);
            this.storage.write(encryptedJson, "accessManager.json");
        } catch (IOException | InvalidAlgorithmParameterException | NoSuchPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | InvalidKeySpecException | BadPaddingException | InvalidKeyException e) {
            activity.showErrorDialogFromResources(R.string.error_cannot_save_data, R.string.error_fix_contact_support);
        }
    }

    public String toJson() {
        return gson.toJson(accesses, accessesType);
    }

    /**
     * In incremental mode, earlier accesses for this key that are absent from the new JSON are
     * dropped unless that edition is downloaded, and the new ones then overwrite by id. Example:
     * previous {1,2,3} and new {2,4}, with edition 3 downloaded, give {2,3,4}. Otherwise the new
     * map replaces the key's map outright. Unlike putAccesses, this does not notify
     * DownloadManager.
     */
    public void mergeAccesses(String key, String json, boolean isIncremental) {
        HashMap<Long, Access> keyAccesses = gson.fromJson(json, accessType);
        HashMap<Long, Access> previousKeyAccesses = accesses.get(key);

        if (isIncremental && previousKeyAccesses != null) {
            // Iterate over a copy, entries are removed from the map inside the loop
            for (Access a : new ArrayList<>(previousKeyAccesses.values())) {
                long id = a.getEditionId();
                boolean validAccess = keyAccesses.containsKey(id);
                if (!(validAccess || DownloadManager.INSTANCE.isDownloaded(id))) {
                    // Removal uses the Access's own edition id, so it relies on that id matching
                    // its map key.
                    previousKeyAccesses.remove(id);
                }
            }
            previousKeyAccesses.putAll(keyAccesses);
            accesses.put(key, previousKeyAccesses);
        } else {
            accesses.put(key, keyAccesses);
        }

        save();
    }

    public void loadFromJson(String json) {
        try {
            accesses = gson.fromJson(json, accessesType);
        } catch (JsonSyntaxException jse) {
            // Use the old loading method if the new one fails.
            accesses = LegacyAccess.getAccessesMapFromLegacyJson(json);
        }
    }

    /**
     * Adds or overwrites entries without removing any. DownloadManager then recomputes
     * accessibility for this key and refreshes before the save.
     */
    public void putAccesses(String key, HashMap<Long, Access> keyAccesses) {
        HashMap<Long, Access> previousKeyAccesses = accesses.get(key);
        if (previousKeyAccesses == null) {
            previousKeyAccesses = new HashMap<>();
        }
        previousKeyAccesses.putAll(keyAccesses);
        accesses.put(key, previousKeyAccesses);
        DownloadManager.INSTANCE.updateAccessibility(key);
        DownloadManager.INSTANCE.refreshDownloads();

        save();
    }

    public Access getAccess(String key, long editionId) {
        HashMap<Long, Access> keyAccesses = accesses.get(key);
        if (keyAccesses == null) {
            return Access.createFalseAccess();
        } else {
            Access access = keyAccesses.get(editionId);
            return (access == null) ? Access.createFalseAccess() : access;
        }
    }

}
