package com.pelralin.pokerrankingtv;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class PhotoDownloadPolicy implements PersistentPhotoCache.Downloader {

    private final Set<String> origins = new HashSet<>();
    private final ConnectionFactory connections;

    interface ConnectionFactory {
        HttpURLConnection open(String url) throws IOException;
    }

    /**
     * The default factory opens a real connection; the cast relies on open having passed the URL
     * through allows, which requires https.
     */
    PhotoDownloadPolicy(String configuredOrigins) {
        this(configuredOrigins, url -> (HttpURLConnection) new URL(url).openConnection());
    }

    /**
     * Entries are trimmed, and a null configuration leaves the set empty, which disables the
     * feature. Wildcards, unparsable entries, entries with a path other than empty or /, and
     * entries with a query are skipped.
     */
    PhotoDownloadPolicy(String configuredOrigins, ConnectionFactory connections) {
        this.connections = connections;
        if (configuredOrigins == null) return;
        for (String value : configuredOrigins.split(",")) {
            if (value.indexOf('*') >= 0) continue;
            try {
                URI uri = new URI(value.trim());
                String origin = origin(uri);
                if (origin != null && (uri.getRawPath() == null || uri.getRawPath().length() == 0
                        || "/".equals(uri.getRawPath())) && uri.getRawQuery() == null) {
                    origins.add(origin);
                }
            } catch (Exception ignored) {
                // An invalid origin is ignored.
            }
        }
    }

    boolean enabled() {
        return !origins.isEmpty();
    }

    boolean allows(String url) {
        try {
            return url != null && url.length() <= 16384
                    && origins.contains(origin(new URI(url)));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String origin(URI uri) {
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawFragment() != null
                || uri.getPort() != -1 && uri.getPort() != 443
                || uri.getRawAuthority().endsWith(":")) {
            return null;
        }
        return "https://" + uri.getHost().toLowerCase(Locale.US);
    }

    @Override
    public InputStream open(String url) throws IOException {
        // Counting 0 to 3 allows the first request plus three redirects. Each hop's URL must pass
        // allows before connecting, so a redirect to a foreign origin fails.
        for (int redirects = 0; redirects <= 3; redirects++) {
            if (!allows(url)) throw new IOException("Photo origin rejected");
            HttpURLConnection connection = connections.open(url);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            // Asks for an unencoded body so the bytes read are the image itself, which callers
            // count against its declared size.
            connection.setRequestProperty("Accept-Encoding", "identity");
            try {
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303
                        || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("Photo redirect unavailable");
                    }
                    // Location is resolved against the current URL, so relative redirects work;
                    // the old connection is released before the next hop.
                    url = new URL(new URL(url), location).toString();
                    connection.disconnect();
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Photo download rejected");
                }
                String type = connection.getContentType();
                if (type == null) throw new IOException("Unexpected photo response");
                // Parameters are dropped and the type lowercased, e.g. Image/PNG; q=1 becomes
                // image/png.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (!PersistentPhotoCache.isImage(type)) {
                    throw new IOException("Unexpected photo response");
                }
                // The wrapper's close also disconnects, so whoever closes the stream releases the
                // connection.
                return new FilterInputStream(connection.getInputStream()) {
                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            connection.disconnect();
                        }
                    }
                };
            } catch (IOException exception) {
                // On any failure before the stream is handed back, the connection is released
                // here.
                connection.disconnect();
                throw exception;
            }
        }
        throw new IOException("Too many photo redirects");
    }
}
