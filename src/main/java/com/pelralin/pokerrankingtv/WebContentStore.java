/*
 * Keeps signed web-content revisions in numbered folders under a root directory and chooses which
 * one a session should serve, falling back to the bundled copy when no stored revision loads and
 * verifies. A small state file records the active, previous, pending and trial ("attempt")
 * revisions plus a floor that a staged revision must exceed. stage builds a new revision in a
 * temporary folder and renames it into place as pending. The next beginSession promotes pending to
 * a trial, markHealthy confirms it and markFailed reverts it. Every state decision rereads the
 * file under a process-wide lock, and cleanup deletes folders that no state field or open session
 * still uses.
 */
package com.pelralin.pokerrankingtv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

final class WebContentStore {
    /**
     * Static, so every store in the process shares one lock for state-file and folder changes.
     */
    private static final Object FILE_LOCK = new Object();
    /**
     * Counts open sessions per root path plus revision, so cleanup keeps a folder while any
     * instance still serves from it.
     */
    private static final Map<String, Integer> PINS = new HashMap<>();
    /**
     * Paths of stage folders still being filled, so cleanup run by another call leaves them alone.
     */
    private static final Set<String> STAGING = new HashSet<>();
    private final File root;
    private final Bundle bundled;
    private final ManifestReader reader;
    /**
     * Cached copy only; each decision reloads it with readState first.
     */
    private State state;
    private Bundle session;
    /**
     * Set once releaseSession has run, so the pin count is never decremented twice by this
     * instance.
     */
    private boolean released;

    WebContentStore(File root, Bundle bundled, ManifestReader reader)
            throws IOException {
        // Canonical form makes inside() prefix checks and pinKey strings line up for every path
        // built from root.
        this.root = root.getCanonicalFile();
        this.bundled = bundled;
        this.reader = reader;
        if (!this.root.isDirectory() && !this.root.mkdirs()) throw new IOException(
                "Cannot create resource store");
        // Throws nothing for a missing or corrupt state file; readState then starts from the
        // bundled revision.
        state = readState();
    }

    synchronized long floor() {
        return state.floor;
    }

    /**
     * Returns the same bundle on repeat calls. When active is missing or corrupt it tries
     * previous, and if that fails too the bundled bundle is served with active reset to 0.
     */
    synchronized Bundle beginSession() throws Exception {
        if (session != null) return session;
        synchronized (FILE_LOCK) {
            state = readState();
            // An attempt that was never confirmed healthy rolls back to the previous revision.
            if (state.attempt != 0L) {
                // Example: active 7, previous 5, attempt 7 becomes active 5, previous 0, attempt
                // 0.
                if (state.active == state.attempt) state.active = state.previous;
                state.previous = state.attempt = 0L;
            }
            Bundle selectedBundle = load(state.active);
            // load returns null for revision 0 and anything not newer than the bundled copy, so
            // such values fall through to the bundled bundle.
            if (selectedBundle == null) {
                selectedBundle = load(state.previous);
                state.active = selectedBundle == null ? 0L : selectedBundle.manifest.revision;
                state.previous = 0L;
            }
            if (state.pending > 0L) {
                Bundle candidate = load(state.pending);
                // Example: bundled 3, active 5, pending 9 gives previous 5, active 9 and attempt
                // 9. A pending 4 is dropped because it is not above 5.
                if (candidate != null && candidate.manifest.revision > Math.max(bundled.manifest.revision, state.active)) {
                    state.previous = state.active;
                    state.active = state.pending;
                    // Marks the promoted revision as on trial; if no markHealthy arrives before
                    // the next beginSession, the check at the start of this method rolls it back.
                    state.attempt = state.active;
                    selectedBundle = candidate;
                }
                // Cleared in both cases, so a rejected pending revision is not tried again.
                state.pending = 0L;
            }
            saveState();
            session = selectedBundle == null ? bundled : selectedBundle;
            String key = pinKey(session.manifest.revision);
            PINS.put(key, PINS.containsKey(key) ? PINS.get(key) + 1 : 1);
            // Runs after the pin is added, so the folder just selected cannot be deleted here.
            cleanup();
            return session;
        }
    }

