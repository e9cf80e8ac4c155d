/*
 * Passes only when the content revision is unchanged and
 * AllowedRankingUrlPolicy.isTrustedNativePrompt accepts the three URLs.
 */
package com.pelralin.pokerrankingtv;

final class WebContentHealth {
    private WebContentHealth() {}

    static boolean trusted(String baseUrl, String rootUrl, String requestedUrl,
            long expectedRevision, long currentRevision) {
        return expectedRevision == currentRevision
                && AllowedRankingUrlPolicy.isTrustedNativePrompt(baseUrl, rootUrl, requestedUrl);
    }
}
