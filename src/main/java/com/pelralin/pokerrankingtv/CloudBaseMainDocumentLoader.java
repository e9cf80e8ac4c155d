/*
 * Fetches one document over HTTP(S) with fixed timeouts and request headers, fails with
 * IOException on any status outside 200–299, and reads the body up to a 4 MiB cap. The MIME type
 * and charset are parsed from the same Content-Type value, and the response headers are filtered
 * into a single-value map. Everything is returned as a Result, and the connection is disconnected
 * in a finally block whether the fetch succeeds or throws.
 */
package com.pelralin.pokerrankingtv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fetches the TV main document over HttpURLConnection, without following
 * redirects and with a bounded body size.
 */
final class CloudBaseMainDocumentLoader {
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 20_000;
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes. readBounded throws only once the running total exceeds
     * this, so a body of exactly this size is still accepted.
     */
    private static final int MAX_DOCUMENT_BYTES = 4 * 1024 * 1024;

    private CloudBaseMainDocumentLoader() {}

    static Result fetch(String url, String userAgent) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(url).openConnection();
        try {
            // With redirects off, a 3xx response reaches the status check below and fails as an
            // IOException instead of loading a different URL.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml");
            // Requesting identity encoding asks the server not to compress, so the bytes read
            // below are meant to be the document as served.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("User-Agent", userAgent);

            // getResponseCode sends the request, so connect failures and timeouts surface here as
            // IOException.
            int statusCode = connection.getResponseCode();
            if (statusCode < 200 || statusCode >= 300) {
                throw new IOException(
                        "TV document request failed with HTTP " + statusCode);
            }

            // For example, "text/html; charset=\"ISO-8859-1\"" yields mimeType "text/html" and
            // encoding "ISO-8859-1".
            String contentType = connection.getContentType();
            String mimeType = parseMimeType(contentType);
            String encoding = parseCharset(contentType);
            byte[] body;
            try (InputStream input = connection.getInputStream()) {
                body = readBounded(input);
            }
            return new Result(
                    statusCode,
                    connection.getResponseMessage(),
                    mimeType,
                    encoding,
                    copyRenderableHeaders(connection.getHeaderFields()),
                    body);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readBounded(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        // The total is checked before writing, so the buffer never holds more than the limit.
        // After 512 full 8192-byte reads the total is exactly 4,194,304, and one more byte throws.
        for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
            total += read;
            if (total > MAX_DOCUMENT_BYTES) {
                throw new IOException("TV document exceeds safety limit");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static String parseMimeType(String contentType) {
        // A missing or blank Content-Type defaults to "text/html".
        if (contentType == null || contentType.trim().isEmpty()) return "text/html";
        int semicolon = contentType.indexOf(';');
        String value = semicolon >= 0
                ? contentType.substring(0, semicolon)
                : contentType;
        return value.trim();
    }

    /**
     * The first parameter whose key matches "charset=" in any case wins, with quotes removed. If
     * there is none, or the header is null, the result is "UTF-8".
     */
    private static String parseCharset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String trimmed = part.trim();
                if (trimmed.toLowerCase(Locale.US).startsWith("charset=")) {
                    return trimmed.substring("charset=".length())
                            .replace("\"", "")
                            .trim();
                }
            }
        }
        return "UTF-8";
    }

    /** Keeps the first value of each named header, dropping disposition, length and encoding headers. */
    private static Map<String, String> copyRenderableHeaders(
            Map<String, List<String>> headers) {
        Map<String, String> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String name = entry.getKey();
            List<String> values = entry.getValue();
            // HttpURLConnection reports the status line under a null key, which is skipped here
            // along with names that have no values.
            if (name == null || values == null || values.isEmpty()) continue;
            // Matching ignores case, so "Content-Length" and "CONTENT-LENGTH" are both dropped.
            if ("content-disposition".equalsIgnoreCase(name)
                    || "content-length".equalsIgnoreCase(name)
                    || "content-encoding".equalsIgnoreCase(name)) continue;
            copy.put(name, values.get(0));
        }
        return copy;
    }

    static final class Result {
        final int statusCode;
        final String reasonPhrase;
        final String mimeType;
        final String encoding;
        final Map<String, String> responseHeaders;
        final byte[] body;

        Result(
                int statusCode,
                String reasonPhrase,
                String mimeType,
                String encoding,
                Map<String, String> responseHeaders,
                byte[] body) {
            this.statusCode = statusCode;
            // A null or empty reason phrase becomes "OK" for every 2xx status, not only 200.
            this.reasonPhrase = reasonPhrase == null || reasonPhrase.isEmpty()
                    ? "OK" : reasonPhrase;
            this.mimeType = mimeType;
            this.encoding = encoding;
            this.responseHeaders = responseHeaders;
            this.body = body;
        }
    }
}
