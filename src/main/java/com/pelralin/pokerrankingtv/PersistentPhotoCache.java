/*
 * Keeps downloaded photos on disk under a byte budget, with one subdirectory per 64-hex scope and
 * each photo stored as a key.image file plus a key.meta record of its size and SHA-256 hex. get
 * serves a file only after validating it against its record. Otherwise it downloads through the
 * Downloader into .part files, checks length and digest, syncs them and renames them into place.
 * makeRoom evicts the least recently modified images, and touch refreshes that time on each hit.
 * The verified map caches a size-and-time stamp per image so unchanged files are not rehashed.
 */
package com.pelralin.pokerrankingtv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PersistentPhotoCache {

    /**
     * Default budget of 1024 × 1024 × 1024 = 1073741824 bytes, also reported by the bridge when it
     * has no cache.
     */
    static final long DEFAULT_MAX_BYTES = 1024L * 1024L * 1024L;

    private final File directory;
    private final long maxBytes;
    private final Downloader downloader;
    private final SpaceProbe space;
    /**
     * Maps an image's absolute path to the stamp it had when its digest last matched its meta
     * record. The entry is trusted only while the stamp still matches, and it is dropped whenever
     * the files are removed.
     */
    private final Map<String, String> verified = new HashMap<>();

    PersistentPhotoCache(File directory, long maxBytes, Downloader downloader) throws IOException {
        this(directory, maxBytes, downloader, dir -> dir.getUsableSpace());
    }

    PersistentPhotoCache(File directory, long maxBytes, Downloader downloader,
                         SpaceProbe space) throws IOException {
        this.space = space;
        this.directory = directory.getCanonicalFile();
        this.maxBytes = maxBytes;
        this.downloader = downloader;
        // A non-positive budget fails construction, as does a path that is neither a directory nor
        // creatable. Because && binds tighter than ||, mkdirs is only tried when the path is not
        // already a directory.
        if (maxBytes <= 0 || !this.directory.isDirectory() && !this.directory.mkdirs()) {
            throw new IOException("Photo directory unavailable");
        }
        // Deletes .part files left by a download that stopped before its rename, only inside
        // subdirectories named by a 64-hex scope. Any leftover that cannot be deleted makes
        // construction fail.
        for (File scope : children(this.directory)) {
            if (!scope.isDirectory() || !isKey(scope.getName())) continue;
            for (File child : children(scope)) {
                if (child.getName().matches("[0-9a-f]{64}\\.(image|meta)\\.part")) {
                    remove(child);
                }
            }
        }
    }

    /**
     * Accepts lowercase 64-hex only, the form hex gives a SHA-256 digest, so it validates scopes,
     * keys and the digest line of a meta record alike.
     */
    static boolean isKey(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    static boolean isImage(String type) {
        return "image/jpeg".equals(type) || "image/png".equals(type)
                || "image/webp".equals(type);
    }

    long maxBytes() {
        return maxBytes;
    }

    /**
     * Predicts whether get could keep this photo. It is never possible when the photo exceeds the
     * budget. Otherwise it is true if an image of the right length with a meta of at most 128
     * bytes already exists (content is not rehashed here), or if usable space covers the size plus
     * 1 MiB, the same margin makeRoom demands.
     */
    boolean canPersist(Photo photo) {
        if (photo.size > maxBytes) {
            return false;
        }
        File image = new File(new File(directory, photo.scope), photo.key + ".image");
        File meta = new File(new File(directory, photo.scope), photo.key + ".meta");
        return image.isFile() && image.length() == photo.size
                && meta.isFile() && meta.length() <= 128
                || space.availableBytes(directory) >= photo.size + 1024L * 1024L;
    }

    /**
     * Cancellation is polled before any work, on each copied chunk and after each commit step. Any
     * throw leaves neither .part files nor a half-saved pair behind.
     */
    synchronized File get(Photo photo, Cancellation cancellation) throws IOException {
        cancelled(cancellation);
        if (photo.size > maxBytes) {
            throw new IOException("Photo exceeds local capacity");
        }
        File scope = new File(directory, photo.scope);
        if (!scope.isDirectory() && !scope.mkdirs()) {
            throw new IOException("Photo directory unavailable");
        }
        File image = new File(scope, photo.key + ".image");
        File meta = new File(scope, photo.key + ".meta");
        // A validated hit only refreshes the image's timestamp, making it the newest candidate in
        // eviction order.
        if (valid(image, meta, photo.size)) {
            cancelled(cancellation);
            touch(image, meta);
            return image;
        }
        // Anything at the final names that failed validation is deleted first, so the later
        // renames never have to replace an existing file.
        remove(image);
        remove(meta);
        verified.remove(image.getAbsolutePath());
        if (photo.url == null || photo.url.length() == 0) {
            throw new IOException("Photo download URL unavailable");
        }
        // Space is freed before the download using the declared size, since the real length is
        // only known as bytes arrive.
        makeRoom(photo.size);
        File imagePart = new File(scope, photo.key + ".image.part");
        File metaPart = new File(scope, photo.key + ".meta.part");
        boolean committed = false;
        try {
            MessageDigest digest = digest();
            long copied = 0;
            try (InputStream input = downloader.open(photo.url);
                 FileOutputStream output = new FileOutputStream(imagePart)) {
                byte[] buffer = new byte[32768];
                int read;
                // The running count is checked before writing, so an oversized body fails as soon
                // as it passes the size. For example, with size 1000 and 600-byte chunks, the
                // second chunk reaches 1200 and throws without being written.
                while ((read = input.read(buffer)) != -1) {
                    cancelled(cancellation);
                    copied += read;
                    if (copied > photo.size) {
                        throw new IOException("Photo size mismatch");
                    }
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
                if (copied != photo.size) {
                    throw new IOException("Incomplete photo");
                }
                // The image is synced before the meta record exists, and the meta is synced before
                // either rename, so a complete meta file always follows an image already on disk.
                output.getFD().sync();
            }
            cancelled(cancellation);
            // The record is two lines, the decimal size then the digest. A four-digit size gives 4
            // + 1 + 64 + 1 = 70 bytes, within the 128-byte limit valid enforces.
            String record = photo.size + "\n" + hex(digest.digest()) + "\n";
            try (FileOutputStream output = new FileOutputStream(metaPart)) {
                output.write(record.getBytes("UTF-8"));
                output.getFD().sync();
            }
            // The image is renamed before the meta; if the meta rename fails, the finally block
            // deletes the already renamed image too.
            if (!imagePart.renameTo(image) || !metaPart.renameTo(meta)) {
                throw new IOException("Cannot save photo");
            }
            cancelled(cancellation);
            committed = true;
            touch(image, meta);
            return image;
        } finally {
            remove(imagePart);
            remove(metaPart);
            if (!committed) {
                remove(image);
                remove(meta);
                verified.remove(image.getAbsolutePath());
            }
        }
    }

    /**
     * Runs cheap checks first (exact image length, meta at most 128 bytes), then the cached stamp.
     * Only on a stamp miss is the meta parsed and the whole image rehashed, and a match is cached
     * for the next call.
     */
    private boolean valid(File image, File meta, long size) throws IOException {
        if (!image.isFile() || image.length() != size
                || !meta.isFile() || meta.length() > 128) {
            return false;
        }
        String stamp = stamp(image, meta);
        if (stamp.equals(verified.get(image.getAbsolutePath()))) {
            return true;
        }
        String expectedSize;
        String expectedDigest;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(meta), "UTF-8"))) {
            expectedSize = reader.readLine();
            expectedDigest = reader.readLine();
        }
        // The size line must be exactly the decimal size and the digest line lowercase 64-hex. A
        // missing line reads as null and fails both tests.
        if (!Long.toString(size).equals(expectedSize) || !isKey(expectedDigest)) {
            return false;
        }
        MessageDigest digest = digest();
        try (FileInputStream input = new FileInputStream(image)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        if (!hex(digest.digest()).equals(expectedDigest)) {
            return false;
        }
        verified.put(image.getAbsolutePath(), stamp);
        return true;
    }

    /**
     * Bumping the image's modification time changes its stamp, so the cache entry is rewritten to
     * stop the next valid call from rehashing.
     */
    private void touch(File image, File meta) {
        image.setLastModified(System.currentTimeMillis());
        verified.put(image.getAbsolutePath(), stamp(image, meta));
    }

    /**
     * Totals every .image file across scopes, then deletes the least recently modified until used
     * plus requested fits the budget, taking each matching .meta and stamp along. For example,
     * with a 1024 MiB budget, 1000 MiB used and 50 MiB requested, the total is 1050, so old images
     * go until used is at most 974 MiB. Usable disk space must also cover requested plus 1 MiB.
     */
    private void makeRoom(long requested) throws IOException {
        List<File> images = new ArrayList<>();
        long used = 0;
        for (File scope : children(directory)) {
            if (!scope.isDirectory() || !isKey(scope.getName())) continue;
            for (File file : children(scope)) {
                if (!file.isFile() || !file.getName().matches("[0-9a-f]{64}\\.image")) {
                    continue;
                }
                images.add(file);
                used += file.length();
            }
        }
        Collections.sort(images, (first, second) ->
                Long.compare(first.lastModified(), second.lastModified()));
        for (File image : images) {
            if (used + requested <= maxBytes) break;
            long size = image.length();
            // Only a successful delete lowers the total. An undeletable file still counts, and if
            // the budget is still unmet the check below throws.
            if (image.delete()) {
                used -= size;
                remove(new File(image.getParentFile(),
                        image.getName().replace(".image", ".meta")));
                verified.remove(image.getAbsolutePath());
            }
        }
        if (used + requested > maxBytes
                || space.availableBytes(directory) < requested + 1024L * 1024L) {
            throw new IOException("Insufficient photo storage");
        }
    }

    /**
     * Built from the length and modification time of both files, so any rewrite or touch of either
     * changes it.
     */
    private static String stamp(File image, File meta) {
        return image.length() + ":" + image.lastModified() + ":"
                + meta.length() + ":" + meta.lastModified();
    }

    /**
     * listFiles returns null for a missing or unreadable directory; treating that as empty lets
     * both scans skip it.
     */
    private static File[] children(File directory) {
        File[] values = directory.listFiles();
        return values == null ? new File[0] : values;
    }

    /**
     * A missing file is accepted; only a failed delete of an existing file throws.
     */
    private static void remove(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot replace photo file");
        }
    }

    private static void cancelled(Cancellation cancellation) throws IOException {
        if (cancellation.cancelled()) {
            throw new IOException("Photo session changed");
        }
    }

    private static MessageDigest digest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception ex) {
            throw new IOException("SHA-256 unavailable", ex);
        }
    }

    /**
     * Each byte is masked to 0..255 and printed as two lowercase digits with a fixed locale, so a
     * 32-byte digest yields the 64 characters isKey expects.
     */
    private static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        for (byte item : value) {
            result.append(String.format(Locale.US, "%02x", item & 0xff));
        }
        return result.toString();
    }

    /**
     * Opens the body for a photo URL; get reads it to the end and closes it.
     */
    interface Downloader {
        InputStream open(String url) throws IOException;
    }

    interface Cancellation {
        boolean cancelled();
    }

    /**
     * Reports usable bytes for the cache directory; the shorter constructor uses
     * File.getUsableSpace.
     */
    interface SpaceProbe {
        long availableBytes(File directory);
    }

    /**
     * Scope and key must be lowercase 64-hex because they become a directory name and file stem
     * directly. Size must be positive and the type JPEG, PNG or WebP. The URL is unchecked and may
     * be null or empty, which only get rejects, and only when it must download.
     */
    static final class Photo {
        final String scope;
        final String key;
        final long size;
        final String mimeType;
        final String url;

        Photo(String scope, String key, long size, String mimeType, String url) {
            if (!isKey(scope) || !isKey(key) || size <= 0 || !isImage(mimeType)) {
                throw new IllegalArgumentException("Invalid photo");
            }
            this.scope = scope;
            this.key = key;
            this.size = size;
            this.mimeType = mimeType;
            this.url = url;
        }
    }
}
