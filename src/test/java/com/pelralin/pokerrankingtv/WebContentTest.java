package com.pelralin.pokerrankingtv;

import static com.pelralin.pokerrankingtv.stubs.TvHost.dialog;
import static com.pelralin.pokerrankingtv.stubs.TvHost.idleUntil;
import static com.pelralin.pokerrankingtv.stubs.TvHost.launch;
import static com.pelralin.pokerrankingtv.stubs.TvHost.loadedUrl;
import static com.pelralin.pokerrankingtv.stubs.TvHost.prompt;
import static com.pelralin.pokerrankingtv.stubs.TvHost.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelralin.pokerrankingtv.stubs.ReleaseSigning;
import com.pelralin.pokerrankingtv.stubs.TvHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebContentTest extends WithBackend {
    /** A revision of the bundled page: its files, with the page naming its own revision. */
    private File revision(File dir, long revision) throws Exception {
        // Creates missing parent folders so a nested host path such as ranking-tv.example/tv-web/2
        // can be written.
        dir.mkdirs();
        for (String name : new String[] {"tv.html", "tv.js", "tv.css"}) {
            // replace() stamps every content="1" in each file, so a served document shows which
            // revision it came from.
            String text = MainActivityTest.bundled(name)
                    .replace("content=\"1\"", "content=\"" + revision + "\"");
            Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    /**
     * Reports page start before fetching the loaded URL through interception, as the WebView
     * would, and returns the document text.
     */
    private static String document(MainActivity activity) throws Exception {
        TvHost.pageStarted(activity);
        return MainActivityTest.read(request(activity, loadedUrl(activity), "GET"));
    }

    @Test public void newerRevisionIsStagedThenServedOnTrialAndRolledBackIfNeverReady()
            throws Exception {
        // The backend answers the manifest request with the newest folder under tv-web, here
        // revision 2.
        revision(new File(folder.getRoot(), "ranking-tv.example/tv-web/2"), 2);
        ActivityController<MainActivity> first = launch(MainActivity.class);
        // The first launch still serves bundled revision 1, because the newer one is only staged
        // in the background.
        assertTrue(document(first.get()).contains("content=\"1\""));
        File staged = new File(first.get().getFilesDir(), "ranking-web-content-v1/2/tv.html");
        long start = System.currentTimeMillis();
        idleUntil(staged::isFile);
        // Staging finishes only after more than 14 seconds of idling, so it runs well after
        // launch.
        assertTrue(System.currentTimeMillis() - start > 14_000);
        first.destroy();

        ActivityController<MainActivity> second = launch(MainActivity.class);
        // The next launch serves staged revision 2 on trial. Destroying it without the page
        // reporting ready leaves the trial unconfirmed, so the third launch falls back to 1.
        assertTrue(document(second.get()).contains("content=\"2\""));
        second.destroy();
        assertTrue(document(launch(MainActivity.class).get()).contains("content=\"1\""));
    }

    @Test public void trialFileThatCannotBeOpenedIsRefusedAndFailsTheTrial() throws Exception {
        // The same root the launched activity reads, so staging here is what it will serve.
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ranking-web-content-v1");
        File second = revision(folder.newFolder(), 2);
        // Stages revision 2 straight into the app's store, with revision 1 as the bundled
        // baseline, without going through the backend.
        new WebContentStore(root, bundle(revision(folder.newFolder(), 1), 1), WebContentTest::read)
                .stage(bundle(second, 2).envelope, path -> new FileInputStream(new File(second, path)));
        MainActivity activity = launch(MainActivity.class).get();
        assertTrue(document(activity).contains("content=\"2\""));
        assertTrue(new File(root, "2/tv.css").delete());
        // With the staged tv.css gone, the asset request is refused with 403 and a dialog naming
        // R39-RESOURCE.
        assertEquals(403, request(activity, "https://ranking-tv.example/ranking?asset=tv-css", "GET")
                .getStatusCode());
        assertTrue(dialog().contains("R39-RESOURCE"));
        // Restoring the file and then reporting ready does not save the trial: the next launch
        // serves 1, so the refused file had already failed it.
        Files.copy(new File(second, "tv.css").toPath(), new File(root, "2/tv.css").toPath());
        prompt(activity, loadedUrl(activity), "__POKER_RANKING_WEB_CONTENT__",
                "{\"action\":\"ready\",\"revision\":2}");
        TvHost.closeAll();
        assertTrue(document(launch(MainActivity.class).get()).contains("content=\"1\""));
    }

    /**
     * The release key pair is loaded once; a load failure surfaces as ExceptionInInitializerError
     * on first use of the class.
     */
    private static final ReleaseSigning SIGNING;

    static {
        try {
            SIGNING = ReleaseSigning.release();
        } catch (Exception error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    /**
     * The envelope is JSON with base64 "payload" and "signature"; verify checks them against the
     * release public key, the minimum revision and the final argument 40.
     */
    private static WebContentManifest read(byte[] envelope, long minimum) throws Exception {
        JSONObject object = new JSONObject(new String(envelope, StandardCharsets.UTF_8));
        return WebContentManifest.verify(Base64.getDecoder().decode(object.getString("payload")),
                Base64.getDecoder().decode(object.getString("signature")), SIGNING.publicKey(),
                minimum, 40);
    }

    private static byte[] signed(JSONObject payload) throws Exception {
        return SIGNING.envelope(payload.toString().getBytes(StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Signs a payload describing dir's files, verifies it with minimum 0, and opens each manifest
     * path relative to dir.
     */
    private WebContentStore.Bundle bundle(File dir, long revision) throws Exception {
        byte[] envelope = signed(new JSONObject(new String(ReleaseSigning.webContentPayload(
                revision, dir), StandardCharsets.UTF_8)));
        return new WebContentStore.Bundle(read(envelope, 0), envelope,
                path -> new FileInputStream(new File(dir, path)));
    }

    @Test public void manifestVerificationRefusesWhatTheRulesForbid() throws Exception {
        JSONObject good = new JSONObject(new String(ReleaseSigning.webContentPayload(3,
                revision(folder.newFolder(), 3)), StandardCharsets.UTF_8));
        // A minimum equal to the revision passes (3 against 3), while minimum 4 at the later
        // assert fails.
        assertEquals(3, read(signed(good), 3).revision);
        assertEquals("tv.js", read(signed(good), 0).bySelector.get("asset=tv-js").path);
        // The same payload signed by an untrusted key must fail verification.
        byte[] forged = ReleaseSigning.untrusted().envelope(good.toString().getBytes(StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8);
        assertThrows(Exception.class, () -> read(forged, 0));
        assertThrows(Exception.class, () -> read(signed(good), 4));
        // Each pair replaces one top-level field with a value parsed from a JSON literal, so types
        // are kept; for example, revision "3" as a string fails although the number 3 passes.
        String[][] changes = {
                {"channel", "\"ranking39-lite\""}, {"minNativeVersionCode", "41"},
                {"notes", "\"new\""}, {"revision", "\"3\""}, {"entryTv", "\"index.html\""}};
        for (String[] change : changes) {
            JSONObject bad = new JSONObject(good.toString()).put(change[0], new JSONObject(
                    "{\"v\":" + change[1] + "}").get("v"));
            assertThrows(change[0], Exception.class, () -> read(signed(bad), 0));
        }
        // Each change applies to the tv.js entry: a path escaping the folder, a path tv.css
        // already uses, a wrong MIME type, or an asset name the backend uses for other requests.
        String[][] files = {{"path", "../tv.js"}, {"path", "tv.css"}, {"mimeType", "text/plain"},
                {"asset", "tvUpdate"}, {"asset", "tv-web-file"}};
        for (String[] change : files) {
            JSONObject bad = new JSONObject(good.toString());
            JSONArray entries = bad.getJSONArray("files");
            for (int i = 0; i < entries.length(); i++) {
                if (entries.getJSONObject(i).getString("path").equals("tv.js")) {
                    entries.getJSONObject(i).put(change[0], change[1]);
                }
            }
            assertThrows(change[1], Exception.class, () -> read(signed(bad), 0));
        }
    }

    @Test public void storeKeepsAHealthyTrialRollsBackAnUnconfirmedOneAndRefusesOldRevisions()
            throws Exception {
        WebContentStore.Bundle bundled = bundle(revision(folder.newFolder(), 1), 1);
        File root = folder.newFolder();
        File second = revision(folder.newFolder(), 2);
        new WebContentStore(root, bundled, WebContentTest::read).stage(bundle(second, 2).envelope,
                path -> {
                    // Files the bundle already holds are copied locally, never fetched.
                    if (!path.equals("tv.html")) throw new IOException("fetched " + path);
                    return new FileInputStream(new File(second, path));
                });
        // A fresh store on the same root sees revision 2 already staged, and staging it again
        // throws.
        WebContentStore launch = new WebContentStore(root, bundled, WebContentTest::read);
        assertThrows(Exception.class, () -> launch.stage(bundle(second, 2).envelope,
                path -> new FileInputStream(new File(second, path))));
        // The first session after staging runs revision 2 on trial, and markHealthy keeps it for
        // later sessions.
        WebContentStore.Bundle trial = launch.beginSession();
        assertEquals(2, trial.manifest.revision);
        launch.markHealthy(trial);
        assertEquals(2, new WebContentStore(root, bundled, WebContentTest::read).beginSession()
                .manifest.revision);

        File third = revision(folder.newFolder(), 3);
        byte[] tampered = "tampered".getBytes(StandardCharsets.UTF_8);
        // Staging fails when fetched bytes do not match the manifest.
        assertThrows(Exception.class, () -> launch.stage(bundle(third, 3).envelope,
                path -> new ByteArrayInputStream(tampered)));
        launch.stage(bundle(third, 3).envelope, path -> new FileInputStream(new File(third, path)));
        // Revision 3 is served on trial once, and the next session without markHealthy rolls back
        // to 2, the last healthy revision, not to bundled 1.
        assertEquals(3, new WebContentStore(root, bundled, WebContentTest::read).beginSession()
                .manifest.revision);
        WebContentStore after = new WebContentStore(root, bundled, WebContentTest::read);
        WebContentStore.Bundle rolledBack = after.beginSession();
        assertEquals(2, rolledBack.manifest.revision);
        // Failing the rolled-back revision 2 leaves only the bundled revision 1.
        after.markFailed(rolledBack);
        assertEquals(1, new WebContentStore(root, bundled, WebContentTest::read).beginSession()
                .manifest.revision);
    }
}
