/*
 * Plain JUnit tests that call the rule classes directly with hand-built input, with no activity
 * involved. Signed payloads come from ReleaseSigning and are checked against its release public
 * key, while ReleaseSigning.untrusted() supplies a key the verifiers must reject. Most tests pair
 * accepted input with a list of variants that must each fail.
 */
package com.pelralin.pokerrankingtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelralin.pokerrankingtv.stubs.ReleaseSigning;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on, each through the class that holds it. */
public class RulesTest {
    /**
     * A canonical lowercase UUID, used both as the device id in TV document URLs and as the
     * install id.
     */
    static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";

    @Test public void urlPolicyAllowsOnlyTheExactHttpsRankingPathOnAllowedHosts() {
        assertTrue(AllowedRankingUrlPolicy.isAllowed("https://ranking-tv.example/ranking?asset=x"));
        // Host case does not matter, and the default port 443 may be written out.
        assertTrue(AllowedRankingUrlPolicy.isAllowed("https://RANKING-TV.example:443/ranking"));
        // Refused in turn: plain http, another port, an empty port, a trailing slash, a
        // percent-encoded path, user info, a fragment, a host that is not verified, a non-URL and
        // null.
        for (String url : new String[] {"http://ranking-tv.example/ranking",
                "https://ranking-tv.example:8443/ranking", "https://ranking-tv.example:/ranking",
                "https://ranking-tv.example/ranking/", "https://ranking-tv.example/%72anking",
                "https://user@ranking-tv.example/ranking", "https://ranking-tv.example/ranking#x",
                "https://unverified.example/ranking", "not a url", null}) {
            assertFalse(url, AllowedRankingUrlPolicy.isAllowed(url));
        }
        String document = "https://ranking-tv.example/ranking?view=tv&client=apk&apk=1&v=1&deviceId=" + ID;
        assertTrue(AllowedRankingUrlPolicy.isTvDocument(document));
        // The TV document must carry exactly its own parameters; one extra parameter or an
        // uppercase id is refused.
        assertFalse(AllowedRankingUrlPolicy.isTvDocument(document + "&x=1"));
        assertFalse(AllowedRankingUrlPolicy.isTvDocument(document.replace(ID, ID.toUpperCase())));
        // True when the second argument is the document's origin and the third is present; another
        // origin, or a null third argument, gives false.
        assertTrue(AllowedRankingUrlPolicy.isTrustedNativePrompt(document, "https://ranking-tv.example/", document));
        assertFalse(AllowedRankingUrlPolicy.isTrustedNativePrompt(document, "https://other.example/", document));
        assertFalse(AllowedRankingUrlPolicy.isTrustedNativePrompt(document, document, null));
        // A base with a query is rejected, and the failed call does not add its host to the
        // allowed set.
        assertThrows(IllegalArgumentException.class,
                () -> AllowedRankingUrlPolicy.setVerifiedTvBase("https://wider.example/ranking?x=1"));
        assertFalse(AllowedRankingUrlPolicy.isAllowed("https://wider.example/ranking"));
    }

    @Test public void staticAssetsResolveOnlyKnownSelectorsOnTheDocumentHost() throws Exception {
        // The payload is built from the bundled web-content folder at revision 1 and verified with
        // the release key before WebContentAssets sees it.
        byte[] payload = ReleaseSigning.webContentPayload(1, new File("src/main/assets/web-content"));
        WebContentAssets assets = new WebContentAssets(WebContentManifest.verify(payload,
                signature(payload), ReleaseSigning.release().publicKey(), 0, 40));
        String base = "https://ranking-tv.example/ranking?";
        // One asset selector plus the v parameter resolves to a file. Another host, a repeated
        // selector, any other parameter or an unknown selector gives null.
        assertEquals("tv.js", assets.path(base + "asset=tv-js&v=3", "ranking-tv.example"));
        assertNull(assets.path(base + "asset=tv-js", "ranking-edge.example"));
        assertNull(assets.path(base + "asset=tv-js&asset=tv-css", "ranking-tv.example"));
        assertNull(assets.path(base + "asset=tv-js&other=1", "ranking-tv.example"));
        assertNull(assets.path(base + "asset=nothing", "ranking-tv.example"));
        // Only static selectors count; tvUpdate, local-photo and view requests are other kinds.
        assertTrue(assets.isStaticRequest(base + "asset=tv-js"));
        assertFalse(assets.isStaticRequest(base + "asset=tvUpdate"));
        assertFalse(assets.isStaticRequest(base + "asset=local-photo&key=x"));
        assertFalse(assets.isStaticRequest(base + "view=tv"));
    }

    private static byte[] signature(byte[] payload) throws Exception {
        return signature(payload, ReleaseSigning.release());
    }

