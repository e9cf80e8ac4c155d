// The app's start as Android runs it, with Robolectric as the host: the launcher starts
// MainActivity while the backend stand-in serves the folder named by -Dbackend (an empty one
// otherwise); the WebView's part is played for the document it loads. Prints what the TV shows.
package com.pelralin.pokerrankingtv.stubs;

import android.app.Activity;
import android.webkit.WebResourceResponse;

import com.pelralin.pokerrankingtv.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String folder = System.getProperty("backend", "");
        try (RankingBackend backend = RankingBackend.start(folder.isEmpty()
                ? Files.createTempDirectory("ranking-backend").toFile() : new File(folder))) {
            Activity activity = TvHost.launch(MainActivity.class).get();
            String url = TvHost.loadedUrl(activity);
            System.out.println("WebView loaded: " + url);
            if (url != null) {
                TvHost.pageStarted(activity);
                WebResourceResponse document = TvHost.request(activity, url, "GET");
                System.out.println("TV document: HTTP " + document.getStatusCode() + " "
                        + document.getMimeType());
                if (document.getStatusCode() == 200) {
                    System.out.println("Page reports ready: " + TvHost.prompt(activity, url,
                            "__POKER_RANKING_WEB_CONTENT__",
                            "{\"action\":\"ready\",\"revision\":" + revision(document) + "}"));
                }
            }
            Thread.sleep(2000);
            TvHost.idleUntil(() -> true);
            String dialog = TvHost.dialog();
            System.out.println(dialog == null ? "No dialog." : "Dialog: " + dialog);
        }
    }

    private static String revision(WebResourceResponse document) throws Exception {
        String page = new String(document.getData().readAllBytes(), "UTF-8");
        return page.replaceAll("(?s).*name=\"ranking-revision\" content=\"([0-9]+)\".*", "$1");
    }
}
