/*
 * Validates a signed manifest of web content files and indexes it. verify checks sizes and an
 * SHA256withRSA signature over the raw bytes, then requires fixed header values, a revision at or
 * above the caller's minimum, and a native version the running app meets. It then walks the files
 * array, building a list, a map by path and a map by asset selector. The private constructor wraps
 * all three as unmodifiable views. sha256 and hex produce the lowercase digest format that entries
 * must match.
 */
package com.pelralin.pokerrankingtv;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebContentManifest {
    static final int MAX_ENVELOPE_BYTES = 352 * 1024;
    static final int MAX_PAYLOAD_BYTES = 256 * 1024;
    static final int MAX_FILES = 512;
    static final long MAX_TOTAL_BYTES = 128L * 1024L * 1024L;
    static final long MAX_FILE_BYTES = 16L * 1024L * 1024L;
    static final long MAX_HTML_BYTES = 8L * 1024L * 1024L;
    /**
     * 2^53 − 1 = 9,007,199,254,740,991, the largest integer a JavaScript number represents
     * exactly.
     */
    static final long MAX_REVISION = 9_007_199_254_740_991L;

    final long revision;
    final List<Entry> files;
    /**
     * Insertion-ordered and keyed by exact path; lookups are case-sensitive, but paths differing
     * only in case never coexist.
     */
    final Map<String, Entry> byPath;
    /**
     * Keys are "asset=<name>", and only files with an asset field appear here.
     */
    final Map<String, Entry> bySelector;

    static final class Entry {
        final String path, sha256, mimeType, selector;
        final long bytes;
        Entry(String path, long bytes, String sha256, String mimeType, String selector) {
            this.path = path; this.bytes = bytes; this.sha256 = sha256;
            this.mimeType = mimeType; this.selector = selector;
        }
    }

    static String sha256(byte[] data) throws GeneralSecurityException {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static String hex(byte[] data) {
        StringBuilder value = new StringBuilder(data.length * 2);
        // item & 0xff turns byte -1 into 255, printed "ff", so every byte yields exactly two
        // lowercase digits.
        for (byte item : data) value.append(String.format(Locale.US, "%02x", item & 0xff));
        return value.toString();
    }

    static WebContentManifest verify(byte[] bytes, byte[] signature, PublicKey key,
            long minimumRevision, int nativeVersionCode) throws Exception {
        if (bytes.length == 0 || bytes.length > MAX_PAYLOAD_BYTES || signature.length == 0
                || signature.length > 1024) throw new IllegalArgumentException("Invalid resource manifest length");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(bytes);
        if (!verifier.verify(signature)) throw new GeneralSecurityException("Resource signature verification failed");

        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        long revision = integer(json, "revision", 1, MAX_REVISION);
        // Each header field must match exactly. minNativeVersionCode is bounded by 39 and the
        // running nativeVersionCode, so with version 41 a value of 40 passes and 42 throws as out
        // of bounds. notes must be present and empty.
        if (integer(json, "schemaVersion", 1, 1) != 1
                || !"poker-ranking-web-content".equals(json.getString("kind"))
                || !TvUpdateManifest.PACKAGE.equals(json.getString("packageName"))
                || !"ranking39-full".equals(json.getString("channel"))
                || integer(json, "bridgeApi", 1, 1) != 1
                || integer(json, "minNativeVersionCode", 39, nativeVersionCode) > nativeVersionCode
                || !"tv.html".equals(json.getString("entryTv"))
                || !"".equals(json.getString("notes"))
                || revision < minimumRevision) {
            throw new IllegalArgumentException("Incompatible resource manifest");
        }

        JSONArray entries = json.getJSONArray("files");
        // At least two entries are required; tv.html is one of them and is checked after the loop.
        if (entries.length() < 2 || entries.length() > MAX_FILES)
            throw new IllegalArgumentException("Invalid resource count");
        List<Entry> files = new ArrayList<>();
        Map<String, Entry> byPath = new LinkedHashMap<>();
        Map<String, Entry> bySelector = new HashMap<>();
        Set<String> lowerPaths = new HashSet<>();
        long total = 0;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject item = entries.getJSONObject(i);
            String path = item.getString("path"), type = item.getString("mimeType");
            String digest = item.getString("sha256");
            long size = integer(item, "bytes", 0, MAX_FILE_BYTES);
            // Conditions run left to right, so total grows only after the earlier checks pass.
            // With at most 512 files of at most 16 MiB each, the long sum cannot overflow. HTML
            // files must be non-empty and at most 8 MiB, and lowerPaths rejects, for example,
            // "A.js" next to "a.js".
            if (!safePath(path) || !digest.matches("[0-9a-f]{64}") || !validMime(path, type)
                    || "text/html".equals(type) && (size == 0 || size > MAX_HTML_BYTES)
                    || byPath.containsKey(path)
                    || !lowerPaths.add(path.toLowerCase(Locale.US))
                    || (total += size) > MAX_TOTAL_BYTES) throw new IllegalArgumentException("Invalid resource file");
            if (item.has("voiceAsset"))
                throw new IllegalArgumentException("Unexpected voice selector");
            String selector = null;
            if (item.has("asset")) {
                String asset = item.getString("asset");
                if (!asset.matches("[A-Za-z][A-Za-z0-9_-]{0,95}")
                        || reservedAsset(asset))
                    throw new IllegalArgumentException("Invalid resource selector");
                // This "asset=<name>" form is the key WebContentAssets.path builds from a
                // request's asset parameter.
                selector = "asset=" + asset;
                if (bySelector.containsKey(selector)) throw new IllegalArgumentException("Duplicate resource selector");
            }
            Entry entry = new Entry(path, size, digest, type, selector);
            files.add(entry); byPath.put(path, entry);
            if (selector != null) bySelector.put(selector, entry);
        }
        // tv.html must be listed as HTML with no asset selector, so it is absent from bySelector.
        for (String entry : new String[] {"tv.html"}) if (!byPath.containsKey(entry)
                || !"text/html".equals(byPath.get(entry).mimeType)
                || byPath.get(entry).selector != null)
            throw new IllegalArgumentException("Missing resource entry point");
        return new WebContentManifest(revision, files, byPath, bySelector);
    }

    private WebContentManifest(long revision, List<Entry> files,
            Map<String, Entry> byPath, Map<String, Entry> bySelector) {
        this.revision = revision;
        this.files = Collections.unmodifiableList(files);
        this.byPath = Collections.unmodifiableMap(byPath);
        this.bySelector = Collections.unmodifiableMap(bySelector);
    }

    static long integer(JSONObject json, String name, long min, long max) throws Exception {
        // JSONObject.get throws on a missing key. Only integral boxed types pass, so 1.0 or "1" is
        // rejected rather than coerced as getLong would.
        Object value = json.get(name);
        if (!(value instanceof Byte || value instanceof Short || value instanceof Integer
                || value instanceof Long)) throw new IllegalArgumentException("Expected exact integer: " + name);
        long number = ((Number) value).longValue();
        if (number < min || number > max) throw new IllegalArgumentException("Integer outside bounds: " + name);
        return number;
    }

    static boolean safePath(String path) {
        // Paths are slash-separated segments that each start with a letter or digit, so no leading
        // slash, empty segment or backslash can occur. manifest.json, payload.json and any name
        // starting with "state." are refused case-insensitively.
        if (path == null || path.length() > 180
                || !path.matches("[A-Za-z0-9][A-Za-z0-9._-]*(/[A-Za-z0-9][A-Za-z0-9._-]*)*")
                || path.equalsIgnoreCase("manifest.json")
                || path.equalsIgnoreCase("payload.json")
                || path.toLowerCase(Locale.US).startsWith("state.")) return false;
        for (String part : path.split("/")) if (part.equals(".") || part.equals("..")) return false;
        return true;
    }

    /**
     * Refuses as selectors the three values isStaticRequest treats as non-static, plus the suite
     * names and any tv-web- prefix.
     */
    static boolean reservedAsset(String asset) {
        return asset.equals("tvUpdate") || asset.equals("tvApk")
                || asset.equals("local-photo") || asset.equals("suiteUpdate")
                || asset.equals("suiteApk") || asset.startsWith("tv-web-");
    }

    private static boolean validMime(String path, String type) {
        String name = path.toLowerCase(Locale.US);
        // The declared type must match the lowercased extension, so "app.JS" with text/javascript
        // passes and "app.js" with text/plain fails. Any other extension, or a name without one,
        // is invalid.
        if (name.endsWith(".html")) return "text/html".equals(type);
        if (name.endsWith(".js")) return "application/javascript".equals(type)
                || "text/javascript".equals(type);
        if (name.endsWith(".css")) return "text/css".equals(type);
        if (name.endsWith(".json")) return "application/json".equals(type);
        if (name.endsWith(".png")) return "image/png".equals(type);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg".equals(type);
        if (name.endsWith(".webp")) return "image/webp".equals(type);
        if (name.endsWith(".svg")) return "image/svg+xml".equals(type);
        if (name.endsWith(".gif")) return "image/gif".equals(type);
        if (name.endsWith(".mp3")) return "audio/mpeg".equals(type);
        if (name.endsWith(".woff2")) return "font/woff2".equals(type);
        if (name.endsWith(".woff")) return "font/woff".equals(type);
        if (name.endsWith(".ttf")) return "font/ttf".equals(type);
        if (name.endsWith(".otf")) return "font/otf".equals(type);
        return false;
    }
}
