package com.zalvitro.androidreader.downloads.legacy;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zalvitro.androidreader.downloads.Access;
import com.zalvitro.androidreader.util.Logger;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the older format of accessManager.json, where each key holds a JSON array of accesses
 * rather than a map keyed by edition ID. Read only: AccessManager saves in the current format.
 */
public final class LegacyAccess {

    private static final String TAG = "LegacyAccess";
    private static final Gson gson = new Gson();
    /**
     * The TypeToken keeps the list's element type, which erasure would otherwise lose.
     */
    private static final Type legacyType = new TypeToken<HashMap<String, List<Access>>>(){
    }.getType();

    private LegacyAccess() {
    }

    /**
     * Never returns null. JSON that is not in the legacy format either gives an empty map (the
     * accesses are rebuilt from the store and the server), so loading cannot crash the app.
     */
    public static HashMap<String, HashMap<Long, Access>> getAccessesMapFromLegacyJson(String json) {
        HashMap<String, HashMap<Long, Access>> result = new HashMap<>();

        HashMap<String, List<Access>> legacy;
        try {
            // The current format, a map keyed by edition ID, does not fit a list and lands in the
            // catch.
            legacy = gson.fromJson(json, legacyType);
        } catch (JsonParseException | IllegalStateException e) {
            Logger.error(TAG, "Stored accesses are in no known format: " + e.getMessage());
            return result;
        }
        // A JSON null reads as null.
        if (legacy == null) {
            return result;
        }

        for (Map.Entry<String, List<Access>> entry : legacy.entrySet()) {
            HashMap<Long, Access> keyAccesses = new HashMap<>();
            // A key whose list is null still gets an empty map.
            if (entry.getValue() != null) {
                for (Access access : entry.getValue()) {
                    if (access != null) {
                        // If the same edition appears twice under one key, the later access wins.
                        keyAccesses.put(access.getEditionId(), access);
                    }
                }
            }
            result.put(entry.getKey(), keyAccesses);
        }
        return result;
    }

}
