/*
 * Stores a JSON map limited to two fixed keys in private SharedPreferences and answers JSON
 * requests through handle. A "read" action returns the stored map under "values", and a "write"
 * action merges allowed values and commits before replying. Oversized, malformed or failing
 * requests all return "{}".
 */
package com.pelralin.pokerrankingtv;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class TvIdentityStore {
    private static final String[] KEYS = {
            "rankingTvViewerV1",
            "rankingTvDeviceIdV1",
    };
    private final SharedPreferences preferences;

    TvIdentityStore(Context context) {
        preferences = context.getSharedPreferences("tv-identity", Context.MODE_PRIVATE);
    }

    String handle(String requestJson) {
        try {
            if (requestJson == null || requestJson.length() > 65536) return "{}";
            JSONObject request = new JSONObject(requestJson);
            JSONObject values = new JSONObject(preferences.getString("values", "{}"));
            String action = request.optString("action");
            if ("write".equals(action)) {
                JSONObject input = request.getJSONObject("values");
                for (String key : KEYS) {
                    if (!input.has(key)) continue;
                    Object value = input.get(key);
                    // Any value other than JSON null or a string of up to 8192 chars rejects the
                    // whole request before the commit, so nothing from it is persisted; null is
                    // stored as a present key with a null value.
                    if (value != JSONObject.NULL && (!(value instanceof String)
                            || ((String) value).length() > 8192)) return "{}";
                    values.put(key, value);
                }
                // A failed synchronous commit also yields "{}".
                if (!preferences.edit().putString("values", values.toString()).commit()) return "{}";
            } else if (!"read".equals(action)) return "{}";
            return new JSONObject().put("values", values).toString();
        } catch (Exception error) {
            return "{}";
        }
    }
}