    synchronized void markHealthy(Bundle bundle) throws IOException {
        synchronized (FILE_LOCK) {
            state = readState();
            // Only the bundle object this instance handed out counts, and only while it is still
            // the recorded trial.
            if (bundle == session && state.active == bundle.manifest.revision && state.attempt == state.active) {
                state.attempt = 0L;
                saveState();
            }
        }
    }

    synchronized void markFailed(Bundle bundle) throws IOException {
        synchronized (FILE_LOCK) {
            state = readState();
            // Reverts even a confirmed revision, as long as it is still active; previous and
            // attempt are then cleared.
            if (bundle == session && state.active == bundle.manifest.revision) {
                state.active = state.previous;
                state.previous = state.attempt = 0L;
                saveState();
            }
        }
    }

    synchronized void releaseSession() {
        synchronized (FILE_LOCK) {
            if (session == null || released) return;
            String key = pinKey(session.manifest.revision);
            Integer count = PINS.get(key);
            if (count != null && count > 1) PINS.put(key, count - 1);
            else PINS.remove(key);
            released = true;
        }
    }

    /**
     * Builds a revision from a signed envelope, taking each file from the current session, the
     * bundled copy or the source, in that order. On success it becomes pending and the new floor.
     */
    void stage(byte[] envelope, Source source) throws Exception {
        if (envelope.length > WebContentManifest.MAX_ENVELOPE_BYTES) throw new IOException(
                "Resource manifest too large");
        WebContentManifest manifest;
        Bundle active;
        synchronized (this) {
            synchronized (FILE_LOCK) {
                state = readState();
            }
            // The reader receives the current floor as its minimum; the explicit check below still
            // rejects a revision equal to or below it.
            manifest = reader.read(envelope, state.floor);
            if (manifest.revision <= state.floor) throw new IllegalArgumentException(
                    "Resource revision is not newer");
            // Snapshot of this instance's session, read under the instance lock, used for file
            // reuse outside it.
            active = session;
        }
        // A random UUID name is 36 hex digits and hyphens, which matches the pattern cleanup uses
        // to spot leftover stage folders.
        File stage = owned(".stage-" + UUID.randomUUID());
        boolean committed = false;
        synchronized (FILE_LOCK) {
            if (!stage.mkdir()) throw new IOException("Cannot stage resources");
            STAGING.add(stage.getPath());
        }
        try {
            for (WebContentManifest.Entry entry : manifest.files) {
                File out = inside(stage, entry.path);
                File folder = out.getParentFile();
                if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException(
                        "Cannot create resource folder");
                // Files whose size and digest match an existing bundle are copied locally instead
                // of downloaded.
                if (copyMatching(active, entry, out)) continue;
                if (copyMatching(bundled, entry, out)) continue;
                copyVerified(source.open(entry.path), out, entry);
            }
            // Written after all files have passed verification; load and readState later read the
            // revision from this file.
            writeSynced(inside(stage, "manifest.json"), envelope);
            synchronized (this) {
                synchronized (FILE_LOCK) {
                    // Rechecked under the lock because another stage may have committed a newer
                    // revision while files were copied.
                    state = readState();
                    if (manifest.revision <= state.floor) throw new IllegalArgumentException(
                            "Resource revision superseded");
                    File permanent = owned(Long.toString(manifest.revision));
                    if (permanent.exists()) throw new IOException(
                            "Resource version already exists");
                    // The rename is the commit point: before it the folder has a stage name that
                    // cleanup may delete, after it a revision name.
                    if (!stage.renameTo(permanent)) throw new IOException(
                            "Cannot commit resource files");
                    committed = true;
                    long oldPending = state.pending;
                    long oldFloor = state.floor;
                    state.pending = manifest.revision;
                    state.floor = manifest.revision;
                    // If the state cannot be saved, the in-memory pending and floor revert to
                    // their old values before the error propagates.
                    try {
                        saveState();
                        cleanup();
                    } catch (IOException e) {
                        state.pending = oldPending;
                        state.floor = oldFloor;
                        throw e;
                    }
                }
            }
        } finally {
            synchronized (FILE_LOCK) {
                try {
                    // Only an uncommitted stage is deleted; the STAGING entry is always removed,
                    // even if deletion throws.
                    if (!committed) deleteOwned(stage);
                } finally {
                    STAGING.remove(stage.getPath());
                }
            }
        }
    }

