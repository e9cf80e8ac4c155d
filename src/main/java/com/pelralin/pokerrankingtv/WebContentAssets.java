/*
 * Maps request URLs to files listed in a WebContentManifest. path accepts a URL only if
 * AllowedRankingUrlPolicy allows it, the host matches, and the query holds just asset and optional
 * v, each once. The asset value is then looked up by selector. isStaticRequest separately reports
 * whether a URL's first asset parameter names something other than three reserved values.
 */
package com.pelralin.pokerrankingtv;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

final class WebContentAssets {
    private final WebContentManifest manifest;

    WebContentAssets(WebContentManifest manifest) { this.manifest = manifest; }

    String path(String url, String expectedHost) {
        if (!AllowedRankingUrlPolicy.isAllowed(url)) return null;
        try {
            URI uri = new URI(url);
            // Host comparison ignores case. The v parameter is parsed but never used in the
            // lookup, so any v value resolves to the same entry.
            if (!uri.getHost().equalsIgnoreCase(expectedHost)) return null;
            Map<String, String> query = query(uri.getRawQuery());
            if (!query.containsKey("asset")) return null;
            WebContentManifest.Entry entry = manifest.bySelector.get("asset=" + query.get("asset"));
            return entry == null ? null : entry.path;
        } catch (Exception error) { return null; }
    }

    boolean isStaticRequest(String url) {
        try {
            String rawQuery = new URI(url).getRawQuery();
            if (rawQuery == null) return false;
            for (String part : rawQuery.split("&", -1)) {
                String[] pair = part.split("=", 2);
                if (!"asset".equals(URLDecoder.decode(pair[0], "UTF-8"))) continue;
                String value = pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "";
                return !value.equals("tvUpdate") && !value.equals("tvApk") && !value.equals("local-photo");
            }
            return false;
        } catch (Exception error) { return url != null && url.contains("asset"); }
    }

    private static Map<String, String> query(String rawQuery) throws Exception {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null || rawQuery.length() > 2048) throw new IllegalArgumentException("Missing query");
        for (String part : rawQuery.split("&", -1)) {
            // Limit -1 keeps empty pieces, so "asset=" gives an empty value, while "asset" or
            // "a=b=c" has the wrong part count and is rejected.
            String[] pair = part.split("=", -1);
            if (pair.length != 2) throw new IllegalArgumentException("Invalid resource query");
            String key = URLDecoder.decode(pair[0], "UTF-8");
            String value = URLDecoder.decode(pair[1], "UTF-8");
            if (!key.equals("asset") && !key.equals("v")) throw new IllegalArgumentException("Unexpected resource query");
            if (query.put(key, value) != null) throw new IllegalArgumentException("Duplicate resource query");
        }
        return query;
    }
}
