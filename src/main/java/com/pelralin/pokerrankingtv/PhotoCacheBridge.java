/*
 * Answers JSON messages from the ranking page and serves the local photo URLs it hands out. A
 * session message sets the current 64-hex scope, and a resolve message registers a photo under its
 * key and returns a same-origin /ranking URL. open later maps that URL back to its registration
 * and returns either a stream of the cached file or a direct download through the policy. Every
 * scope change or clear bumps generation, which invalidates older registrations and aborts
 * downloads or streams started under them.
 */
package com.pelralin.pokerrankingtv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.LinkedHashMap;

import org.json.JSONObject;

final class PhotoCacheBridge {

    static final String MESSAGE = "__POKER_RANKING_PHOTO_CACHE__";
    /**
     * The query of a local URL holds asset, key and an optional retry number of up to 16 digits,
     * which open ignores when matching.
     */
    private static final String LOCAL_PATTERN =
            "asset=local-photo&key=[0-9a-f]{64}(&retry=[0-9]{1,16})?";
    /**
     * Registration cap; past it, the oldest inserted key is dropped.
     */
    private static final int MAX_REGISTRATIONS = 256;
    /**
     * Resolve limit of 5 GiB. Photos above the cache budget but below this limit are still
     * registered, as non-persistent.
     */
    private static final long MAX_PHOTO_BYTES = 5L * 1024L * 1024L * 1024L;

    private final PersistentPhotoCache cache;
    private final PhotoDownloadPolicy policy;
    private final LinkedHashMap<String, Registration> registrations = new LinkedHashMap<>();
    private String scope = "";
    /**
     * Volatile so the cancellation callback and stream wrappers read it without holding the
     * bridge's lock.
     */
    private volatile long generation;

    PhotoCacheBridge(PersistentPhotoCache cache, PhotoDownloadPolicy policy) {
        this.cache = cache;
        this.policy = policy;
    }

    /**
     * Resets scope and registrations and increments generation, so any pending open or live stream
     * fails with a session change.
     */
    synchronized void clear() {
        scope = "";
        registrations.clear();
        generation++;
    }

    /**
     * Any malformed input, missing field or thrown exception yields the same rejection JSON.
     */
    synchronized String handle(String message, String pageUrl) {
        try {
            if (message == null || message.length() > 32768) {
                return rejected();
            }
            JSONObject request = new JSONObject(message);
            String action = request.optString("action");
            // Support needs both a cache and at least one configured download origin.
            boolean supported = cache != null && policy.enabled();
            if ("capabilities".equals(action)) {
                return new JSONObject()
                        .put("supported", supported)
                        .put("persistent", supported)
                        .put("version", 1)
                        .put("maxBytes", cache == null
                                ? PersistentPhotoCache.DEFAULT_MAX_BYTES : cache.maxBytes())
                        .toString();
            }
            // An empty scope is allowed and ends the session. A different scope clears first and
            // then sets, so it starts under a fresh generation, while repeating the same scope
            // keeps existing registrations.
            if ("session".equals(action)) {
                String next = request.optString("scope");
                if (next.length() != 0 && !PersistentPhotoCache.isKey(next)) {
                    return rejected();
                }
                if (!scope.equals(next)) {
                    clear();
                    scope = next;
                }
                return new JSONObject().put("ok", true)
                        .put("supported", supported).toString();
            }
            // Resolve requires support, an open session, and a request scope equal to the current
            // one.
            if (!supported || !"resolve".equals(action)
                    || scope.length() == 0 || !scope.equals(request.optString("scope"))) {
                return rejected();
            }
            // The Photo constructor throws for a bad key, non-positive size or unsupported type,
            // and getString or getLong throw for missing fields; all of these land in the catch.
            PersistentPhotoCache.Photo photo = new PersistentPhotoCache.Photo(
                    scope, request.getString("key"), request.getLong("size"),
                    request.getString("mimeType"), request.optString("url"));
            // An empty URL skips the origin check; such a photo can only be served from a cached
            // copy that already validates.
            if (photo.size > MAX_PHOTO_BYTES
                    || photo.url.length() != 0 && !policy.allows(photo.url)) {
                return rejected();
            }
            if (!AllowedRankingUrlPolicy.isTvDocument(pageUrl)) {
                return rejected();
            }
            URI document = new URI(pageUrl);
            String localUrl = document.getScheme() + "://" + document.getRawAuthority()
                    + "/ranking?asset=local-photo&key=" + photo.key;
            // Decided once here; open follows this flag rather than rechecking space.
            boolean persistent = cache.canPersist(photo);
            // Re-resolving a key replaces its registration but keeps its original position,
            // because the LinkedHashMap orders by first insertion.
            registrations.put(photo.key, new Registration(
                    photo, localUrl, generation, persistent));
            while (registrations.size() > MAX_REGISTRATIONS) {
                registrations.remove(registrations.keySet().iterator().next());
            }
            return new JSONObject().put("supported", true).put("ok", true)
                    .put("persistent", persistent).put("url", localUrl)
                    .toString();
        } catch (Exception ignored) {
            return rejected();
        }
    }

