/*
 * Builds HTTP response headers for locally served web content. asset gives every response no
 * caching, no MIME sniffing, no referrer and a deny-all CSP. html starts from those headers and
 * replaces the CSP with one allowing the app's own origin. It also allows HTTPS origins from a
 * comma-separated list for images and connections, and adds a Permissions-Policy switching off
 * device features.
 */
package com.pelralin.pokerrankingtv;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class WebContentHeaders {
    private WebContentHeaders() {}

    static Map<String, String> html(String allowedUrls) {
        Set<String> media = new LinkedHashSet<>();
        // Each entry must be a bare HTTPS origin with no IP literal or localhost, no credentials,
        // no query, fragment or path beyond "/", and a port that is absent or 443. Entries failing
        // any check or parsing are skipped silently.
        if (allowedUrls != null) for (String value : allowedUrls.split(",")) {
            try {
                URI uri = new URI(value.trim());
                String host = uri.getHost(), path = uri.getRawPath();
                if (!"https".equals(uri.getScheme()) || host == null
                        || host.equalsIgnoreCase("localhost") || host.matches("[\\d.]+")
                        || host.contains(":") || uri.getRawUserInfo() != null
                        || uri.getRawQuery() != null || uri.getRawFragment() != null
                        || (path != null && !path.isEmpty() && !path.equals("/"))
                        || (uri.getPort() != -1 && uri.getPort() != 443)
                        || uri.getRawAuthority().endsWith(":")) continue;
                // Origins keep only the lowercased host without port. The LinkedHashSet drops
                // duplicates and keeps input order, so the same host given in capitals and with
                // :443 appears once.
                media.add("https://" + host.toLowerCase(Locale.US));
            } catch (Exception ignored) {}
        }
        StringBuilder source = new StringBuilder();
        for (String url : media) source.append(' ').append(url);
        Map<String, String> headers = asset();
        headers.put("Content-Security-Policy",
                "default-src 'self'; script-src 'self'; style-src 'self'; img-src 'self' data: blob:"
                        + source + "; media-src 'self' blob:; connect-src 'self'" + source
                        + "; base-uri 'none'; object-src 'none'; frame-src 'none'; "
                        + "frame-ancestors 'none'; form-action 'self'");
        headers.put("Permissions-Policy",
                "camera=(), microphone=(), geolocation=(), payment=(), usb=(), interest-cohort=()");
        return headers;
    }

    static Map<String, String> asset() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Referrer-Policy", "no-referrer");
        headers.put("Content-Security-Policy",
                "default-src 'none'; base-uri 'none'; frame-ancestors 'none'");
        return headers;
    }
}
