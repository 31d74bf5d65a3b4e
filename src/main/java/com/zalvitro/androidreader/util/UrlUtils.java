package com.zalvitro.androidreader.util;

import air.com.yudu.ReaderAIR3217861.R;

import android.net.Uri;

import com.zalvitro.androidreader.Reader;

import java.util.Map;
import java.util.Set;

/**
 * Helpers for the URLs the viewer and the in-app browser open.
 */
public final class UrlUtils {

    private static final String ASSET_PATH = "/android_asset/";

    private UrlUtils() {}

    /**
     * Removes the named query parameters from the URL's query and from a query inside its
     * fragment; everything else is kept in order.
     */
    public static String stripParams(String url, Set<String> names) {
        if (url == null) return null;

        // Only the first "#" splits the URL, so a fragment like "#/page?x=1" has its own query
        // stripped too.
        int hash = url.indexOf('#');
        if (hash < 0) {
            return stripQueryParams(url, names);
        }
        return stripQueryParams(url.substring(0, hash), names) + "#"
                + stripQueryParams(url.substring(hash + 1), names);
    }

    /** Strips the parameters from the query after the first "?" of part, if it has one. */
    private static String stripQueryParams(String part, Set<String> names) {
        int question = part.indexOf('?');
        if (question < 0) return part;

        StringBuilder query = new StringBuilder();
        boolean removed = false;
        // The -1 limit keeps trailing empty parameters. Empty ones are dropped only when the query
        // is rebuilt.
        for (String param : part.substring(question + 1).split("&", -1)) {
            int equals = param.indexOf('=');
            // A parameter without "=" is matched by its whole text. Names are compared as written,
            // not decoded.
            String name = equals < 0 ? param : param.substring(0, equals);
            if (names.contains(name)) {
                removed = true;
                continue;
            }
            if (param.isEmpty()) continue;
            if (query.length() > 0) query.append('&');
            query.append(param);
        }

        // Untouched queries are returned as they came, empty parameters included.
        if (!removed) return part;
        String base = part.substring(0, question);
        // Stripping {"a"} from "p?a=1&b=2" gives "p?b=2"; from "p?a=1" it gives "p", with no "?"
        // left.
        return query.length() == 0 ? base : base + "?" + query;
    }

    /** True for links in the app's own scheme and for files bundled in the app's assets. */
    public static boolean isHandledInternally(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) return false;

        String appScheme = Reader.getContext().getString(R.string.app_scheme);
        // The scheme is compared without regard to case against the app_scheme string resource.
        if (scheme.equalsIgnoreCase(appScheme)) return true;

        String path = uri.getPath();
        // file: URLs count only under /android_asset/, such as the drawer's wrapper page.
        return scheme.equalsIgnoreCase("file") && path != null && path.startsWith(ASSET_PATH);
    }

    /**
     * The index of the first name in nameToIndex that the URL contains, or else the index of
     * defaultName.
     */
    public static int resolveIndex(String url, String defaultName, Map<String, Integer> nameToIndex) {
        if (url != null) {
            // When several names match, the map's iteration order decides, and the first match
            // wins.
            for (Map.Entry<String, Integer> entry : nameToIndex.entrySet()) {
                if (url.contains(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        // defaultName must be in the map; a missing one unboxes null and throws
        // NullPointerException.
        return nameToIndex.get(defaultName);
    }
}