    /**
     * Returns false when the path is absent in that bundle, size or digest differ, or the copy
     * fails verification, so the caller tries the next source.
     */
    private boolean copyMatching(Bundle source, WebContentManifest.Entry entry, File out)
            throws IOException {
        if (source == null) return false;
        WebContentManifest.Entry old = source.manifest.byPath.get(entry.path);
        if (old == null || old.bytes != entry.bytes || !old.sha256.equals(entry.sha256)) return false;
        try {
            copyVerified(source.open(entry.path), out, entry);
            return true;
        } catch (IOException e) {
            // Removes a partly written file; if it cannot be removed the whole stage fails rather
            // than continuing.
            if (out.exists() && !out.delete()) throw new IOException(
                    "Cannot replace damaged cached resource");
            return false;
        }
    }

    /**
     * Streams into the file while counting and hashing; the stream is closed even on failure.
     */
    static void copyVerified(InputStream input, File out, WebContentManifest.Entry entry)
            throws IOException {
        if (input == null) throw new IOException("Missing resource stream");
        try (InputStream source = input; FileOutputStream output = new FileOutputStream(out)) {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (Exception e) {
                throw new IOException(e);
            }
            byte[] buffer = new byte[16_384];
            long bytes = 0;
            for (;;) {
                int count = source.read(buffer);
                if (count == -1) break;
                // A zero-length read adds nothing, so it simply loops.
                if (count == 0) continue;
                bytes += count;
                // Aborts as soon as the count passes the declared size, instead of reading a
                // longer stream to the end.
                if (bytes > entry.bytes) throw new IOException(
                        "Resource exceeds declared length");
                digest.update(buffer, 0, count);
                output.write(buffer, 0, count);
            }
            if (bytes != entry.bytes || !entry.sha256.equals(WebContentManifest.hex(digest.digest()))) throw new IOException(
                    "Resource size or digest mismatch");
            // Flushes to disk before returning, so the later folder rename publishes fully written
            // files.
            output.getFD().sync();
        }
    }

    /**
     * Any read, parse or verification failure yields null, so callers fall back to another
     * revision.
     */
    private Bundle load(long revision) {
        if (revision <= bundled.manifest.revision) return null;
        try {
            File folder = owned(Long.toString(revision));
            byte[] envelope = readBounded(new FileInputStream(inside(folder,
                    "manifest.json")), WebContentManifest.MAX_ENVELOPE_BYTES);
            // Minimum 0 because a stored revision can legitimately sit below the current floor.
            WebContentManifest manifest = reader.read(envelope, 0L);
            // The folder name must equal the revision inside its own manifest.
            if (manifest.revision != revision) return null;
            for (WebContentManifest.Entry entry : manifest.files)
                verifyFile(inside(folder, entry.path), entry);
            // Files are read later straight from the revision folder, still through inside() path
            // checks.
            return new Bundle(manifest, envelope, name -> new FileInputStream(inside(
                    folder, name)));
        } catch (Exception e) {
            return null;
        }
    }

