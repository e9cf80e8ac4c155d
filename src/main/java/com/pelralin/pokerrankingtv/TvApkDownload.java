/*
 * Copies a downloaded APK from input to output, checking it against an expected size and SHA-256
 * hex, reporting whole-percent progress and polling cancellation on each chunk. It throws if the
 * size is out of range, exceeded or short, or if the digest differs, and output may already hold
 * bytes when it does.
 */
package com.pelralin.pokerrankingtv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class TvApkDownload {

    interface Progress {
        void update(int percent);
    }

    interface Cancellation {
        boolean cancelled();
    }

    static void copyVerified(InputStream input, OutputStream output, long expectedSize,
                             String expectedSha256, Cancellation cancellation,
                             Progress progress) throws Exception {
        if (expectedSize <= 0 || expectedSize > TvUpdateManifest.MAX_APK_BYTES) {
            throw new IOException("安装包大小无效");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32768];
        long total = 0;
        int lastPercent = -1;
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (cancellation.cancelled()) throw new IOException("下载已取消");
            total += read;
            // Checked before writing, so no more than expectedSize bytes ever reach the output.
            if (total > expectedSize) throw new IOException("安装包大小校验失败");
            output.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            // An update fires only when the integer percent changes. For example, with
            // expectedSize 200, 3 bytes give 1 and 4 bytes give 2. A value of 100 can be reported
            // before the final digest check fails.
            int percent = (int) (total * 100L / expectedSize);
            if (percent != lastPercent) {
                progress.update(percent);
                lastPercent = percent;
            }
        }
        if (cancellation.cancelled()) throw new IOException("下载已取消");
        StringBuilder actual = new StringBuilder();
        for (byte value : digest.digest()) {
            actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        // The comparison ignores case, so an uppercase expected digest matches the lowercase hex
        // built above.
        if (total != expectedSize
                || !actual.toString().equalsIgnoreCase(expectedSha256)) {
            throw new IOException("安装包不完整或校验失败，请重新下载");
        }
    }
}
