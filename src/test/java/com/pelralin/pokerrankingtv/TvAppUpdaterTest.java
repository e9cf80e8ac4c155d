/*
 * Tests the update flow of MainActivity under Robolectric against the test backend. update builds
 * a manifest and publish serves it as a host's tvUpdate.json. On launch the app fetches the
 * verified manifest and stores it in the tv-updater preferences. A check started from the MENU key
 * or the page channel shows a progress dialog, then an outcome dialog. The download tests publish
 * a real signed APK and follow verification, the install permission screen and the installer
 * intent, or the package installer session below API 24.
 */
package com.pelralin.pokerrankingtv;

import static com.pelralin.pokerrankingtv.stubs.TvHost.dialog;
import static com.pelralin.pokerrankingtv.stubs.TvHost.idleUntil;
import static com.pelralin.pokerrankingtv.stubs.TvHost.launch;
import static com.pelralin.pokerrankingtv.stubs.TvHost.loadedUrl;
import static com.pelralin.pokerrankingtv.stubs.TvHost.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;

import com.pelralin.pokerrankingtv.stubs.RankingBackend;
import com.pelralin.pokerrankingtv.stubs.ReleaseSigning;
import com.pelralin.pokerrankingtv.stubs.TvHost;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TvAppUpdaterTest extends WithBackend {
    /**
     * apkSize 12582912 is 12 × 1024 × 1024, which the new-version dialog shows as 12.0 MB. tvUrl
     * and updateUrls use the allowed ranking path with no extra parameters.
     */
    static JSONObject update(long revision, int versionCode) throws Exception {
        return new JSONObject().put("schemaVersion", 1)
                .put("packageName", "com.pelralin.pokerrankingtv").put("revision", revision)
                .put("versionCode", versionCode).put("versionName", "V" + versionCode)
                .put("minSdk", 21).put("apkSize", 12582912)
                .put("apkUrl", "https://ranking-cloud.example/apk/update.apk")
                .put("apkSha256", "ab".repeat(32)).put("notes", "更快的排行榜")
                .put("tvUrl", "https://ranking-tv.example/ranking").put("updateUrls",
                        new JSONArray().put("https://ranking-cloud.example/ranking?asset=tvUpdate"));
    }

    private void publish(String host, JSONObject manifest) throws Exception {
        // Each host gets its own copy, so a test can give the default, backup and edge hosts
        // different revisions.
        serve(host + "/tvUpdate.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The remote's MENU key, which starts an update check. */
    static void menu(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    }

    private static void check(Activity activity, String outcome) throws Exception {
        menu(activity);
        // Waits until the dialog text starts with the expected outcome; dialog() may be null
        // meanwhile, hence String.valueOf.
        idleUntil(() -> String.valueOf(dialog()).startsWith(outcome));
    }

    @Test public void routingRefreshStoresTheVerifiedManifestAndTheNextLoadUsesItsTvUrl()
            throws Exception {
        // Revision 5 routes the TV document to ranking-edge.example.
        publish("ranking-cloud.example", update(5, 40).put("tvUrl", "https://ranking-edge.example/ranking"));
        ActivityController<MainActivity> first = launch(MainActivity.class);
        SharedPreferences stored = first.get().getSharedPreferences("tv-updater", 0);
        // The fetch runs in the background after launch, so the test idles until revision 5 is
        // stored.
        idleUntil(() -> stored.getLong("revision", 0) == 5);
        first.destroy();
        // Only the next launch uses the stored tvUrl, with the same TV parameters as before.
        assertTrue(loadedUrl(launch(MainActivity.class).get())
                .startsWith("https://ranking-edge.example/ranking?view=tv&client=apk&apk=1&v=1&deviceId="));
    }

    @Test public void fetchTriesCachedUrlsThenDefaultThenBackupAndRefusesUntrustedOrOlder()
            throws Exception {
        JSONObject viaEdge = update(5, 40).put("updateUrls",
                new JSONArray().put("https://ranking-edge.example/ranking?asset=tvUpdate"));
        // At first only the backup host has a manifest, and its update URLs name the edge host;
        // the launch stores it as revision 5.
        publish("ranking-backup.example", viaEdge);
        MainActivity activity = launch(MainActivity.class).get();
        SharedPreferences stored = activity.getSharedPreferences("tv-updater", 0);
        idleUntil(() -> stored.getLong("revision", 0) == 5);

        // Edge now has revision 7 and the default host has 6. The stored 7 shows the cached edge
        // URL is tried first.
        publish("ranking-edge.example", update(7, 40));
        publish("ranking-cloud.example", update(6, 40));
        check(activity, "软件更新\n当前版本：V40\n已是最新版本。");
        assertEquals(7, stored.getLong("revision", 0));

        // Revisions below the stored 7 are refused, so the check ends with the
        // untrusted-information message.
        publish("ranking-edge.example", update(4, 40));
        publish("ranking-cloud.example", update(4, 40));
        press("知道了");
        check(activity, "软件更新\n无法取得可信的更新信息");
        backend.close();
        // The backend restarts signing with the untrusted key, so revision 8 is refused and the
        // stored revision stays 7.
        backend = RankingBackend.start(folder.getRoot(), ReleaseSigning.untrusted());
        publish("ranking-cloud.example", update(8, 40));
        press("关闭");
        check(activity, "软件更新\n无法取得可信的更新信息");
        assertEquals(7, stored.getLong("revision", 0));
    }

    @Test public void updateCheckFromThePageShowsProgressThenTheNewVersion() throws Exception {
        publish("ranking-cloud.example", update(5, 41));
        MainActivity activity = launch(MainActivity.class).get();
        String url = MainActivityTest.openDocument(activity);
        assertEquals("{\"ok\":true}", TvHost.prompt(activity, url, "__POKER_RANKING_APP_UPDATE__",
                "{\"action\":\"check\"}"));
        // One main-looper task shows the progress dialog before any result arrives.
        shadowOf(activity.getMainLooper()).runOneTask();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("检查更新\n正在查询最新版本…", dialog());
        // 12582912 bytes shows as 12.0 MB; the notes sit between the version lines and the install
        // warning.
        idleUntil(() -> String.valueOf(dialog()).equals("发现新版 V41\n当前版本：V40\n新版：V41 · 12.0 MB"
                + "\n\n更快的排行榜\n\n安装会关闭排行榜，请在使用结束后更新。"));
    }

    @Test public void updateCheckTellsUpToDateTooNewSystemOrErrorAndCancelsSilently()
            throws Exception {
        MainActivity activity = launch(MainActivity.class).get();
        // Nothing is published yet, so the first check ends in the network error message.
        check(activity, "软件更新\n无法取得可信的更新信息，请检查网络后重试");
        press("关闭");
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The HTTPS proxy port points at a local socket that accepts but never answers, so the
            // check stays on its progress dialog until cancelled.
            System.setProperty("https.proxyPort", Integer.toString(silent.getLocalPort()));
            menu(activity);
            assertEquals("检查更新\n正在查询最新版本…", dialog());
            // accept waits at most 20 seconds for the app's connection.
            silent.setSoTimeout(20_000);
            try (Socket request = silent.accept()) {
                // Cancel is pressed while the request is still open. Reading to end of stream
                // returns only once the app closes the connection.
                press("取消");
                request.getInputStream().readAllBytes(); // until the app lets the request go
            }
            Thread.sleep(500);
            // After the cancel, no outcome dialog appears.
            idleUntil(() -> dialog() == null);
        }
        backend.close();
        backend = RankingBackend.start(folder.getRoot());
        publish("ranking-cloud.example", update(5, 40));
        check(activity, "软件更新\n当前版本：V40\n已是最新版本。");
        press("知道了");
        // A minSdk one above the running SDK level gives the too-new-system message, and the
        // current version stays usable.
        publish("ranking-cloud.example", update(6, 41).put("minSdk", Build.VERSION.SDK_INT + 1));
        check(activity, "软件更新\n最新版本需要更高的电视系统版本，当前版本仍可继续使用。");
    }

    /** Publishes a real signed APK of this app at version 41 and opens its new-version dialog. */
    private MainActivity offerUpdate(String sha256) throws Exception {
        File apk = new File(folder.getRoot(), "ranking-cloud.example/apk/update.apk");
        apk.getParentFile().mkdirs();
        // The APK is a real signed build at version 41, so the published size and digest are its
        // actual ones unless a digest is passed in.
        byte[] bytes = Files.readAllBytes(ReleaseSigning.updateApk(apk, 41, "V41").toPath());
        publish("ranking-cloud.example", update(5, 41).put("apkSize", bytes.length)
                .put("apkSha256", sha256 == null ? ReleaseSigning.sha256(bytes) : sha256));
        MainActivity activity = launch(MainActivity.class).get();
        // The APK is registered with TvHost together with the .part file in the cache directory,
        // where the download is written.
        TvHost.registerArchive(activity, apk, new File(activity.getCacheDir(), "update.apk.part"));
        check(activity, "发现新版 V41");
        return activity;
    }

    @Test public void downloadVerifiesTheApkThenAsksPermissionAndOpensTheInstaller()
            throws Exception {
        MainActivity activity = offerUpdate(null);
        press("下载更新");
        idleUntil(() -> String.valueOf(dialog()).startsWith("允许安装更新"));
        // The last progress dialog shown is the download one, which must reach 100.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(ProgressDialog.class::isInstance).reduce((first, last) -> last).get();
        assertEquals("下载更新", shadowOf(progress).getTitle());
        assertEquals(100, progress.getProgress());
        // The verified copy sits in the cache directory as verified-update.apk.
        assertTrue(new File(activity.getCacheDir(), "verified-update.apk").isFile());

        press("前往设置");
        ShadowActivity shadow = shadowOf(activity);
        // Pressing the settings button opens the unknown-sources screen for this package.
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.pelralin.pokerrankingtv", settings.getDataString());
        // The test grants install permission before returning RESULT_OK, and the app then starts
        // the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadow.receiveResult(settings, Activity.RESULT_OK, null);

        Intent install = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer gets a content URI for update.apk with read permission granted.
        assertEquals("content://com.pelralin.pokerrankingtv.updates/update.apk", install.getDataString());
        assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A cancelled install keeps the current version and the dialog says so.
        shadow.receiveResult(install, Activity.RESULT_CANCELED, null);
        assertEquals("软件更新\n安装未完成，原版本仍可使用。可重新检查更新后重试。", dialog());
    }

    @Test public void downloadWithAnotherDigestShowsTheErrorAndLeavesNoFile() throws Exception {
        MainActivity activity = offerUpdate("cd".repeat(32));
        press("下载更新");
        // A digest that does not match the APK fails the download.
        idleUntil(() -> String.valueOf(dialog()).equals("软件更新\n安装包不完整或校验失败，请重新下载"));
        // Neither the partial file nor the verified file is left behind.
        assertFalse(new File(activity.getCacheDir(), "update.apk.part").exists());
        assertFalse(new File(activity.getCacheDir(), "verified-update.apk").exists());
    }

    @Test public void belowApi24TheApkGoesThroughAPackageInstallerSession() throws Exception {
        MainActivity activity = offerUpdate(null);
        // SDK_INT is set to 23 for this test and set back to 35 in finally, so later tests see the
        // usual level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            press("下载更新");
            // Robolectric's installer reports a committed session's result at once.
            Intent[] status = {null};
            idleUntil(() -> (status[0] = shadowOf(activity.getApplication())
                    .getNextStartedActivity()) != null);
            // The installer session reports back through UpdateInstallActivity.
            assertEquals(UpdateInstallActivity.class.getName(), status[0].getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // The progress closes once the worker has posted its end.
        idleUntil(() -> dialog() == null);
    }
}