    private static byte[] signature(byte[] payload, ReleaseSigning signing) throws Exception {
        // The signature is taken from the envelope's signature field and base64-decoded, so the
        // tests can pass it apart from the payload.
        return Base64.getDecoder().decode(new JSONObject(signing.envelope(payload))
                .getString("signature"));
    }

    @Test public void installIdIsKeptOnlyWhenCanonicalAndFailuresBecomeIllegalState() {
        List<String> saved = new ArrayList<>();
        InstallIdStore.Store holding = store(ID, saved);
        // A canonical stored id is returned as is; this generator throws, so it must not be
        // called.
        assertEquals(ID, InstallIdStore.getOrCreate(holding, () -> { throw new AssertionError(); }));
        // An uppercase stored id ends as the lowercase form and is saved, and a malformed one is
        // replaced by the generated id. saved shows exactly those two writes.
        assertEquals(ID, InstallIdStore.getOrCreate(store(ID.toUpperCase(), saved), ID::toUpperCase));
        assertEquals(ID, InstallIdStore.getOrCreate(store("1-2-3-4-5", saved), () -> ID));
        assertEquals(List.of(ID, ID), saved);
        // A generator that returns a non-UUID, or a store whose put fails, both surface as
        // IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> InstallIdStore.getOrCreate(store(null, saved), () -> "not-a-uuid"));
        assertThrows(IllegalStateException.class, () -> InstallIdStore.getOrCreate(
                new InstallIdStore.Store() {
                    @Override public String get() { return null; }
                    @Override public void put(String id) { throw new IllegalStateException("full"); }
                }, () -> ID));
    }

    private static InstallIdStore.Store store(String value, List<String> saved) {
        return new InstallIdStore.Store() {
            @Override public String get() { return value; }
            @Override public void put(String id) { saved.add(id); }
        };
    }

    @Test public void apkCopyChecksSizeDigestAndCancel() throws Exception {
        byte[] apk = new byte[200];
        String digest = ReleaseSigning.sha256(apk);
        List<Integer> percents = new ArrayList<>();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The expected digest is given in uppercase and still matches, so hex case is ignored; the
        // progress callback ends at 100.
        TvApkDownload.copyVerified(new ByteArrayInputStream(apk), output, 200, digest.toUpperCase(),
                () -> false, percents::add);
        assertEquals(200, output.size());
        assertEquals(100, (int) percents.get(percents.size() - 1));
        // Each row holds declared size, digest and cancel. For the 200-byte input, a size one
        // short (199) or one over (201), a wrong digest, a cancel and a declared size of 0 must
        // each throw IOException.
        Object[][] failures = {{199L, digest, false}, {201L, digest, false},
                {200L, "0".repeat(64), false}, {200L, digest, true}, {0L, digest, false}};
        for (Object[] failure : failures) {
            assertThrows(IOException.class, () -> TvApkDownload.copyVerified(
                    new ByteArrayInputStream(apk), new ByteArrayOutputStream(), (Long) failure[0],
                    (String) failure[1], () -> (Boolean) failure[2], percent -> { }));
        }
    }

    @Test public void updateManifestAcceptsOnlyCurrentWellFormedRoutes() throws Exception {
        JSONObject good = TvAppUpdaterTest.update(5, 41);
        // The second argument is the lowest revision parse accepts: revision 5 passes with 5 here
        // and fails with 6 below.
        assertEquals(5, TvUpdateManifest.parse(good, 5).revision);
        byte[] payload = good.toString().getBytes(StandardCharsets.UTF_8);
        assertEquals(41, TvUpdateManifest.verify(payload, signature(payload),
                ReleaseSigning.release().publicKey(), 0).versionCode);
        // A signature made with the untrusted key fails to verify against the release key.
        byte[] forged = signature(payload, ReleaseSigning.untrusted());
        assertThrows(Exception.class, () -> TvUpdateManifest.verify(payload, forged,
                ReleaseSigning.release().publicKey(), 0));
        assertThrows(Exception.class, () -> TvUpdateManifest.parse(good, 6));
        // Each change is applied alone to a copy of the good manifest. minSdk 20, apkSize 0, a
        // malformed digest, a plain-http APK URL, a tvUrl with a query, an update URL for another
        // asset, no update URLs and another package name must each make parse fail.
        Object[][] changes = {{"minSdk", 20}, {"apkSize", 0}, {"apkSha256", "xyz"},
                {"apkUrl", "http://ranking-cloud.example/a.apk"},
                {"tvUrl", "https://ranking-tv.example/ranking?view=tv"},
                {"updateUrls", new JSONArray().put("https://ranking-cloud.example/ranking?asset=tvApk")},
                {"updateUrls", new JSONArray()}, {"packageName", "com.example.other"}};
        for (Object[] change : changes) {
            JSONObject bad = new JSONObject(good.toString()).put((String) change[0], change[1]);
            assertThrows(change[0].toString(), Exception.class, () -> TvUpdateManifest.parse(bad, 0));
        }
    }
}
