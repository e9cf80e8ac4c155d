/*
 * Checks for, downloads, verifies and installs updates of the running app, and supplies the TV
 * base address that routing uses. A signed envelope is fetched from a list of update URLs,
 * verified against the public key of the app's own signing certificate, and persisted before it
 * replaces the cached manifest. A user-started check leads to a version dialog, a size-checked and
 * hash-checked download into the cache directory, an archive check against the installed package,
 * and then the system installer. Network and file work runs on one worker thread; dialogs and the
 * busy flag are touched on the UI thread through ui(). The hosting activity must forward results
 * to onActivityResult and call close when done.
 */
package com.pelralin.pokerrankingtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class TvAppUpdater {
  static final String DEFAULT_TV_BASE = "https://ranking-tv.example/ranking";
  static final String DEFAULT_UPDATE_URL = "https://ranking-cloud.example/ranking?asset=tvUpdate";
  static final String BACKUP_UPDATE_URL = "https://ranking-backup.example/ranking?asset=tvUpdate";
  static final int REQUEST_PERMISSION = 2801;
  static final int REQUEST_INSTALL = 2802;

  /**
   * Used for dialogs, the cache directory, the package manager and posting work back to the UI
   * thread.
   */
  private final Activity activity;
  private final SharedPreferences preferences;
  /**
   * Snapshot of the installed package with signatures; it is the reference for version codes and
   * for the signature comparison in verifyApk.
   */
  private final PackageInfo installed;
  private final PublicKey releaseKey;
  /**
   * One thread, so fetches, downloads and session writes run in submission order and never
   * overlap.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * The volatile flags are written on the UI thread and polled inside the worker's loops, so a
   * cancel is seen between buffer reads.
   */
  private volatile boolean disposed;
  private volatile boolean cancelled;
  /**
   * busy, awaitingPermission, progress, dialog and ready are only used on the UI thread, from
   * public calls, dialog callbacks and ui() actions.
   */
  private boolean busy;
  private boolean awaitingPermission;
  private ProgressDialog progress;
  private AlertDialog dialog;
  /**
   * Holds the connection in flight so the cancel button or close can disconnect it from the UI
   * thread and unblock a read on the worker.
   */
  private volatile HttpURLConnection connection;
  /**
   * Written by the worker after a manifest is persisted and read on the UI thread by tvBase, hence
   * volatile.
   */
  private volatile TvUpdateManifest cached;
  /**
   * Manifest whose APK has passed every check and sits at apkFile(); beginInstall refuses to run
   * without it.
   */
  private TvUpdateManifest ready;

  TvAppUpdater(Activity activity) throws Exception {
    this.activity = activity;
    this.preferences = activity.getSharedPreferences("tv-updater", Context.MODE_PRIVATE);
    this.installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
    // Only the first signature is turned into the verification key, while verifyApk compares the
    // full signature arrays.
    byte[] installedCertificate = installed.signatures[0].toByteArray();
    CertificateFactory factory = CertificateFactory.getInstance("X.509");
    releaseKey = factory.generateCertificate(new ByteArrayInputStream(installedCertificate)).getPublicKey();
    // The stored envelope is verified again at startup, so a manifest that fails decode leaves
    // cached null and tvBase falls back to the default.
    String envelope = preferences.getString("envelope", "");
    if (!envelope.isEmpty()) {
      try {
        cached = decode(envelope);
      } catch (Exception ignored) {
        // A corrupted cache is never a trust anchor. The cloud response is verified again before use.
      }
    }
    // Registers the cached manifest's TV address with the URL policy before any network refresh
    // has happened.
    authorizeCachedEndpoint();
  }

  String capabilities() {
    // versionName goes through JSONObject.quote so quotes or backslashes in it cannot break the
    // JSON text, while versionCode is written as a bare number.
    return "{\"supported\":true,\"versionCode\":" + installed.versionCode +
      ",\"versionName\":" + JSONObject.quote(installed.versionName) + "}";
  }

  String tvBase() {
    // Reads the volatile field once so the null test and the returned value come from the same
    // manifest.
    TvUpdateManifest current = cached;
    // Until a verified manifest exists, the built-in TV base is used.
    return current == null ? DEFAULT_TV_BASE : current.tvUrl;
  }

  void refreshRouting() {
    // Runs on the worker, so a background refresh queues behind any check or download already in
    // progress.
    worker.execute(() -> {
      try {
        fetchLatest();
      } catch (Exception ignored) {
        // Current cache or the built-in TV base remains authoritative.
      }
    });
  }

  private void authorizeCachedEndpoint() {
    TvUpdateManifest current = cached;
    if (current != null) {
      AllowedRankingUrlPolicy.setVerifiedTvBase(current.tvUrl);
    }
  }

  private TvUpdateManifest decode(String envelopeText) throws Exception {
    // Size guard before parsing: anything over 64 KiB characters is rejected without building a
    // JSONObject.
    if (envelopeText.length() > 64 * 1024) throw new IOException("更新配置过大");
    JSONObject envelope = new JSONObject(envelopeText);
    byte[] payload = Base64.decode(envelope.getString("payload"), Base64.NO_WRAP);
    byte[] signature = Base64.decode(envelope.getString("signature"), Base64.NO_WRAP);
    // The last persisted revision is passed along with the key, so verification receives the
    // revision saved with the previous accepted envelope.
    return TvUpdateManifest.verify(payload, signature, releaseKey, preferences.getLong("revision", 0));
  }

  private TvUpdateManifest fetchLatest() throws Exception {
    // LinkedHashSet keeps insertion order and drops duplicates: URLs from the cached manifest are
    // tried first, then the default, then the backup, and a URL already listed by the manifest is
    // not tried twice.
    Set<String> urls = new LinkedHashSet<>();
    TvUpdateManifest previous = cached;
    if (previous != null) urls.addAll(previous.updateUrls);
    urls.add(DEFAULT_UPDATE_URL);
    urls.add(BACKUP_UPDATE_URL);
    Exception lastError = null;
    for (String url : urls) {
      // Cancellation is checked before each attempt so a cancelled check stops without waiting for
      // another timeout.
      if (disposed || cancelled) throw new IOException("操作已取消");
      try {
        String envelope = new String(readSmall(url), StandardCharsets.UTF_8);
        TvUpdateManifest manifest = decode(envelope);
        // commit writes synchronously, so the envelope and revision are on disk before the
        // in-memory cache and URL policy change; a failed save counts as a failed attempt and the
        // next URL is tried.
        boolean saved = preferences.edit().putString("envelope", envelope).putLong("revision", manifest.revision).commit();
        if (!saved) throw new IOException("无法保存更新配置，请检查电视存储空间");
        cached = manifest;
        authorizeCachedEndpoint();
        return manifest;
      } catch (Exception error) {
        lastError = error;
      }
    }
    // The last failure is chained as the cause, but only this message reaches the error dialog.
    throw new IOException("无法取得可信的更新信息，请检查网络后重试", lastError);
  }

  private HttpURLConnection open(String url, int timeout) throws Exception {
    // Only HTTPS URLs are opened, as judged by TvUpdateManifest.isHttps.
    if (!TvUpdateManifest.isHttps(url)) throw new IOException("更新地址不安全");
    HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
    // Published before the request is made so a cancel during connect or the response-code wait
    // can disconnect it.
    connection = request;
    // Redirects are not followed, so a 3xx reply falls into the non-200 branch below and the URL
    // counts as failed.
    request.setInstanceFollowRedirects(false);
    request.setConnectTimeout(timeout);
    request.setReadTimeout(timeout);
    request.setRequestProperty("User-Agent", "PokerRankingTV/" + installed.versionCode);
    // Asking for identity encoding keeps the byte counts read here equal to what the server sends,
    // which the size limits and the APK size check rely on.
    request.setRequestProperty("Accept-Encoding", "identity");
    request.setRequestProperty("Cache-Control", "no-cache");
    // getResponseCode sends the request and blocks until headers arrive; any status other than 200
    // fails.
    if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
      request.disconnect();
      throw new IOException("下载服务暂不可用");
    }
    return request;
  }

  private byte[] readSmall(String url) throws Exception {
    // A 5000 ms connect and read timeout keeps each manifest URL attempt short.
    HttpURLConnection request = open(url, 5000);
    try (InputStream input = request.getInputStream();
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int count;
      while ((count = input.read(buffer)) != -1) {
        if (disposed || cancelled) throw new IOException("操作已取消");
        // The limit is checked before writing: with 64512 bytes already read and a 4096-byte
        // chunk, 68608 exceeds 65536 and the read stops.
        if (output.size() + count > 64 * 1024) throw new IOException("更新配置过大");
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    } finally {
      // Disconnecting and clearing the shared field happens on success, failure and cancel alike.
      request.disconnect();
      connection = null;
    }
  }

  void check() {
    // Ignores a second request while any check, download or legacy install is running; busy is
    // cleared only by endProgress.
    if (busy || disposed) return;
    if (dialog != null) dialog.dismiss();
    busy = true;
    cancelled = false;
    showProgress("检查更新", "正在查询最新版本…", false);
    worker.execute(() -> {
      try {
        TvUpdateManifest latest = fetchLatest();
        ui(() -> {
          endProgress();
          showVersion(latest);
        });
      } catch (Exception error) {
        ui(() -> {
          endProgress();
          // A user cancel ends the progress silently instead of showing the resulting I/O error.
          if (!cancelled) showError(error.getMessage());
        });
      }
    });
  }

  private void showVersion(TvUpdateManifest latest) {
    // An equal or lower version code is reported as up to date, so the manifest can never offer a
    // downgrade.
    if (latest.versionCode <= installed.versionCode) {
      dialog = new AlertDialog.Builder(activity)
        .setTitle("软件更新")
        .setMessage("当前版本：" + installed.versionName + "\n已是最新版本。")
        .setPositiveButton("知道了", null)
        .show();
      return;
    }
    if (latest.minSdk > Build.VERSION.SDK_INT) {
      showError("最新版本需要更高的电视系统版本，当前版本仍可继续使用。");
      return;
    }
    // Locale.ROOT keeps a dot as the decimal mark; for example apkSize 15728640 gives 15728640 /
    // 1048576.0 = 15.0, shown as "15.0 MB".
    String size = String.format(Locale.ROOT, "%.1f MB", latest.apkSize / 1048576.0);
    dialog = new AlertDialog.Builder(activity)
      .setTitle("发现新版 " + latest.versionName)
      .setMessage("当前版本：" + installed.versionName + "\n新版：" + latest.versionName + " · " + size + "\n\n" +
        latest.notes + "\n\n安装会关闭排行榜，请在使用结束后更新。")
      .setNegativeButton("稍后", null)
      .setPositiveButton("下载更新", (dialogDone, which) -> download(latest))
      .show();
  }

  private File apkFile() {
    // Fixed name in the cache directory, so each verified download replaces the previous one.
    return new File(activity.getCacheDir(), "verified-update.apk");
  }

  private void download(TvUpdateManifest latest) {
    if (busy || disposed) return;
    busy = true;
    cancelled = false;
    // Clears any earlier verified package so a failed download cannot leave an older one ready to
    // install.
    ready = null;
    showProgress("下载更新", "正在下载…", true);
    worker.execute(() -> {
      File temp = new File(activity.getCacheDir(), "update.apk.part");
      try {
        // Requires room for two copies plus 5 MiB; for a 20 MiB APK at least 45 MiB must be
        // usable.
        if (activity.getCacheDir().getUsableSpace() < latest.apkSize * 2L + 5L * 1024 * 1024) {
          throw new IOException("电视存储空间不足，请清理空间后重试");
        }
        HttpURLConnection request = open(latest.apkUrl, 20000);
        try (InputStream input = request.getInputStream();
             FileOutputStream output = new FileOutputStream(temp)) {
          // TvApkDownload.copyVerified receives the expected size and SHA-256, a cancellation
          // check, and a progress callback that posts percentages to the dialog on the UI thread.
          TvApkDownload.copyVerified(input, output, latest.apkSize, latest.apkSha256, () -> disposed || cancelled,
            percent -> ui(() -> { if (progress != null) progress.setProgress(percent); }));
          // Flushes the file to storage before it is parsed as an archive and renamed into place.
          output.getFD().sync();
        } finally {
          request.disconnect();
          connection = null;
        }
        verifyApk(temp, latest);
        // Cancellation is checked again after the archive check, so a cancel during parsing keeps
        // the part file from being promoted.
        if (disposed || cancelled) throw new IOException("下载已取消");
        File destination = apkFile();
        if (destination.exists() && !destination.delete()) throw new IOException("无法替换旧安装包");
        // The part file is only renamed to the final name after every check, so apkFile() holds
        // only packages that passed verifyApk.
        if (!temp.renameTo(destination)) throw new IOException("无法保存安装包");
        ui(() -> {
          endProgress();
          // ready is set on the UI thread just before install, matching where beginInstall reads
          // it.
          ready = latest;
          beginInstall();
        });
      } catch (Exception error) {
        // Removes a partial or rejected download whatever the failure was.
        temp.delete();
        ui(() -> {
          endProgress();
          if (!cancelled) showError(error.getMessage());
        });
      }
    });
  }

  private void verifyApk(File file, TvUpdateManifest latest) throws Exception {
    PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(
      file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    // The archive must have this app's package name, exactly the manifest's version code and name,
    // a code above the installed one and the same signature array; on API 24 and above its
    // minSdkVersion must also fit the device.
    if (archive == null || !activity.getPackageName().equals(archive.packageName) ||
      archive.versionCode != latest.versionCode ||
      archive.versionCode <= installed.versionCode ||
      !latest.versionName.equals(archive.versionName) || archive.signatures == null ||
      !Arrays.equals(installed.signatures, archive.signatures) ||
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
        archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)) {
      throw new IOException("安装包版本或应用签名不匹配，已停止安装");
    }
  }

  private void beginInstall() {
    // Guards a later call from onActivityResult, when the cached file may have been cleared.
    if (ready == null || !apkFile().isFile()) {
      showError("安装包已失效，请重新检查更新");
      return;
    }
    // From API 26 the app needs the install-unknown-apps grant; the settings screen is opened and
    // the flow resumes in onActivityResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
      dialog = new AlertDialog.Builder(activity)
        .setTitle("允许安装更新")
        .setMessage("首次更新需要允许本应用安装软件。开启后返回这里继续安装。")
        .setNegativeButton("稍后", null)
        .setPositiveButton("前往设置", (dialogDone, which) -> {
          try {
            // Set before launching so only a result following this request resumes the install.
            awaitingPermission = true;
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + activity.getPackageName())), REQUEST_PERMISSION);
          } catch (Exception error) {
            awaitingPermission = false;
            showError("电视未提供授权入口，请在系统安全设置中允许安装未知应用，再重试更新。");
          }
        })
        .show();
      return;
    }
    // Below API 24 the APK is streamed into a PackageInstaller session instead of being handed
    // over by content URI.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      installLegacySession();
      return;
    }
    try {
      Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
      // The content URI names the package's ".updates" authority; read access goes through the
      // intent flag and ClipData.
      Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
        .setDataAndType(uri, "application/vnd.android.package-archive");
      intent.setClipData(ClipData.newRawUri("APK update", uri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // EXTRA_RETURN_RESULT makes the installer report back, and onActivityResult treats anything
      // other than RESULT_OK as unfinished.
      intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
      activity.startActivityForResult(intent, REQUEST_INSTALL);
    } catch (Exception error) {
      showError("无法打开系统安装器，请检查电视是否允许安装应用。");
    }
  }

  private void installLegacySession() {
    // Skips the request while other work is running, so two sessions are not written at once.
    if (busy) return;
    busy = true;
    cancelled = false;
    showProgress("准备安装", "正在交给系统安装器…", false);
    worker.execute(() -> {
      PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
      int sessionId = -1;
      boolean committed = false;
      try {
        PackageInstaller.SessionParams params =
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(activity.getPackageName());
        // The declared session size is the length of the verified file, which openWrite uses as
        // well.
        params.setSize(apkFile().length());
        sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
          // The write stream must be closed before the session can be committed.
          try (InputStream input = new FileInputStream(apkFile());
               OutputStream output = session.openWrite("base.apk", 0, apkFile().length())) {
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
              if (disposed || cancelled) throw new IOException("安装已取消");
              output.write(buffer, 0, count);
            }
            // fsync makes the written bytes durable in the session before the stream closes and
            // commit runs.
            session.fsync(output);
          }
          if (disposed || cancelled) throw new IOException("安装已取消");
          Intent intent = new Intent(activity, UpdateInstallActivity.class);
          // The session id doubles as the request code so each session gets its own PendingIntent;
          // the outcome is delivered to UpdateInstallActivity.
          PendingIntent pending = PendingIntent.getActivity(
            activity, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
          session.commit(pending.getIntentSender());
          // Marks the hand-off so the finally block leaves a committed session alone and abandons
          // any other created one.
          committed = true;
        }
        ui(this::endProgress);
      } catch (Exception error) {
        ui(() -> {
          endProgress();
          if (!cancelled) showError("系统安装未能启动，请稍后重试。");
        });
      } finally {
        if (sessionId >= 0 && !committed) {
          try { installer.abandonSession(sessionId); }
          catch (Exception ignored) { /* The original failure is more useful. */ }
        }
      }
    });
  }

  void onActivityResult(int requestCode, int resultCode) {
    // Permission results are handled only while a request from beginInstall is pending, and
    // permission is checked again because returning from settings does not prove it was granted.
    if (requestCode == REQUEST_PERMISSION && awaitingPermission) {
      awaitingPermission = false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !activity.getPackageManager().canRequestPackageInstalls()) {
        showError("尚未获得安装权限，可稍后重新检查更新。");
      } else {
        beginInstall();
      }
    } else if (requestCode == REQUEST_INSTALL) {
      // Withdraws the read grant given to the installer once it returns, whatever the outcome.
      activity.revokeUriPermission(Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk"),
        Intent.FLAG_GRANT_READ_URI_PERMISSION);
      if (resultCode != Activity.RESULT_OK) {
        showError("安装未完成，原版本仍可使用。可重新检查更新后重试。");
      }
    }
  }

  private void showProgress(String title, String message, boolean percentage) {
    progress = new ProgressDialog(activity);
    progress.setTitle(title);
    progress.setMessage(message);
    progress.setProgressStyle(percentage ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
    progress.setIndeterminate(!percentage);
    progress.setMax(100);
    // Back cannot dismiss the dialog; the cancel button is the only way out, so busy is always
    // reset through the worker's ui callback.
    progress.setCancelable(false);
    progress.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (dialogDone, which) -> {
      // Setting the flag first means the worker sees a cancel, not a network fault, once the
      // disconnect breaks its blocking read.
      cancelled = true;
      HttpURLConnection request = connection;
      if (request != null) request.disconnect();
    });
    progress.show();
  }

  private void endProgress() {
    // The only place busy is cleared, so each piece of worker work must end by calling this
    // through ui().
    busy = false;
    if (progress != null) progress.dismiss();
    progress = null;
  }

  private void showError(String message) {
    if (dialog != null) dialog.dismiss();
    dialog = new AlertDialog.Builder(activity)
      .setTitle("软件更新")
      .setMessage(message == null ? "更新暂不可用，请稍后重试。" : message)
      .setNegativeButton("关闭", null)
      .setPositiveButton("重新检查", (dialogDone, which) -> check())
      .show();
  }

  private void ui(Runnable action) {
    activity.runOnUiThread(() -> {
      // Results that arrive after close or while the activity is finishing are dropped instead of
      // touching dead dialogs.
      if (!disposed && !activity.isFinishing()) action.run();
    });
  }

  void close() {
    // Flags are set before the disconnect so the worker's loops treat the broken stream as a
    // cancel and post nothing.
    disposed = true;
    cancelled = true;
    HttpURLConnection request = connection;
    if (request != null) request.disconnect();
    // shutdownNow also discards queued tasks such as a pending background refresh.
    worker.shutdownNow();
    if (progress != null) progress.dismiss();
    if (dialog != null) dialog.dismiss();
  }
}
