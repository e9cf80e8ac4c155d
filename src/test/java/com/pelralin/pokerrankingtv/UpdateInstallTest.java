/*
 * Checks the update install path under Robolectric. A content provider at the updates authority
 * exposes the cached verified APK read-only, and UpdateInstallActivity handles the
 * PackageInstaller status it is started with. The first test writes five bytes to the cache file
 * and reads them back through the content URI. It also checks the single query row and that every
 * write or other path is refused. The second test drives the activity through status() for
 * pending, success and failure, and reads the dialog and presses its button through TvHost.
 */
package com.pelralin.pokerrankingtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;

import com.pelralin.pokerrankingtv.stubs.TvHost;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateInstallTest {
    @Test public void installerReadsOnlyTheVerifiedApkThroughTheProvider() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] apk = {1, 2, 3, 4, 5};
        // The provider serves this cache file under the URI path update.apk, so the file name and
        // the URI name differ.
        Files.write(new File(context.getCacheDir(), "verified-update.apk").toPath(), apk);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse("content://com.pelralin.pokerrankingtv.updates/update.apk");
        assertArrayEquals(apk, resolver.openInputStream(uri).readAllBytes());
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // Column 0 holds a fixed display name, not the cache file's name, and column 1 holds
            // the byte count, 5 for this array.
            assertEquals("poker-clock-update.apk", cursor.getString(0));
            assertEquals(5, cursor.getLong(1));
        }
        // Opening the served path for writing fails too, so the provider only reads.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        // A ".part" sibling is refused, so only the exact update.apk path resolves.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(
                Uri.parse("content://com.pelralin.pokerrankingtv.updates/update.apk.part")));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
    }

    /**
     * Builds the activity with the extras a PackageInstaller status callback carries and runs
     * setup(), so the status is already handled when it returns; confirmation may be null.
     */
    private static UpdateInstallActivity status(int status, Intent confirmation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateInstallActivity.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, confirmation);
        return Robolectric.buildActivity(UpdateInstallActivity.class, intent).setup().get();
    }

    @Test public void installStatusConfirmsRestartsOrExplainsTheFailure() {
        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        UpdateInstallActivity pending = status(PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation);
        // Pending user action starts the system confirmation intent as given, then the activity
        // finishes.
        assertEquals(confirmation, shadowOf(pending).getNextStartedActivity());
        assertTrue(pending.isFinishing());

        UpdateInstallActivity success = status(PackageInstaller.STATUS_SUCCESS, null);
        Intent main = shadowOf(success).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Success starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP set, checked as a nonzero bit,
        // and finishes.
        assertNotEquals(0, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(success.isFinishing());

        UpdateInstallActivity failure = status(PackageInstaller.STATUS_FAILURE_STORAGE, null);
        // A failure shows a dialog, reported as title and message joined by a newline, and the
        // activity finishes only after its button is pressed.
        assertEquals("软件更新\n更新未完成，原版本仍可使用。请允许安装未知应用并检查存储空间后重试。", TvHost.dialog());
        TvHost.press("关闭");
        assertTrue(failure.isFinishing());
        // A pending status without a confirmation intent has nothing to start, so it shows its own
        // dialog instead.
        status(PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        assertEquals("软件更新\n无法打开系统安装确认，请检查电视的安装权限。", TvHost.dialog());
    }
}