    private static void verifyFile(File file, WebContentManifest.Entry entry) throws Exception {
        // The length check runs first, so a wrong-sized file is rejected without hashing it.
        if (!file.isFile() || file.length() != entry.bytes) throw new IOException(
                "Missing resource file");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16_384];
            for (int count; (count = input.read(buffer)) != -1; )
                digest.update(buffer, 0, count);
        }
        if (!entry.sha256.equals(WebContentManifest.hex(digest.digest()))) throw new IOException(
                "Corrupt resource file");
    }

    /**
     * Tries state.json first and state.backup second, stopping at the first that parses; a failed
     * attempt resets every field, so values are never mixed between the two files.
     */
    private State readState() throws IOException {
        State value = new State(bundled.manifest.revision);
        for (String name : new String[] {"state.json", "state.backup"}) {
            try {
                JSONObject object = new JSONObject(new String(readBounded(new FileInputStream(
                        owned(name)), 4096), StandardCharsets.UTF_8));
                value.active = WebContentManifest.integer(object, "active", 0L,
                        WebContentManifest.MAX_REVISION);
                value.previous = WebContentManifest.integer(object, "previous", 0L,
                        WebContentManifest.MAX_REVISION);
                value.pending = WebContentManifest.integer(object, "pending", 0L,
                        WebContentManifest.MAX_REVISION);
                value.attempt = WebContentManifest.integer(object, "attempt", 0L,
                        WebContentManifest.MAX_REVISION);
                // The floor is never below the bundled revision.
                value.floor = Math.max(bundled.manifest.revision, WebContentManifest
                        .integer(object, "floor", 0L, WebContentManifest.MAX_REVISION));
                break;
            } catch (Exception ignored) {
                value = new State(bundled.manifest.revision);
            }
        }
        // Committed revision folders raise the floor even if the state file lags behind.
        File[] candidates = root.listFiles();
        if (candidates != null) for (File candidate : candidates) {
            // Only names of 1 to 16 digits with no leading zero count as revision folders, which
            // always fits in a long.
            if (!candidate.getName().matches("[1-9][0-9]{0,15}")) continue;
            try {
                byte[] envelope = readBounded(new FileInputStream(inside(owned(
                        candidate.getName()), "manifest.json")),
                        WebContentManifest.MAX_ENVELOPE_BYTES);
                WebContentManifest manifest = reader.read(envelope, 0L);
                if (Long.toString(manifest.revision).equals(candidate.getName()))
                    value.floor = Math.max(value.floor, manifest.revision);
            } catch (Exception ignored) {
            }
        }
        return value;
    }

    private String pinKey(long revision) {
        return root.getPath() + File.separator + revision;
    }

    /**
     * Errors on single entries are ignored, so one undeletable folder does not stop the rest.
     */
    private void cleanup() {
        File[] files = root.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            try {
                if (name.matches("\\.stage-[0-9a-f-]{36}") && !STAGING.contains(file.getPath()))
                    deleteOwned(file);
                else if (name.matches("[1-9][0-9]{0,15}")) {
                    long revision = Long.parseLong(name);
                    // A revision folder survives if any of active, previous or pending names it or
                    // any session in the process pins it.
                    if (revision != state.active && revision != state.previous
                            && revision != state.pending && !PINS.containsKey(pinKey(revision)))
                        deleteOwned(file);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes state.pending first, then moves state.json to state.backup and state.pending to
     * state.json. At every step a complete state file exists for readState to find.
     */
    private void saveState() throws IOException {
        try {
            JSONObject object = new JSONObject().put("active", state.active)
                    .put("previous", state.previous).put("pending", state.pending)
                    .put("attempt", state.attempt).put("floor", state.floor);
            File current = owned("state.json");
            File backup = owned("state.backup");
            File replacement = owned("state.pending");
            writeSynced(replacement, object.toString().getBytes(StandardCharsets.UTF_8));
            if (current.exists()) {
                if (backup.exists() && !backup.delete()) throw new IOException(
                        "Cannot rotate resource state");
                if (!current.renameTo(backup)) throw new IOException(
                        "Cannot preserve resource state");
            }
            if (!replacement.renameTo(current)) {
                // Puts the backup back as state.json when the new file could not take its place.
                if (!current.exists() && backup.exists()) backup.renameTo(current);
                throw new IOException("Cannot commit resource state");
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private File owned(String name) throws IOException {
        return inside(root, name);
    }

    // Rejects paths that leave the parent directory or pass through links.
    private static File inside(File parent, String child) throws IOException {
        // Absolute and canonical forms must be equal, so a path through any symbolic link fails,
        // as does one resolving outside parent.
        File joined = new File(parent, child).getAbsoluteFile();
        File canonical = joined.getCanonicalFile();
        String root = parent.getCanonicalPath() + File.separator;
        if (!canonical.getPath().startsWith(root) || !canonical.equals(joined)) throw new IOException(
                "Resource path escaped its directory");
        return joined;
    }

    private void deleteOwned(File file) throws IOException {
        // Accepts only direct children of root, rebuilt by name and compared with the given file.
        File checked = owned(file.getName());
        if (!checked.equals(file.getAbsoluteFile())) throw new IOException(
                "Invalid staging directory");
        deleteTree(checked);
    }

    private static void deleteTree(File file) throws IOException {
        // A link is removed as a link; its target is never walked or deleted.
        if (!file.getCanonicalFile().equals(file.getAbsoluteFile())) {
            if (!file.delete()) throw new IOException("Cannot remove resource link");
            return;
        }
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        if (file.exists() && !file.delete()) throw new IOException(
                "Cannot remove incomplete resource");
    }

    /**
     * Fails once the total would pass the limit; example: limit 4096 and 4097 bytes in total
     * throws.
     */
    static byte[] readBounded(InputStream input, int limit) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8_192];
            for (int count; (count = source.read(buffer)) != -1; ) {
                if (output.size() + count > limit) throw new IOException(
                        "Resource exceeds limit");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private static void writeSynced(File file, byte[] value) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(value);
            output.getFD().sync();
        }
    }

    /**
     * All fields hold revision numbers, with 0 meaning none.
     */
    private static final class State {
        long active;
        long previous;
        long pending;
        long attempt;
        long floor;

        State(long floor) {
            this.floor = floor;
        }
    }

    interface ManifestReader {
        /**
         * minimum is the floor the caller passes; the store uses 0 when reloading revisions it
         * already committed.
         */
        WebContentManifest read(byte[] envelope, long minimum) throws Exception;
    }

    /**
     * Opens the content of a file named by its manifest path.
     */
    interface Source {
        InputStream open(String path) throws IOException;
    }

    /**
     * A verified manifest, its raw signed envelope and a way to open its files.
     */
    static final class Bundle {
        final WebContentManifest manifest;
        final byte[] envelope;
        private final Source source;

        Bundle(WebContentManifest manifest, byte[] envelope, Source source) {
            this.manifest = manifest;
            // Kept as a private copy so later changes to the caller's array do not affect it.
            this.envelope = envelope.clone();
            this.source = source;
        }

        InputStream open(String path) throws IOException {
            // Only paths declared in the manifest can be opened.
            if (!manifest.byPath.containsKey(path)) throw new IOException(
                    "Undeclared resource");
            return source.open(path);
        }

        String document() throws IOException {
            // The read is capped at MAX_HTML_BYTES (8 MiB). The document must contain exactly one
            // "<head>".
            String value = new String(readBounded(open("tv.html"),
                    (int) WebContentManifest.MAX_HTML_BYTES),
                    StandardCharsets.UTF_8);
            int first = value.indexOf("<head>");
            // The second search starts one past the first match, so an exact duplicate tag fails.
            if (first < 0 || value.indexOf("<head>", first + 1) >= 0) throw new IOException(
                    "Invalid local document");
            return value;
        }
    }
}
