// Stand-in for the app's release signing identity: the key in stubs/release-signing.p12 (made with
// keytool, alias "release", password "stand-in"). It signs the bundled web content, everything the
// backend stand-in serves and the update APK. Under Robolectric no APK is signed, so install() does
// the host's part: it reports this key's certificate as the app package's one signature.
package com.pelralin.pokerrankingtv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReleaseSigning {
    public static final File KEYSTORE = new File("stubs/release-signing.p12");
    public static final String PASSWORD = "stand-in";

    private final PrivateKey key;
    private final byte[] certificate;

    private ReleaseSigning(PrivateKey key, byte[] certificate) {
        this.key = key;
        this.certificate = certificate;
    }

    public static ReleaseSigning release() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(KEYSTORE)) {
            store.load(input, PASSWORD.toCharArray());
        }
        return new ReleaseSigning((PrivateKey) store.getKey("release", PASSWORD.toCharArray()),
                store.getCertificate("release").getEncoded());
    }

    public PublicKey publicKey() throws Exception {
        return CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey();
    }

    /** A fresh key that the app does not trust. */
    public static ReleaseSigning untrusted() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return new ReleaseSigning(generator.generateKeyPair().getPrivate(), null);
    }

    /** The host's part: Android reports the installed APK's signer in PackageInfo.signatures. */
    public static void install(Context context) throws Exception {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(
                context.getPackageName()).signatures =
                new Signature[] {new Signature(release().certificate)};
    }

    /** The signed envelope the app reads: Base64 payload and SHA256withRSA signature. */
    public String envelope(byte[] payload) throws Exception {
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(payload);
        Base64.Encoder base64 = Base64.getEncoder();
        return new JSONObject().put("algorithm", "SHA256withRSA")
                .put("payload", base64.encodeToString(payload))
                .put("signature", base64.encodeToString(signer.sign())).toString();
    }

    /**
     * The manifest payload of one web content revision: every file under folder but manifest.json,
     * each but HTML pages reachable through the selector made of its path ("tv.js" is "tv-js").
     */
    public static byte[] webContentPayload(long revision, File folder) throws Exception {
        List<String> paths = new ArrayList<>();
        collect(folder, "", paths);
        Collections.sort(paths);
        JSONArray files = new JSONArray();
        for (String path : paths) {
            byte[] data = Files.readAllBytes(new File(folder, path).toPath());
            JSONObject entry = new JSONObject().put("path", path).put("bytes", data.length)
                    .put("sha256", sha256(data)).put("mimeType", mimeType(path));
            if (!path.endsWith(".html")) entry.put("asset", path.replaceAll("[^A-Za-z0-9_-]", "-"));
            files.put(entry);
        }
        return new JSONObject().put("schemaVersion", 1).put("kind", "poker-ranking-web-content")
                .put("packageName", "com.pelralin.pokerrankingtv").put("channel", "ranking39-full")
                .put("bridgeApi", 1).put("minNativeVersionCode", 39).put("entryTv", "tv.html")
                .put("notes", "").put("revision", revision).put("files", files).toString()
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void collect(File folder, String prefix, List<String> paths) {
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File child : children) {
            String path = prefix + child.getName();
            if (child.isDirectory()) collect(child, path + "/", paths);
            else if (!path.equals("manifest.json")) paths.add(path);
        }
    }

    public static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return hex.toString();
    }

    static String mimeType(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "html": return "text/html";
            case "js": return "application/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "webp": return "image/webp";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    /** This app's manifest and resources packed by aapt as another version, signed with the key. */
    public static File updateApk(File out, int versionCode, String versionName) throws Exception {
        run("aapt", "package", "-f", "--replace-version", "--version-code", "" + versionCode,
                "--version-name", versionName, "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res", "-I", System.getProperty("framework.res"),
                "-F", out.getPath());
        run("apksigner", "sign", "--ks", KEYSTORE.getPath(), "--ks-pass", "pass:" + PASSWORD,
                "--v1-signing-enabled", "true", out.getPath());
        return out;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException(command[0] + " failed");
    }

    /** Signs a web content folder's manifest: ReleaseSigning src/main/assets/web-content 1 */
    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        try (FileOutputStream output = new FileOutputStream(new File(folder, "manifest.json"))) {
            output.write(release().envelope(webContentPayload(Long.parseLong(args[1]), folder))
                    .getBytes(StandardCharsets.UTF_8));
        }
    }
}
