/*
 * Hosts a full-screen landscape WebView that shows the ranking TV document. Native code serves
 * that document's HTML, its static assets and cached photos by intercepting requests. onCreate
 * sets up the install ID, identity store, photo cache and updater, configures the WebView, then
 * starts the first load. The WebViewClient gates navigation and requests through
 * AllowedRankingUrlPolicy, and the WebChromeClient answers JavaScript prompts on four fixed
 * channel strings. nativeDocumentUrl, contentSnapshot and contentAssets are volatile because
 * request interception writes or reads them off the UI thread. documentGeneration tags each page
 * load so that delayed checks from an older load do nothing.
 */
package com.pelralin.pokerrankingtv;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * A constrained landscape shell for the ranking TV page.
 *
 * WebView capabilities that are not required for the ranking page are
 * disabled, and the page talks to native code only through JavaScript prompts.
 */
public final class MainActivity extends Activity {
  /**
   * Used only when appUpdater is null. buildRankingUrl appends the URL-encoded installation ID to
   * it, and the query matches the one loadRankingPage builds from tvBase().
   */
  private static final String RANKING_URL_PREFIX =
      "https://ranking-backend.example/ranking"
          + "?view=tv&client=apk&apk=1&v=1&deviceId=";
  /**
   * Loaded with a null base URL by showBlockedPage, replacing the current document after a
   * disallowed navigation or an SSL error.
   */
  private static final String BLOCKED_PAGE =
      "<html><meta charset=utf-8><body>此页面已被安全策略阻止</body></html>";
  /**
   * Applied in onCreate and again each time the window regains focus, for example after the
   * connection dialog closes.
   */
  private static final int IMMERSIVE_FLAGS =
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
  /**
   * Appended after a single space to the WebView's default user agent in configureWebView.
   */
  private static final String USER_AGENT_SUFFIX = "PokerRankingTV/39 RankingPhotoCache/1";
  /**
   * Takes a 1–3 digit major version after "Chrome/", which must follow the start or whitespace.
   * For "... Chrome/120.0.6099.43 Mobile" it yields "120". "HeadlessChrome/120.0" does not match
   * because a letter precedes "Chrome/".
   */
  private static final Pattern CHROMIUM_MAJOR =
      Pattern.compile("(?:^|\\s)Chrome/([0-9]{1,3})(?=\\.|\\s|$)");

  // Prompt messages the page uses to reach native handlers.
  private static final String WEB_CONTENT_CHANNEL = "__POKER_RANKING_WEB_CONTENT__";
  private static final String UPDATE_CHANNEL = "__POKER_RANKING_APP_UPDATE__";
  private static final String IDENTITY_CHANNEL = "__POKER_RANKING_TV_IDENTITY__";
  private static final String PHOTO_CHANNEL = "__POKER_RANKING_PHOTO_CACHE__";

