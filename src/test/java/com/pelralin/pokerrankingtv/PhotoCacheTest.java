/*
 * Tests the photo cache channel of the TV page and the classes behind it. The page opens a session
 * with a 64-hex scope. It then resolves an origin photo URL, with a key, size and MIME type, into
 * a local asset URL on the TV host, which the WebView requests later. Local URLs answer only while
 * the same session and page are current, and downloads must match the origin, the declared size
 * and an image type. PersistentPhotoCache is also driven directly to check its byte limit,
 * eviction and refetching.
 */
package com.pelralin.pokerrankingtv;

import static com.pelralin.pokerrankingtv.stubs.TvHost.launch;
import static com.pelralin.pokerrankingtv.stubs.TvHost.prompt;
import static com.pelralin.pokerrankingtv.stubs.TvHost.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.pelralin.pokerrankingtv.stubs.TvHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoCacheTest extends WithBackend {
    /**
     * 64 hex characters, the form that scopes and keys take in these messages; MainActivityTest
     * reuses these helpers.
     */
    static final String SCOPE = "a".repeat(64);
    static final String CHANNEL = "__POKER_RANKING_PHOTO_CACHE__";
    private File origin(String name, byte[] data) throws Exception {
        return serve("photo-storage.example/photos/" + name, data);
    }

    /**
     * Every byte holds (byte) size, so photo(1000) is 1000 bytes of value -24 (1000 - 768 = 232,
     * read as a signed byte). Photos of different sizes therefore differ in content.
     */
    private static byte[] photo(int size) {
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) size);
        return data;
    }

    static String session(String scope) {
        return "{\"action\":\"session\",\"scope\":\"" + scope + "\"}";
    }

    static String resolve(String scope, String key, int size, String name) throws Exception {
        return new JSONObject().put("action", "resolve").put("scope", scope).put("key", key)
                .put("size", size).put("mimeType", "image/jpeg")
                .put("url", "https://photo-storage.example/photos/" + name).toString();
    }

    /**
     * Compares the body only on 200 and returns the status, so the same call also serves callers
     * that expect 403.
     */
    private static int get(MainActivity activity, String localUrl, byte[] expected) throws Exception {
        WebResourceResponse response = request(activity, localUrl, "GET");
        if (response.getStatusCode() == 200) {
            assertArrayEquals(expected, response.getData().readAllBytes());
        }
        return response.getStatusCode();
    }

    @Test public void pagePhotoIsFetchedOnceKeptOnDiskAndRefusedAfterTheSessionEnds()
            throws Exception {
        byte[] data = photo(1000);
        File source = origin("a.jpg", data);
        MainActivity activity = launch(MainActivity.class).get();
        String page = MainActivityTest.openDocument(activity);
        // maxBytes 1073741824 is 1 GiB.
        assertEquals("{\"supported\":true,\"persistent\":true,\"version\":1,\"maxBytes\":1073741824}",
                prompt(activity, page, CHANNEL, "{\"action\":\"capabilities\"}"));
        assertEquals("{\"ok\":true,\"supported\":true}", prompt(activity, page, CHANNEL, session(SCOPE)));
        JSONObject answer = new JSONObject(prompt(activity, page, CHANNEL,
                resolve(SCOPE, "b".repeat(64), 1000, "a.jpg")));
        String local = answer.getString("url");
        // The local URL is built from the key alone, not from the origin name.
        assertEquals("https://ranking-tv.example/ranking?asset=local-photo&key=" + "b".repeat(64), local);
        assertTrue(answer.getBoolean("persistent"));
        assertEquals(200, get(activity, local, data));
        // With the origin file gone, a second request still returns the bytes, so the first
        // download was kept on disk; the extra retry parameter is tolerated.
        assertTrue(source.delete());
        assertEquals(200, get(activity, local + "&retry=1", data));

        // Resolving under a scope other than the current session's is refused outright.
        assertEquals("{\"supported\":false,\"ok\":false}", prompt(activity, page, CHANNEL,
                resolve("c".repeat(64), "b".repeat(64), 1000, "a.jpg")));
        // Switching the session to scope c makes the earlier local URL answer 403. Switching back
        // and resolving again restores it.
        prompt(activity, page, CHANNEL, session("c".repeat(64)));
        assertEquals(403, get(activity, local, data));
        prompt(activity, page, CHANNEL, session(SCOPE));
        prompt(activity, page, CHANNEL, resolve(SCOPE, "b".repeat(64), 1000, "a.jpg"));
        assertEquals(200, get(activity, local, data));
        // A new page start also revokes the local URL, and the channel does not answer for another
        // page.
        TvHost.pageStarted(activity);
        assertEquals(403, get(activity, local, data));
        assertEquals("{\"supported\":false}", prompt(activity, "https://elsewhere.example/",
                CHANNEL, "{\"action\":\"capabilities\"}"));
    }

    @Test public void downloadsRefuseOtherOriginsWrongSizesAndNonImages() throws Exception {
        byte[] data = photo(1000);
        origin("a.jpg", data);
        serve("ranking-cloud.example/photos/a.jpg", data);
        origin("away.jpg.redirect",
                "https://ranking-cloud.example/photos/a.jpg".getBytes(StandardCharsets.UTF_8));
        origin("moved.jpg.redirect", "/photos/a.jpg".getBytes(StandardCharsets.UTF_8));
        origin("text.html", data);
        MainActivity activity = launch(MainActivity.class).get();
        String page = MainActivityTest.openDocument(activity);
        prompt(activity, page, CHANNEL, session(SCOPE));
        // Each row holds origin name, declared size and expected status. A redirect to another
        // host fails and a same-host relative redirect is followed. The size must match exactly,
        // so 999 and 1001 fail, and text.html is refused as not an image.
        String[][] cases = {{"away.jpg", "1000", "403"}, {"moved.jpg", "1000", "200"},
                {"a.jpg", "999", "403"}, {"a.jpg", "1001", "403"}, {"text.html", "1000", "403"}};
        for (int i = 0; i < cases.length; i++) {
            // Hex of i + 1 repeated 64 times gives each case its own key, from 111… to 555…, so no
            // case reuses another's cached file.
            String key = Integer.toHexString(i + 1).repeat(64);
            String local = new JSONObject(prompt(activity, page, CHANNEL, resolve(SCOPE, key,
                    Integer.parseInt(cases[i][1]), cases[i][0]))).getString("url");
            assertEquals(cases[i][0], Integer.parseInt(cases[i][2]), get(activity, local, data));
        }
        // An origin URL on another host is refused at resolve time.
        assertEquals("{\"supported\":false,\"ok\":false}", prompt(activity, page, CHANNEL,
                resolve(SCOPE, "d".repeat(64), 1000, "a.jpg").replace("photo-storage", "elsewhere")));
    }

    @Test public void photoThatCannotBeKeptIsStreamedFromTheOrigin() throws Exception {
        byte[] data = photo(1000);
        origin("a.jpg", data);
        PhotoDownloadPolicy policy = new PhotoDownloadPolicy("https://photo-storage.example");
        PhotoCacheBridge bridge = new PhotoCacheBridge(
                new PersistentPhotoCache(folder.newFolder(), 500, policy), policy);
        String page = MainActivityTest.TV + "eeeeeeee-eeee-eeee-eeee-eeeeeeeeeeee";
        // The bridge is called directly with a page URL built from TV and a lowercase UUID, the
        // form of the TV document.
        bridge.handle(session(SCOPE), page);
        JSONObject answer = new JSONObject(bridge.handle(resolve(SCOPE, "f".repeat(64), 1000, "a.jpg"), page));
        // When the photo is not kept, the answer says persistent false and open streams the bytes
        // from the origin.
        assertFalse(answer.getBoolean("persistent"));
        assertArrayEquals(data, bridge.open(answer.getString("url")).stream.readAllBytes());
    }

    @Test public void diskCacheEvictsOldestFirstAndRefetchesADamagedCopy() throws Exception {
        int[] downloads = {0};
        File directory = folder.newFolder();
        // The 3000-byte limit holds exactly three 1000-byte photos; the stub origin counts each
        // download.
        PersistentPhotoCache cache = new PersistentPhotoCache(directory, 3000, url -> {
            downloads[0]++;
            return new ByteArrayInputStream(photo(1000));
        });
        File[] images = new File[4];
        for (int i = 0; i < 4; i++) {
            images[i] = cache.get(new PersistentPhotoCache.Photo(SCOPE, Integer.toString(i + 1)
                    .repeat(64), 1000, "image/png", "https://photo-storage.example/" + i), () -> false);
            // The first photo gets the newest time (5,000,000 ms) and the others get 1, 2 and 3
            // million. At the fourth get, the second photo is therefore the oldest and is evicted,
            // while the first survives although it was written first.
            assertTrue(images[i].setLastModified(1_000_000L * (i == 0 ? 5 : i)));
            // After the third photo the cache holds exactly 3000 bytes, so nothing has been
            // evicted yet.
            if (i == 2) assertTrue(images[0].exists() && images[1].exists() && images[2].exists());
        }
        assertTrue(images[0].exists());
        assertFalse(images[1].exists());
        assertTrue(images[2].exists() && images[3].exists());

        // Same length but wrong contents: the next get for that key must notice, download again
        // (the fifth download) and restore the bytes.
        Files.write(images[2].toPath(), new byte[1000]);
        cache.get(new PersistentPhotoCache.Photo(SCOPE, "3".repeat(64), 1000, "image/png", "u"),
                () -> false);
        assertEquals(5, downloads[0]);
        assertArrayEquals(photo(1000), Files.readAllBytes(images[2].toPath()));
        // A declared size of 3001 bytes exceeds the whole limit and fails with IOException.
        assertThrows(IOException.class, () -> cache.get(new PersistentPhotoCache.Photo(SCOPE,
                "9".repeat(64), 3001, "image/png", "u"), () -> false));
        // A second argument that returns true makes get fail with IOException instead of storing
        // the photo.
        assertThrows(IOException.class, () -> cache.get(new PersistentPhotoCache.Photo(SCOPE,
                "8".repeat(64), 1000, "image/png", "u"), () -> true));
    }
}
