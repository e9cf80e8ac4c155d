/*
 * Drives MainActivity under Robolectric through the TvHost helpers, while WithBackend serves the
 * network content. Each test launches the activity and most then play the document load with
 * openDocument. After that they call the WebView client, the prompt channels or the dialog buttons
 * and check what comes back. The prompt channels answer only for the URL that openDocument
 * returns, so that helper must run before any bridge call; PhotoCacheTest and TvAppUpdaterTest
 * reuse it. The tests also show that a blocked navigation or a destroyed activity ends what the
 * loaded page may do.
 */
package com.pelralin.pokerrankingtv;

import static com.pelralin.pokerrankingtv.stubs.TvHost.dialog;
import static com.pelralin.pokerrankingtv.stubs.TvHost.launch;
import static com.pelralin.pokerrankingtv.stubs.TvHost.loadedUrl;
import static com.pelralin.pokerrankingtv.stubs.TvHost.prompt;
import static com.pelralin.pokerrankingtv.stubs.TvHost.request;
import static com.pelralin.pokerrankingtv.stubs.TvHost.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelralin.pokerrankingtv.stubs.TvHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends WithBackend {
    /**
     * Exact prefix of the TV document URL, with the install id appended after deviceId=. RulesTest
     * shows that any extra parameter or an uppercase id makes a URL no longer count as the TV
     * document.
     */
    static final String TV = "https://ranking-tv.example/ranking?view=tv&client=apk&apk=1&v=1&deviceId=";
    @Test public void launchKeepsOneInstallIdAndLoadsTheFullScreenTvDocument() throws Exception {
        ActivityController<MainActivity> first = launch(MainActivity.class);
        // The install id lives in the ranking_tv_install preferences under install_id_v1. The
        // relaunch below must load the URL with this same id.
        String id = first.get().getSharedPreferences("ranking_tv_install", 0)
                .getString("install_id_v1", null);
        // Canonical lowercase UUID: 8-4-4-4-12 hex digits.
        assertTrue(id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(TV + id, loadedUrl(first.get()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, first.get().getRequestedOrientation());
        // FLAG_FULLSCREEN is tested as one bit of the window flags, so any nonzero result passes.
        assertNotEquals(0, first.get().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The WebView runs scripts but has no file access and never allows mixed content.
        WebSettings settings = webView(first.get()).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(settings.getUserAgentString().endsWith("PokerRankingTV/39 RankingPhotoCache/1"));
        assertNull(dialog());
        // Destroying and relaunching must reuse the stored id rather than create a new one.
        first.destroy();
        assertEquals(TV + id, loadedUrl(launch(MainActivity.class).get()));
    }

    /** Launches and plays the WebView loading the TV document; returns its URL. */
    static String openDocument(MainActivity activity) {
        // Mimics the WebView's own order: the page start is reported first, then the GET for the
        // document is intercepted and answered. The prompt bridges then accept calls whose page
        // URL is the one returned here.
        TvHost.pageStarted(activity);
        assertEquals(200, request(activity, loadedUrl(activity), "GET").getStatusCode());
        return loadedUrl(activity);
    }

    static String read(WebResourceResponse response) throws Exception {
        // Reads the whole intercepted body and decodes it as UTF-8, so it suits the text assets
        // compared here, not binary photos.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The path is relative to the working directory, so the tests must run from the module root to
     * find the bundled files.
     */
    static String bundled(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/main/assets/web-content", name)),
                StandardCharsets.UTF_8);
    }

    @Test public void tvDocumentIsTheVerifiedBundledPageWithItsPolicies() throws Exception {
        MainActivity activity = launch(MainActivity.class).get();
        TvHost.pageStarted(activity);
        WebResourceResponse document = request(activity, loadedUrl(activity), "GET");
        assertEquals(200, document.getStatusCode());
        assertEquals("text/html", document.getMimeType());
        // The served document must equal the bundled tv.html.
        assertEquals(bundled("tv.html"), read(document));
        // The policy header must let images come from the photo origin, which is where
        // PhotoCacheTest serves its photos.
        assertTrue(document.getResponseHeaders().get("Content-Security-Policy")
                .contains("img-src 'self' data: blob: https://photo-storage.example;"));
        assertTrue(document.getResponseHeaders().get("Permissions-Policy").contains("camera=()"));
        // Only GET is answered for the document; a POST to the same URL gets 403.
        assertEquals(403, request(activity, loadedUrl(activity), "POST").getStatusCode());
    }

    @Test public void staticAssetsComeByTheirSelectorAndUnknownOnesAreRefused() throws Exception {
        MainActivity activity = launch(MainActivity.class).get();
        openDocument(activity);
        WebResourceResponse script = request(activity,
                "https://ranking-tv.example/ranking?asset=tv-js", "GET");
        // The selector tv-js maps to the file tv.js. The script carries a CSP that allows nothing,
        // unlike the document's CSP.
        assertEquals("application/javascript", script.getMimeType());
        assertEquals(bundled("tv.js"), read(script));
        assertEquals("default-src 'none'; base-uri 'none'; frame-ancestors 'none'",
                script.getResponseHeaders().get("Content-Security-Policy"));
        assertNull(dialog());
        // An unknown selector is refused with 403 and, unlike a blocked navigation, raises no
        // dialog.
        assertEquals(403, request(activity,
                "https://ranking-tv.example/ranking?asset=missing", "GET").getStatusCode());
        assertNull(dialog());
    }

    @Test public void healthReportIsAnsweredOnlyForTheServedRevisionAndPage() throws Exception {
        MainActivity activity = launch(MainActivity.class).get();
        String url = openDocument(activity);
        String channel = "__POKER_RANKING_WEB_CONTENT__";
        // Revision 2 differs from the revision the page is served with (1), so this ready report
        // is not accepted.
        assertEquals("{\"supported\":false}",
                prompt(activity, url, channel, "{\"action\":\"ready\",\"revision\":2}"));
        // The same report from another page URL is also unsupported, because the channel answers
        // only the document that openDocument loaded.
        assertEquals("{\"supported\":false}", prompt(activity, "https://elsewhere.example/",
                channel, "{\"action\":\"ready\",\"revision\":1}"));
        assertEquals("{\"ok\":true}",
                prompt(activity, url, channel, "{\"action\":\"ready\",\"revision\":1}"));
        // 15 seconds is the timeout measured in pageThatNeverReportsReadyTimesOut, so no dialog
        // here means the accepted ready report cancelled that timeout.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertNull(dialog());

        // A failed report for the served revision raises the R39-START dialog once the main looper
        // runs.
        prompt(activity, url, channel, "{\"action\":\"failed\",\"revision\":1}");
        ShadowLooper.idleMainLooper();
        assertTrue(dialog().contains("排行榜页面启动失败。\n\n诊断码 R39-START"));
    }

    @Test public void pageThatNeverReportsReadyTimesOut() throws Exception {
        MainActivity activity = launch(MainActivity.class).get();
        openDocument(activity);
        // 14 seconds pass with no dialog and the 15th brings R39-TIMEOUT, which pins the ready
        // timeout at 15 seconds after the document load.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertNull(dialog());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(dialog().contains("R39-TIMEOUT"));
    }

    @Test public void appInfoBridgeReportsThisVersion() {
        MainActivity activity = launch(MainActivity.class).get();
        // The app update channel reports versionCode 40 and versionName V40 for this build.
        assertEquals("{\"supported\":true,\"versionCode\":40,\"versionName\":\"V40\"}",
                prompt(activity, openDocument(activity), "__POKER_RANKING_APP_UPDATE__",
                        "{\"action\":\"capabilities\"}"));
    }

    @Test public void identityBridgeKeepsOnlyItsTwoNamesAcrossRelaunch() {
        String channel = "__POKER_RANKING_TV_IDENTITY__";
        ActivityController<MainActivity> first = launch(MainActivity.class);
        String url = openDocument(first.get());
        // Of the three names written, only rankingTvViewerV1 and rankingTvDeviceIdV1 are kept;
        // other is dropped, as the read after relaunch shows.
        prompt(first.get(), url, channel, "{\"action\":\"write\",\"values\":{\"rankingTvViewerV1\":"
                + "\"viewer\",\"rankingTvDeviceIdV1\":\"device\",\"other\":\"kept?\"}}");
        // A number in place of a string, an unknown action and unparsable JSON each get {}. The
        // final read shows the number did not replace viewer.
        assertEquals("{}", prompt(first.get(), url, channel,
                "{\"action\":\"write\",\"values\":{\"rankingTvViewerV1\":5}}"));
        assertEquals("{}", prompt(first.get(), url, channel, "{\"action\":\"delete\"}"));
        assertEquals("{}", prompt(first.get(), url, channel, "{read"));
        // The values must survive destroying the activity and reading them from a new one.
        first.destroy();
        MainActivity second = launch(MainActivity.class).get();
        assertEquals("{\"values\":{\"rankingTvViewerV1\":\"viewer\",\"rankingTvDeviceIdV1\":\"device\"}}",
                prompt(second, openDocument(second), channel, "{\"action\":\"read\"}"));
    }

    @Test public void onlyTvDocumentsLoadAndOtherNavigationIsBlocked() {
        MainActivity activity = launch(MainActivity.class).get();
        String url = openDocument(activity);
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The TV document itself is left to the WebView to load.
        assertFalse(client.shouldOverrideUrlLoading(view, url));
        // Other hosts, and other paths on the TV host, are answered with 403 by the interceptor.
        assertEquals(403, request(activity, "https://elsewhere.example/ranking", "GET").getStatusCode());
        assertEquals(403, request(activity, "https://ranking-tv.example/other", "GET").getStatusCode());
        // view=list is on the allowed path but is neither the TV document nor a known asset; the
        // interceptor returns null for it rather than 403.
        assertNull(request(activity, "https://ranking-tv.example/ranking?view=list", "GET"));
        // A channel the app does not know gets a null answer.
        assertNull(prompt(activity, url, "unrelated", ""));
        assertNull(dialog());

        // Navigation to another host is overridden: the WebView is given the blocked page as data
        // and the R39-NAV dialog appears.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://elsewhere.example/"));
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("此页面已被安全策略阻止"));
        assertTrue(dialog().contains("R39-NAV"));
        // After the block, the app update channel answers unsupported even for the same document
        // URL.
        assertEquals("{\"supported\":false}", prompt(activity, url,
                "__POKER_RANKING_APP_UPDATE__", "{\"action\":\"capabilities\"}"));
    }

    @Test public void sslAndMainFrameErrorsShowTheirDialogs() {
        MainActivity activity = launch(MainActivity.class).get();
        String url = openDocument(activity);
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A one-element array lets the anonymous handler record the cancel call.
        boolean[] cancelled = {false};
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
            // Proceeding past the certificate error would fail the test; the client must cancel.
            @Override public void proceed() { throw new AssertionError("proceeded"); }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, url));
        assertTrue(cancelled[0]);
        assertTrue(dialog().contains("R39-TLS"));
        // Pressing reconnect answers the TLS dialog, so the next dialog checked is the one for the
        // main-frame error.
        TvHost.press("重新连接");

        // A host lookup failure on the main frame raises the R39-DOC dialog.
        client.onReceivedError(view, TvHost.mainFrame(url), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "lookup"; }
        });
        assertTrue(dialog().contains("R39-DOC"));
    }

    @Test public void connectionDialogShowsDiagnosticsThenReconnectsOrChecks() throws Exception {
        MainActivity activity = launch(MainActivity.class).get();
        String url = openDocument(activity);
        WebView view = webView(activity);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://elsewhere.example/");
        // The message also names the Android API level (35 in these tests) and the WebView
        // version, which varies, hence the .+ at the end.
        assertTrue(dialog(), dialog().matches("排行榜连接暂不可用\n排行榜页面地址无效或被安全策略阻止。\n\n"
                + "诊断码 R39-NAV · Android API 35 · WebView .+"));
        view.loadUrl("about:blank"); // what a real WebView reports for the blocked page
        // Reconnect closes the dialog and loads the same TV document URL again.
        TvHost.press("重新连接");
        assertNull(dialog());
        assertEquals(url, loadedUrl(activity));

        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://elsewhere.example/");
        // The check-update button on the connection dialog starts an update check. Nothing is
        // published, so the check ends in the untrusted-update message.
        TvHost.press("检查更新");
        TvHost.idleUntil(() -> String.valueOf(dialog()).startsWith("软件更新\n无法取得可信的更新信息"));
    }

    @Test public void backFinishesAndDestroyStopsTheShell() throws Exception {
        // A 1000-byte photo gives the shell a cached photo URL that it must refuse after destroy.
        serve("photo-storage.example/photos/a.jpg", new byte[1000]);
        ActivityController<MainActivity> controller = launch(MainActivity.class);
        MainActivity activity = controller.get();
        String url = openDocument(activity);
        prompt(activity, url, PhotoCacheTest.CHANNEL, PhotoCacheTest.session(PhotoCacheTest.SCOPE));
        String photo = new JSONObject(prompt(activity, url, PhotoCacheTest.CHANNEL,
                PhotoCacheTest.resolve(PhotoCacheTest.SCOPE, "b".repeat(64), 1000, "a.jpg")))
                .getString("url");
        // An update dialog is left open, and the final check shows it is gone after destroy.
        TvAppUpdaterTest.menu(activity);
        assertTrue(dialog().startsWith("检查更新"));
        WebView view = webView(activity);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
        // Idling past the 15-second ready timeout shows that no timer fires after destroy.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // After destroy, the old client refuses both the document and the cached photo URL with
        // 403.
        assertEquals(403, client.shouldInterceptRequest(view, url).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(view, photo).getStatusCode());
        assertNull(dialog());
    }
}
