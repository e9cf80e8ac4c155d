package com.pelralin.pokerrankingtv;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Decides which URLs the shell may load: the fixed TV endpoint or a verified
 * TV base host, always over HTTPS on the ranking path.
 */
public final class AllowedRankingUrlPolicy {
    private static final String ALLOWED_HOST =
            "ranking-tv.example";
    private static final String ALLOWED_SCHEME = "https";
    private static final String ALLOWED_RAW_PATH = "/ranking";
    /**
     * Holds lowercase hosts only. Entries are added here but never removed.
     */
    private static final Set<String> verifiedHosts =
            Collections.synchronizedSet(new HashSet<>());

    /**
     * Only a base that TvUpdateManifest.isTvBase accepts can widen the host list; otherwise the
     * set is unchanged.
     */
    static void setVerifiedTvBase(String base) {
        if (!TvUpdateManifest.isTvBase(base)) {
            throw new IllegalArgumentException("Invalid ranking endpoint");
        }
        verifiedHosts.add(URI.create(base).getHost().toLowerCase(Locale.US));
    }

    static boolean isTvDocument(String url) {
        if (!isAllowed(url)) {
            return false;
        }
        // Only the exact TV query with a 36-character lowercase device ID is accepted.
        String query = URI.create(url).getRawQuery();
        // matches() must cover the whole raw query, so reordered, extra or percent-encoded
        // parameters fail.
        return query != null && query.matches(
                "view=tv&client=apk&apk=1&v=1&deviceId=[0-9a-f-]{36}");
    }

    static boolean isTrustedNativePrompt(String url, String promptUrl,
            String expectedUrl) {
        if (!isTvDocument(url) || !url.equals(expectedUrl)) return false;
        String origin = "https://"
                + URI.create(url).getHost().toLowerCase(Locale.US);
        // Accept only the current TV document or its origin as the prompt source.
        return url.equals(promptUrl) || origin.equals(promptUrl)
                || (origin + "/").equals(promptUrl);
    }

    private AllowedRankingUrlPolicy() {
    }

    /** Returns true only for an allowed origin with the exact path, no user info or fragment. */
    public static boolean isAllowed(String rawUrl) {
        if (rawUrl == null) {
            return false;
        }
        try {
            URI uri = new URI(rawUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || !ALLOWED_SCHEME.equals(scheme.toLowerCase(Locale.US))) {
                return false;
            }
            if (host == null
                    || (!ALLOWED_HOST.equals(host.toLowerCase(Locale.US))
                    && !verifiedHosts.contains(host.toLowerCase(Locale.US)))) {
                return false;
            }
            // Only the default port is allowed; an empty port ("host:") reports
            // -1 from getPort(), so the raw authority is checked as well.
            int port = uri.getPort();
            if ((port != -1 && port != 443)
                    || (port == -1 && uri.getRawAuthority().endsWith(":"))) {
                return false;
            }
            // The raw path is compared exactly, so "/ranking/", "/Ranking" and "/%72anking" all
            // fail.
            if (!ALLOWED_RAW_PATH.equals(uri.getRawPath())) {
                return false;
            }

            // Reject confusing syntax rather than normalising it into another URL.
            return uri.getRawUserInfo() == null && uri.getRawFragment() == null;
        } catch (URISyntaxException ignored) {
            return false;
        }
    }
}
