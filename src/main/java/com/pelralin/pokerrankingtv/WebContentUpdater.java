/*
 * Loads the web content for the TV screen and keeps it updated from a remote endpoint. session
 * verifies the bundled assets against their signed manifest, opens a WebContentStore on the app's
 * files directory and starts a background task. That task polls for newer signed manifests and has
 * the store stage them. Every envelope is checked with the public key of the app's own signing
 * certificate. close stops the worker, cuts any open connection and releases the store's session
 * pin.
 */
package com.pelralin.pokerrankingtv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class WebContentUpdater {
    interface Endpoint {
        String base();
    }

    private final Context context;
    private final Endpoint endpoint;
    private final PublicKey key;
    private final int nativeVersion;
    /**
     * One background thread runs every update check, so no two stage calls from this updater
     * overlap.
     */
    private final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor(r -> new Thread(() -> {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                r.run();
            }, "PokerRankingWebContentUpdater"));
    /**
     * Volatile because the worker and health threads read it without holding the updater lock.
     */
    private volatile WebContentStore store;
    private WebContentStore.Bundle selected;
    private volatile boolean closed;
    /**
     * Newest connection opened, kept so close() can disconnect it from another thread.
     */
    private volatile HttpURLConnection connection;

    WebContentUpdater(Context source, Endpoint endpoint) throws Exception {
        context = source.getApplicationContext();
        this.endpoint = endpoint;
        PackageInfo info = source.getPackageManager().getPackageInfo(source.getPackageName(),
                PackageManager.GET_SIGNATURES);
        nativeVersion = info.versionCode;
        // Exactly one signer is required; any other count fails construction.
        if (info.signatures == null || info.signatures.length != 1) throw new IOException(
                "Unexpected signing identity");
        // Manifests must be signed with the same key as the installed app.
        key = CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(info.signatures[0].toByteArray())).getPublicKey();
    }

    /**
     * Cached after the first success; it throws once close() has run.
     */
    synchronized WebContentStore.Bundle session() throws Exception {
        if (closed) throw new IOException("Resource loader closed");
        if (selected != null) return selected;
        byte[] root = WebContentStore.readBounded(context.getAssets().open(
                "web-content/manifest.json"), WebContentManifest.MAX_ENVELOPE_BYTES);
        WebContentManifest bundledManifest = decode(root, 0L);
        WebContentStore.Bundle bundled = new WebContentStore.Bundle(bundledManifest, root,
                path -> context.getAssets().open("web-content/" + path));
        // Each bundled file must match its declared size and SHA-256 before the bundle is trusted
        // as the fallback.
        for (WebContentManifest.Entry entry : bundledManifest.files) {
            MessageDigest validator = MessageDigest.getInstance("SHA-256");
            long bytes = 0;
            try (InputStream input = bundled.open(entry.path)) {
                byte[] buffer = new byte[16_384];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    // Checking closed inside the read loop lets a long verification stop soon
                    // after close().
                    if (closed || (bytes += count) > entry.bytes) throw new IOException(
                            "Bundled resource is invalid");
                    validator.update(buffer, 0, count);
                }
            }
            if (bytes != entry.bytes || !entry.sha256.equals(WebContentManifest.hex(
                    validator.digest()))) throw new IOException("Bundled resource digest mismatch");
        }
        store = new WebContentStore(new File(context.getFilesDir(), "ranking-web-content-v1"),
                bundled, this::decode);
        selected = store.beginSession();
        // A close() that came during setup releases the pin just taken and reports the updater
        // closed.
        if (closed) {
            store.releaseSession();
            throw new IOException("Resource loader closed");
        }
        // First check after 15 seconds, then 21,600 seconds (6 hours) after each run ends.
        worker.scheduleWithFixedDelay(this::checkQuietly, 15, 21_600, TimeUnit.SECONDS);
        return selected;
    }

    void markHealthy(WebContentStore.Bundle bundle) {
        saveHealth(bundle, false);
    }

    void markFailed(WebContentStore.Bundle bundle) {
        saveHealth(bundle, true);
    }

    private void saveHealth(WebContentStore.Bundle bundle, boolean failed) {
        WebContentStore activeStore = store;
        if (activeStore == null || bundle == null) return;
        // Store calls take locks and write files, so they run on a separate thread; their I/O
        // errors are dropped.
        new Thread(() -> {
            try {
                if (failed) activeStore.markFailed(bundle);
                else activeStore.markHealthy(bundle);
            } catch (IOException ignored) {
            }
        }, "PokerRankingWebContentHealth").start();
    }

    /**
     * Expects a JSON object with base64 payload and signature; WebContentManifest.verify receives
     * the decoded bytes, the app key, the floor and the installed version code.
     */
    private WebContentManifest decode(byte[] envelope, long rollbackFloor) throws Exception {
        if (envelope.length == 0 || envelope.length > WebContentManifest.MAX_ENVELOPE_BYTES)
            throw new IOException("Resource manifest exceeds limit");
        JSONObject object = new JSONObject(new String(envelope, StandardCharsets.UTF_8));
        // A missing algorithm field is accepted; any value other than SHA256withRSA is rejected.
        if (object.has("algorithm") && !"SHA256withRSA".equals(object.getString("algorithm")))
            throw new IOException("Unsupported resource signature");
        String payload = object.getString("payload");
        String signature = object.getString("signature");
        // Length caps are applied before the regex checks and base64 decoding run.
        if (payload.length() > 349_528 || signature.length() > 1_368 || !base64(payload)
                || !base64(signature)) throw new IOException(
                "Invalid resource signature encoding");
        return WebContentManifest.verify(Base64.decode(payload, Base64.NO_WRAP),
                Base64.decode(signature, Base64.NO_WRAP), key, rollbackFloor, nativeVersion);
    }

    private static boolean base64(String value) {
        // Accepts only non-empty standard-alphabet base64 in 4-character groups, with correct
        // trailing padding.
        return !value.isEmpty() && value.matches(
                "(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?");
    }

    /**
     * Every exception is swallowed; a task given to scheduleWithFixedDelay that throws has its
     * later runs cancelled.
     */
    private void checkQuietly() {
        if (closed || store == null) return;
        String base = endpoint.base();
        try {
            byte[] root = WebContentStore.readBounded(open(base + "?asset=tv-web-manifest", base),
                    WebContentManifest.MAX_ENVELOPE_BYTES);
            WebContentManifest manifest = decode(root, store.floor());
            // Stops early before any file is fetched when the remote revision is not newer.
            if (manifest.revision <= store.floor()) return;
            store.stage(root, path -> {
                try {
                    // File paths are URL-encoded and the request asks for this revision
                    // explicitly.
                    return open(base + "?asset=tv-web-file&revision=" + manifest.revision
                            + "&file=" + URLEncoder.encode(path, "UTF-8"), base);
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e);
                }
            });
        } catch (Exception ignored) {
        }
    }

    private InputStream open(String url, String expectedBase) throws IOException {
        // The base read now must still equal the one the check started with, and only the two
        // known query forms under that base are allowed.
        if (closed || !expectedBase.equals(endpoint.base()) || !TvUpdateManifest.isTvBase(
                expectedBase) || (!url.equals(expectedBase + "?asset=tv-web-manifest")
                && !url.startsWith(expectedBase + "?asset=tv-web-file&revision="))) throw new IOException(
                "Unsafe resource endpoint");
        HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
        connection = request;
        // Redirects are refused, so requests stay on the checked base.
        request.setInstanceFollowRedirects(false);
        request.setConnectTimeout(5_000);
        request.setReadTimeout(10_000);
        // Asks for unencoded bodies, so bytes read match the manifest's declared sizes.
        request.setRequestProperty("Accept-Encoding", "identity");
        request.setRequestProperty("Cache-Control", "no-cache");
        request.setRequestProperty("User-Agent", "PokerRankingBetaTV/" + nativeVersion);
        try {
            if (request.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException(
                    "Resource update is unavailable");
            // Reads abort once the updater closes, the thread is interrupted or the endpoint changes.
            return new FilterInputStream(request.getInputStream()) {
                private void check() throws IOException {
                    if (closed || Thread.currentThread().isInterrupted()
                            || !expectedBase.equals(endpoint.base())) throw new IOException(
                            "Resource update cancelled");
                }

                @Override
                public int read() throws IOException {
                    check();
                    return super.read();
                }

                @Override
                public int read(byte[] buffer, int offset, int count) throws IOException {
                    check();
                    // Reads from the wrapped stream after the check; FilterInputStream's
                    // read(byte[]) also routes here.
                    return in.read(buffer, offset, count);
                }

                @Override
                public void close() throws IOException {
                    try { super.close(); } finally {
                        request.disconnect();
                        // Clears the shared field only if no newer connection has replaced it.
                        if (connection == request) connection = null;
                    }
                }
            };
        } catch (IOException e) {
            request.disconnect();
            if (connection == request) connection = null;
            throw e;
        }
    }

    void close() {
        // Set first, so in-flight reads and session() see the close before the worker is
        // interrupted.
        closed = true;
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
        worker.shutdownNow();
        WebContentStore activeStore = store;
        if (activeStore != null) activeStore.releaseSession();
    }
}