    /**
     * Only a routing test on the query prefix; open performs the full validation.
     */
    static boolean isLocalRequest(String url) {
        try {
            String query = url == null ? null : URI.create(url).getRawQuery();
            return query != null && query.startsWith("asset=local-photo&");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Validation and lookup hold the lock, but streaming and cache downloads run outside it so
     * other messages are not blocked. The generation is rechecked afterwards.
     */
    Response open(String url) throws IOException {
        Registration registration;
        synchronized (this) {
            if (!AllowedRankingUrlPolicy.isAllowed(url)) {
                throw new IOException("Photo request rejected");
            }
            String query = URI.create(url).getRawQuery();
            if (query == null || !query.matches(LOCAL_PATTERN)) {
                throw new IOException("Photo request rejected");
            }
            // The key follows the 22-character prefix asset=local-photo&key=, so characters 22 to
            // 86 are exactly the 64 hex digits the pattern matched.
            String key = query.substring(22, 86);
            registration = registrations.get(key);
            // Stripping a trailing retry parameter lets a retried URL match the registered one,
            // e.g. ...&key=<key>&retry=3 compares as ...&key=<key>.
            String expectedUrl = url.replaceFirst("&retry=[0-9]{1,16}$", "");
            if (registration == null || registration.generation != generation
                    || !registration.localUrl.equals(expectedUrl)
                    || !scope.equals(registration.photo.scope)) {
                throw new IOException("Photo session unavailable");
            }
        }
        // Non-persistent photos are streamed from the origin without touching disk and checked
        // against the declared size.
        if (!registration.persistent) {
            InputStream source = policy.open(registration.photo.url);
            return new Response(registration.photo.mimeType, registration.photo.size,
                    new FilterInputStream(source) {
                        private long remaining = registration.photo.size;

                        @Override
                        public int read() throws IOException {
                            byte[] one = new byte[1];
                            int value = read(one, 0, 1);
                            return value == -1 ? -1 : one[0] & 0xff;
                        }

                        @Override
                        public int read(byte[] buffer, int offset, int length)
                                throws IOException {
                            if (generation != registration.generation) {
                                throw new IOException("Photo session changed");
                            }
                            // Requesting at most remaining + 1 bytes lets one surplus byte reveal
                            // an oversize body. With size 100 and all 100 bytes read, the next
                            // call asks for 1 byte; any byte returned exceeds the remaining 0 and
                            // throws, while end of stream returns -1 normally.
                            int count = super.read(buffer, offset,
                                    (int) Math.min(length, remaining + 1));
                            if (count == -1) {
                                if (remaining != 0) {
                                    throw new IOException("Incomplete photo");
                                }
                                return count;
                            }
                            if (count > remaining) {
                                throw new IOException("Photo size mismatch");
                            }
                            remaining -= count;
                            return count;
                        }
                    });
        }
        // The callback reads the volatile generation, so a session change during the cache
        // download aborts it.
        File file = cache.get(registration.photo,
                () -> generation != registration.generation);
        // Rechecked under the lock so no file is opened for a session that changed during the
        // download.
        synchronized (this) {
            if (generation != registration.generation) {
                throw new IOException("Photo session changed");
            }
            return new Response(registration.photo.mimeType,
                    registration.photo.size, new FileInputStream(file));
        }
    }

    private static String rejected() {
        return "{\"supported\":false,\"ok\":false}";
    }

    static final class Response {
        final String mimeType;
        final long size;
        final InputStream stream;

        Response(String mimeType, long size, InputStream stream) {
            this.mimeType = mimeType;
            this.size = size;
            this.stream = stream;
        }
    }

    /**
     * Snapshot of one resolve: the photo, the exact local URL issued for it, the generation
     * current then, and whether it goes through the disk cache.
     */
    private static final class Registration {
        final PersistentPhotoCache.Photo photo;
        final String localUrl;
        final long generation;
        final boolean persistent;

        Registration(PersistentPhotoCache.Photo photo, String localUrl,
                     long generation, boolean persistent) {
            this.photo = photo;
            this.localUrl = localUrl;
            this.generation = generation;
            this.persistent = persistent;
        }
    }
}
