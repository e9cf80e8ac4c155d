package com.pelralin.pokerrankingtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.pelralin.pokerrankingtv.stubs.RankingBackend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CloudBaseMainDocumentLoaderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private void serve(String path, byte[] data) throws Exception {
        File file = new File(folder.getRoot(), "ranking-cloud.example" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    @Test public void fetchReturnsTheDocumentAndThrowsOnRedirectsStatusesAndOversizedBodies()
            throws Exception {
        byte[] page = "<html><head></head></html>".getBytes(StandardCharsets.UTF_8);
        serve("/tv.html", page);
        serve("/moved.html.redirect", "https://ranking-cloud.example/tv.html".getBytes(StandardCharsets.UTF_8));
        serve("/huge.html", new byte[4 * 1024 * 1024 + 1]);
        serve("/limit.html", new byte[4 * 1024 * 1024]);
        try (RankingBackend backend = RankingBackend.start(folder.getRoot())) {
            CloudBaseMainDocumentLoader.Result result = CloudBaseMainDocumentLoader.fetch(
                    "https://ranking-cloud.example/tv.html", "PokerRankingTV/40");
            assertEquals(200, result.statusCode);
            assertEquals("text/html", result.mimeType);
            assertEquals("utf-8", result.encoding);
            assertArrayEquals(page, result.body);
            assertEquals("text/html; charset=utf-8", result.responseHeaders.get("Content-type"));
            assertFalse(result.responseHeaders.containsKey("Content-length"));
            assertEquals(4 * 1024 * 1024, CloudBaseMainDocumentLoader.fetch(
                    "https://ranking-cloud.example/limit.html", "").body.length);
            for (String path : new String[] {"/moved.html", "/missing.html", "/huge.html"}) {
                assertThrows(path, IOException.class, () -> CloudBaseMainDocumentLoader.fetch(
                        "https://ranking-cloud.example" + path, "PokerRankingTV/40"));
            }
        }
    }
}