  private WebView webView;
  private String installationId;
  private TvAppUpdater appUpdater;
  private WebContentUpdater contentUpdater;
  /**
   * Replaced each time the TV document is served. While it is null, no request is treated as a
   * bundled asset, so those requests fall through to the WebView's own loading.
   */
  private volatile WebContentAssets contentAssets;
  /**
   * The content bundle whose document was served last. Prompt revisions, timeouts and failure
   * reports are all matched against this bundle.
   */
  private volatile WebContentStore.Bundle contentSnapshot;
  private PhotoCacheBridge photoCache;
  private TvIdentityStore identityStore;
  private AlertDialog connectionDialog;
  private String webViewDiagnostic;
  /**
   * URL of the current main-frame page when it passes isTvDocument, otherwise null. It is set in
   * onPageStarted, cleared by showBlockedPage, and used as the expected origin for prompts, photo
   * requests and asset paths.
   */
  private volatile String nativeDocumentUrl;
  /**
   * Incremented on every page start and in onDestroy. Posted callbacks capture the value and act
   * only if it is unchanged when they run.
   */
  private int documentGeneration;
  /**
   * Set when the page reports "ready" and reset on each page start. While true, the 15-second
   * timeout and asset-failure dialogs are suppressed.
   */
  private boolean documentHealthy;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    getWindow()
        .addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Created before any load because every document URL ends with this ID.
    installationId = createInstallationId();
    identityStore = new TvIdentityStore(this);
    PhotoDownloadPolicy photoPolicy = new PhotoDownloadPolicy(
        "https://photo-storage.example");
    // If the persistent cache cannot be built, the bridge gets a null cache but the same policy,
    // so the photo channel and local photo requests still have a handler.
    try {
      photoCache =
          new PhotoCacheBridge(
              new PersistentPhotoCache(
                  new File(getFilesDir(), "ranking-photos"),
                  PersistentPhotoCache.DEFAULT_MAX_BYTES,
                  photoPolicy),
              photoPolicy);
    } catch (Exception ignored) {
      photoCache = new PhotoCacheBridge(null, photoPolicy);
    }
    // A failure here is rethrown and aborts creation, because loading, routing and both dialog
    // buttons call appUpdater.
    try {
      appUpdater = new TvAppUpdater(this);
    } catch (Exception e) {
      throw new IllegalStateException("无法初始化排行榜更新", e);
    }
    webView = new WebView(this);
    // Settings and clients must be in place before the first load, so the document request is
    // already intercepted.
    configureWebView(webView);
    setContentView(webView);
    applyImmersiveMode();
    loadRankingPage();
    // Routing is refreshed only after the first load has started, so that load uses whatever base
    // the updater reports at that moment.
    appUpdater.refreshRouting();
  }

  /**
   * Builds the ID with InstallIdStore.getOrCreate, backed by private preferences and a random UUID
   * generator. put uses synchronous commit and throws if the write reports failure instead of
   * continuing silently.
   */
  private String createInstallationId() {
    final SharedPreferences preferences =
        getSharedPreferences(InstallIdStore.PREFERENCE_FILE, MODE_PRIVATE);
    return InstallIdStore.getOrCreate(
        new InstallIdStore.Store() {
          @Override
          public String get() {
            return preferences.getString(InstallIdStore.INSTALL_ID_KEY, null);
          }

          @Override
          public void put(String value) {
            if (!preferences.edit().putString(InstallIdStore.INSTALL_ID_KEY, value).commit()) {
              throw new IllegalStateException("installation ID commit failed");
            }
          }
        },
        new InstallIdStore.IdGenerator() {
          @Override
          public String generate() {
            return UUID.randomUUID().toString();
          }
        });
  }

  private static String buildRankingUrl(String installId) {
    return RANKING_URL_PREFIX + Uri.encode(installId);
  }

  /**
   * Dismisses any open dialog first, because showConnectionError does nothing while one is
   * showing. The content updater is created lazily once, and its endpoint reads tvBase() on every
   * call so later routing changes reach it. If construction fails, a RESOURCE error is shown and
   * nothing loads.
   */
  private void loadRankingPage() {
    if (connectionDialog != null) {
      connectionDialog.dismiss();
    }
    if (contentUpdater == null) {
      try {
        contentUpdater =
            new WebContentUpdater(
                this,
                new WebContentUpdater.Endpoint() {
                  @Override
                  public String base() {
                    return appUpdater.tvBase();
                  }
                });
      } catch (Exception ignored) {
        showConnectionError(ConnectionFailure.RESOURCE);
        return;
      }
    }
    final String documentUrl =
        appUpdater == null
            ? buildRankingUrl(installationId)
            : appUpdater.tvBase()
                + "?view=tv&client=apk&apk=1&v=1&deviceId="
                + Uri.encode(installationId);
    if (!AllowedRankingUrlPolicy.isTvDocument(documentUrl)) {
      showConnectionError(ConnectionFailure.NAVIGATION);
      return;
    }
    webView.loadUrl(documentUrl);
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void configureWebView(WebView view) {
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // File and content URLs are shut off, and mixed HTTP content is never loaded. The page reaches
    // local data only through intercepted requests and prompts.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setGeolocationEnabled(false);
    settings.setSaveFormData(false);
    settings.setSavePassword(false);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setTextZoom(100);
    // The Safe Browsing setting exists only from API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      settings.setSafeBrowsingEnabled(true);
    }

    // The diagnostic is read from the default user agent before the suffix is appended.
    final String defaultUserAgent = settings.getUserAgentString();
    webViewDiagnostic = diagnosticDetails(Build.VERSION.SDK_INT, defaultUserAgent);
    // A null default user agent counts as empty, and the space is added only when it is non-empty.
    // An empty agent becomes exactly "PokerRankingTV/39 RankingPhotoCache/1".
    final String baseUserAgent = defaultUserAgent == null ? "" : defaultUserAgent;
    settings.setUserAgentString(
        baseUserAgent
            + (baseUserAgent.length() == 0 ? "" : " ")
            + USER_AGENT_SUFFIX);

    WebView.setWebContentsDebuggingEnabled(false);

    view.setWebChromeClient(
        new WebChromeClient() {
          // Unrecognised prompt messages return false, leaving the WebView's default prompt
          // handling. Each channel message is confirmed with a JSON reply. The reply stays
          // {"supported":false} when the origin check fails, when an action is unknown, or when
          // anything throws.
          @Override
          public boolean onJsPrompt(
              WebView promptView,
              String url,
              String message,
              String defaultValue,
              JsPromptResult result) {
            if (!WEB_CONTENT_CHANNEL.equals(message)
                && !UPDATE_CHANNEL.equals(message)
                && !IDENTITY_CHANNEL.equals(message)
                && !PHOTO_CHANNEL.equals(message)) {
              return false;
            }
            // The current view URL, the prompt's frame URL and the recorded document URL are
            // passed to the policy, which alone decides whether the prompt is answered.
            final boolean trustedPrompt =
                AllowedRankingUrlPolicy.isTrustedNativePrompt(
                    promptView.getUrl(), url, nativeDocumentUrl);
            String reply = "{\"supported\":false}";
            if (trustedPrompt) {
              try {
                if (WEB_CONTENT_CHANNEL.equals(message)) {
                  // The payload arrives as JSON in defaultValue. Malformed JSON throws into the
                  // catch below and leaves the default reply.
                  final JSONObject event = new JSONObject(defaultValue);
                  final WebContentStore.Bundle session = contentSnapshot;
                  // Events are ignored when no bundle was served. Otherwise the event's revision,
                  // -1 when missing, is checked together with the snapshot's manifest revision.
                  if (session != null
                      && WebContentHealth.trusted(
                          promptView.getUrl(),
                          url,
                          nativeDocumentUrl,
                          session.manifest.revision,
                          event.optLong("revision", -1))) {
                    // "ready" stops the timeout and marks the bundle healthy. "failed" marks it
                    // failed and posts the error dialog with the current generation, so the dialog
                    // is skipped if another page started first. "failed" keeps the default reply.
                    if ("ready".equals(event.optString("action"))) {
                      documentHealthy = true;
                      contentUpdater.markHealthy(session);
                      reply = "{\"ok\":true}";
                    } else if ("failed".equals(event.optString("action"))) {
                      contentUpdater.markFailed(session);
                      final int generation = documentGeneration;
                      promptView.post(
                          () -> {
                            if (generation == documentGeneration) {
                              showConnectionError(ConnectionFailure.STARTUP);
                            }
                          });
                    }
                  }
                } else if (PHOTO_CHANNEL.equals(message)) {
                  // Photo requests are checked against the current document URL inside the bridge.
                  reply = photoCache.handle(defaultValue, nativeDocumentUrl);
                } else if (IDENTITY_CHANNEL.equals(message)) {
                  reply = identityStore.handle(defaultValue);
                } else {
                  // "capabilities" is answered synchronously. "check" is posted to run after the
                  // prompt returns, and it is acknowledged even if posting throws.
                  final String action = new JSONObject(defaultValue).optString("action");
                  if ("capabilities".equals(action)) {
                    reply = appUpdater.capabilities();
                  } else if ("check".equals(action)) {
                    try {
                      promptView.post(
                          new Runnable() {
                            @Override
                            public void run() {
                              appUpdater.check();
                            }
                          });
                    } catch (Exception ignored) {
                      // The check request is still acknowledged to the page.
                    }
                    reply = "{\"ok\":true}";
                  }
                }
              } catch (Exception ignored) {
                // Keep the bridge fail-closed without leaking details to the page.
              }
            }
            // Every handled prompt must be confirmed, or the page's prompt() call would not
            // return.
            result.confirm(reply);
            return true;
          }
        });

    view.setWebViewClient(
        new WebViewClient() {
          @Override
          public void onPageStarted(WebView pageView, String url, Bitmap favicon) {
            // A new page always clears the photo cache, resets health and bumps the generation.
            // Only TV documents arm the 15-second check. If that load is still current, unhealthy
            // and has a snapshot, the bundle is marked failed and a TIMEOUT error is shown.
            nativeDocumentUrl =
                AllowedRankingUrlPolicy.isTvDocument(url) ? url : null;
            photoCache.clear();
            documentHealthy = false;
            final int generation = ++documentGeneration;
            if (nativeDocumentUrl == null) {
              return;
            }
            pageView.postDelayed(
                () -> {
                  if (generation == documentGeneration && !documentHealthy
                      && contentSnapshot != null && contentUpdater != null) {
                    contentUpdater.markFailed(contentSnapshot);
                    showConnectionError(ConnectionFailure.TIMEOUT);
                  }
                },
                15000);
          }

          @TargetApi(Build.VERSION_CODES.M)
          @Override
          public void onReceivedError(WebView ignored, WebResourceRequest request,
              WebResourceError error) {
            // Only main-frame failures count here. An SSL handshake error code maps to TLS, and
            // any other code maps to DOCUMENT.
            if (request.isForMainFrame()) {
              if (contentUpdater != null) {
                contentUpdater.markFailed(contentSnapshot);
              }
              showConnectionError(
                  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                          && error.getErrorCode() == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
                      ? ConnectionFailure.TLS : ConnectionFailure.DOCUMENT);
            }
          }

          @SuppressWarnings("deprecation")
          @Override
          public void onReceivedError(WebView ignored, int errorCode, String description,
              String failingUrl) {
            // The older overload acts only below API 23, where the request-based one is not used,
            // and only for the current document URL.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                && failingUrl != null
                && failingUrl.equals(nativeDocumentUrl)) {
              showConnectionError(
                  errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
                      ? ConnectionFailure.TLS : ConnectionFailure.DOCUMENT);
            }
          }

          @SuppressWarnings("deprecation")
          @Override
          public boolean shouldOverrideUrlLoading(WebView ignored, String url) {
            // Returning false lets the WebView load allowed TV URLs itself. Any other target stops
            // loading, shows the blocked page and raises a NAVIGATION error.
            if (AllowedRankingUrlPolicy.isTvDocument(url)) {
              return false;
            }
            // Keep all ranking navigation inside this WebView instance.
            showBlockedPage(ConnectionFailure.NAVIGATION);
            return true;
          }

          @TargetApi(Build.VERSION_CODES.N)
          @Override
          public boolean shouldOverrideUrlLoading(WebView ignored, WebResourceRequest request) {
            if (AllowedRankingUrlPolicy.isTvDocument(requestUrl(request))) {
              return false;
            }
            // Keep all ranking navigation inside this WebView instance.
            showBlockedPage(ConnectionFailure.NAVIGATION);
            return true;
          }

          @SuppressWarnings("deprecation")
          @Override
          public WebResourceResponse shouldInterceptRequest(WebView ignored, String url) {
            // This overload carries no method, so the request is treated as GET.
            return interceptRankingRequest(url, "GET");
          }

          @TargetApi(Build.VERSION_CODES.LOLLIPOP)
          @Override
          public WebResourceResponse shouldInterceptRequest(
              WebView ignored, WebResourceRequest request) {
            // A null request gives a null URL and an empty method, which fails the GET checks or
            // the policy check.
            return interceptRankingRequest(
                requestUrl(request), request == null ? "" : request.getMethod());
          }

          @Override
          public void onReceivedSslError(WebView ignored, SslErrorHandler handler,
              SslError error) {
            // Certificate errors are always cancelled, never allowed to proceed.
            handler.cancel();
            showBlockedPage(ConnectionFailure.TLS);
          }
        });
  }

  private static String requestUrl(WebResourceRequest request) {
    return request == null || request.getUrl() == null ? null : request.getUrl().toString();
  }

  /**
   * Runs on the WebView's request thread. Requests are tested in order: anything the policy
   * rejects gets a 403, then local photo URLs, then the TV document, then bundled assets. A URL
   * that matches an earlier branch never reaches a later one.
   */
  private WebResourceResponse interceptRankingRequest(String url, String method) {
    if (!AllowedRankingUrlPolicy.isAllowed(url)) {
      return blockedResponse();
    }
    if (PhotoCacheBridge.isLocalRequest(url)) {
      if (!"GET".equals(method)) {
        return blockedResponse();
      }
      try {
        // The cache supplies the MIME type, size and stream. Any exception, including a missing
        // photo, becomes a 403.
        PhotoCacheBridge.Response response = photoCache.open(url);
        final Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("Content-Length", Long.toString(response.size));
        headers.put("X-Content-Type-Options", "nosniff");
        return new WebResourceResponse(
            response.mimeType, null, 200, "OK", headers, response.stream);
      } catch (Exception ignored) {
        return blockedResponse();
      }
    }
    if (AllowedRankingUrlPolicy.isTvDocument(url)) {
      if (!"GET".equals(method)) {
        return blockedResponse();
      }
      try {
        // Serving the document also swaps in the snapshot and asset table, so the asset requests
        // that follow are resolved against the same manifest. On failure, the dialog is posted
        // with runOnUiThread because this code is off the UI thread.
        final WebContentStore.Bundle session = contentUpdater.session();
        contentSnapshot = session;
        contentAssets = new WebContentAssets(session.manifest);
        return new WebResourceResponse(
            "text/html",
            "UTF-8",
            200,
            "OK",
            WebContentHeaders.html(
                "https://photo-storage.example"),
            new ByteArrayInputStream(session.document().getBytes(StandardCharsets.UTF_8)));
      } catch (Exception ignored) {
        if (contentUpdater != null) {
          contentUpdater.markFailed(contentSnapshot);
        }
        runOnUiThread(() -> showConnectionError(ConnectionFailure.RESOURCE));
        return blockedResponse();
      }
    }
    final WebContentAssets assets = contentAssets;
    if (assets != null && assets.isStaticRequest(url)) {
      // The document URL and snapshot are copied once, so path resolution, opening and the failure
      // check all see the same values even if a new page starts. With no current document, the
      // expected host is "". A null path gives a 403.
      final String expectedOrigin = nativeDocumentUrl;
      final WebContentStore.Bundle session = contentSnapshot;
      try {
        final String asset = assets.path(
            url, expectedOrigin == null ? "" : URI.create(expectedOrigin).getHost());
        if (!"GET".equals(method) || asset == null || session == null) {
          return blockedResponse();
        }
        final WebContentManifest.Entry entry = session.manifest.byPath.get(asset);
        return new WebResourceResponse(
            entry.mimeType,
            entry.mimeType.startsWith("text/") || entry.mimeType.equals("application/javascript")
                ? "UTF-8" : null,
            200,
            "OK",
            WebContentHeaders.asset(),
            session.open(asset));
      } catch (Exception ignored) {
        // The failure is reported only if the same document and snapshot are still current and the
        // page never reported ready. Stale or post-ready failures only get the 403.
        runOnUiThread(() -> {
          if (expectedOrigin != null && expectedOrigin.equals(nativeDocumentUrl)
              && session == contentSnapshot && !documentHealthy) {
            contentUpdater.markFailed(session);
            showConnectionError(ConnectionFailure.RESOURCE);
          }
        });
        return blockedResponse();
      }
    }
    // Null tells the WebView to fetch this allowed URL over the network itself.
    return null;
  }

  /**
   * A new stream is built for each response, since each stream is read once by the WebView.
   */
  private static WebResourceResponse blockedResponse() {
    final Map<String, String> headers = new HashMap<>();
    headers.put("Cache-Control", "no-store");
    headers.put("X-Content-Type-Options", "nosniff");
    return new WebResourceResponse(
        "text/plain",
        "UTF-8",
        403,
        "Forbidden",
        headers,
        new ByteArrayInputStream("请求已阻止".getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Clearing nativeDocumentUrl first means later prompts, photo requests and asset paths no longer
   * match the abandoned document.
   */
  private void showBlockedPage(ConnectionFailure failure) {
    webView.stopLoading();
    nativeDocumentUrl = null;
    photoCache.clear();
    webView.loadDataWithBaseURL(null, BLOCKED_PAGE, "text/html", "UTF-8", null);
    showConnectionError(failure);
  }

  /**
   * The code and message both appear in the dialog, followed by the WebView diagnostic.
   */
  private enum ConnectionFailure {
    RESOURCE("R39-RESOURCE", "无法读取电视内的排行榜资源。"),
    STARTUP("R39-START", "排行榜页面启动失败。"),
    TIMEOUT("R39-TIMEOUT", "排行榜页面启动超时。"),
    DOCUMENT("R39-DOC", "排行榜页面加载失败。"),
    TLS("R39-TLS", "排行榜安全连接验证失败。"),
    NAVIGATION("R39-NAV", "排行榜页面地址无效或被安全策略阻止。");

    final String code;
    final String message;

    ConnectionFailure(String code, String message) {
      this.code = code;
      this.message = message;
    }
  }

  /**
   * For example, API 29 with "Chrome/96.0.4664.104" gives "Android API 29 · WebView Chromium 96".
   * Without a match, the fixed unknown-version text replaces the engine part.
   */
  static String diagnosticDetails(int apiLevel, String userAgent) {
    final Matcher matcher =
        CHROMIUM_MAJOR.matcher(userAgent == null ? "" : userAgent);
    final String engine = matcher.find()
        ? "Chromium " + matcher.group(1) : "版本未知";
    return "Android API " + apiLevel + " · WebView " + engine;
  }

  /**
   * Does nothing while finishing or while a dialog is visible, so a burst of failures shows one
   * dialog. It must run on the UI thread, so background callers post to it. "重新连接" reloads the
   * page and "检查更新" starts an update check.
   */
  private void showConnectionError(ConnectionFailure failure) {
    if (isFinishing() || (connectionDialog != null && connectionDialog.isShowing())) {
      return;
    }
    connectionDialog =
        new AlertDialog.Builder(this)
            .setTitle("排行榜连接暂不可用")
            .setMessage(
                failure.message
                    + "\n\n诊断码 "
                    + failure.code
                    + " · "
                    + webViewDiagnostic)
            .setNegativeButton("重新连接", (dialog, which) -> loadRankingPage())
            .setPositiveButton("检查更新", (dialog, which) -> appUpdater.check())
            .show();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // A small remote-control shortcut; the WebView remains the primary surface.
    if (keyCode == KeyEvent.KEYCODE_MENU && appUpdater != null) {
      // The menu key starts the same update check as the dialog button.
      appUpdater.check();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (appUpdater != null) {
      // Forwards only the request and result codes. The Intent is not passed on.
      appUpdater.onActivityResult(requestCode, resultCode);
    }
  }

  private void applyImmersiveMode() {
    getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      applyImmersiveMode();
    }
  }

  @Override
  public void onBackPressed() {
    // Browsing is confined to the fixed ranking page, so back is a full exit.
    finish();
  }

  @Override
  protected void onDestroy() {
    // Bumped first so that pending timeout or failure callbacks find a changed generation and do
    // nothing.
    documentGeneration++;
    if (contentUpdater != null) {
      contentUpdater.close();
    }
    if (appUpdater != null) {
      appUpdater.close();
    }
    if (photoCache != null) {
      photoCache.clear();
    }
    if (connectionDialog != null) {
      connectionDialog.dismiss();
    }
    if (webView != null) {
      webView.stopLoading();
      // The field is nulled after destroy so the destroyed WebView is not kept by this activity.
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }
}
