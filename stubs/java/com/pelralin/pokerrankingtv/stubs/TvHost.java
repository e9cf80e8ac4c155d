// Stand-in for the parts of Android TV that Robolectric leaves to the run: the launcher (the app's
// launch intent, after the signing stand-in reports the package's signer), the main thread's
// waiting, the WebView's own calls into the app's clients (page start, requests, prompts), which
// Robolectric's WebView never makes by itself, and the package manager's reading of a downloaded
// APK's signer.
package com.pelralin.pokerrankingtv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public final class TvHost {
    private static final List<ActivityController<?>> LAUNCHED = new ArrayList<>();

    private TvHost() {}

    /** The TV launcher starts the app's leanback launch activity. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            ReleaseSigning.install(context);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, context
                .getPackageManager().getLeanbackLaunchIntentForPackage(context.getPackageName()));
        LAUNCHED.add(controller);
        return controller.setup();
    }

    /** The user leaves: every activity still running is destroyed, which stops its workers. */
    public static void closeAll() {
        for (ActivityController<?> controller : LAUNCHED) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        LAUNCHED.clear();
    }

    /** Runs the main thread until done holds (background work posts back to it), at most 30 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting, showing: " + dialog());
    }

    public static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static String loadedUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** The WebView starts loading the URL it was given last. */
    public static void pageStarted(Activity activity) {
        WebView view = webView(activity);
        shadowOf(view).getWebViewClient().onPageStarted(view, loadedUrl(activity), null);
    }

    public static WebResourceResponse request(Activity activity, String url, String method) {
        WebView view = webView(activity);
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view,
                request(url, method, url.equals(view.getUrl())));
    }

    public static WebResourceRequest mainFrame(String url) {
        return request(url, "GET", true);
    }

    private static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /** The page calls window.prompt(message, value); null when the app leaves it to the WebView. */
    public static String prompt(Activity activity, String frameUrl, String message, String value) {
        WebView view = webView(activity);
        JsPromptResult result = new JsPromptResult(ignored -> { });
        return shadowOf(view).getWebChromeClient().onJsPrompt(view, frameUrl, message, value, result)
                ? result.getStringResult() : null;
    }

    /** Title and message of the dialog on top, or null when none shows. */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        // A spinner's message stands in a view of its own.
        if (dialog instanceof ProgressDialog && ((ProgressDialog) dialog).isIndeterminate()) {
            message = ReflectionHelpers.getField(dialog, "mMessageView");
        }
        return shadowOf(dialog).getTitle() + "\n" + (message == null ? "" : message.getText());
    }

    /** Presses the dialog's button that carries text. */
    public static void press(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                    AlertDialog.BUTTON_NEUTRAL}) {
                if (((AlertDialog) dialog).getButton(which) != null && text.contentEquals(
                        ((AlertDialog) dialog).getButton(which).getText())) {
                    ((AlertDialog) dialog).getButton(which).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no button " + text + " on " + dialog());
    }

    /**
     * The package manager's part for a downloaded APK: Robolectric parses the archive without
     * GET_SIGNATURES, and the signer comes from the JDK's verification of its v1 signature.
     */
    public static void registerArchive(Context context, File apk, File downloadPath)
            throws Exception {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        try (JarFile jar = new JarFile(apk, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            jar.getInputStream(manifest).readAllBytes();
            info.signatures = new Signature[] {
                    new Signature(manifest.getCertificates()[0].getEncoded())};
        }
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(downloadPath.getPath(), info);
    }
}
