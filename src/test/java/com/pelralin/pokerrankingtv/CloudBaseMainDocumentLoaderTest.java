/*
 * Fetches documents through CloudBaseMainDocumentLoader from the test backend. It checks the
 * status, MIME type, encoding, body and headers of a good result, and the cases that must throw
 * instead of returning.
 */
package com.pelralin.pokerrankingtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CloudBaseMainDocumentLoaderTest extends WithBackend {
    @Test public void fetchReturnsTheDocumentAndThrowsOnRedirectsStatusesAndOversizedBodies()
            throws Exception {
        byte[] page = "<html><head></head></html>".getBytes(StandardCharsets.UTF_8);
        serve("ranking-cloud.example/tv.html", page);
        serve("ranking-cloud.example/moved.html.redirect",
                "https://ranking-cloud.example/tv.html".getBytes(StandardCharsets.UTF_8));
        // The two bodies sit one byte apart around 4 MiB: huge.html is 4194305 bytes and
        // limit.html is 4194304 bytes. The pair shows that a body of exactly 4 MiB is accepted and
        // one more byte is refused.
        serve("ranking-cloud.example/huge.html", new byte[4 * 1024 * 1024 + 1]);
        serve("ranking-cloud.example/limit.html", new byte[4 * 1024 * 1024]);
        CloudBaseMainDocumentLoader.Result result = CloudBaseMainDocumentLoader.fetch(
                "https://ranking-cloud.example/tv.html", "PokerRankingTV/40");
        assertEquals(200, result.statusCode);
        assertEquals("text/html", result.mimeType);
        assertEquals("utf-8", result.encoding);
        assertArrayEquals(page, result.body);
        assertEquals("text/html; charset=utf-8", result.responseHeaders.get("Content-type"));
        // The result's headers pass Content-type through but hold no Content-length entry.
        assertFalse(result.responseHeaders.containsKey("Content-length"));
        assertEquals(4 * 1024 * 1024, CloudBaseMainDocumentLoader.fetch(
                "https://ranking-cloud.example/limit.html", "").body.length);
        // moved.html answers with a redirect, missing.html was never served, and huge.html is over
        // the limit. Each must end in an IOException, so the loader does not follow the redirect
        // to tv.html.
        for (String path : new String[] {"/moved.html", "/missing.html", "/huge.html"}) {
            assertThrows(path, IOException.class, () -> CloudBaseMainDocumentLoader.fetch(
                    "https://ranking-cloud.example" + path, "PokerRankingTV/40"));
        }
    }
}
