/*
 * Checks a signed update description for this package and turns it into final fields. verify
 * bounds the sizes, checks an SHA256withRSA signature over the raw bytes, then hands the decoded
 * JSON to parse. The constructor reads every field, and parse then rejects the result unless each
 * value is in range and every URL passes the HTTPS helpers. Callers pass the last accepted
 * revision so an older config is refused, while an equal revision is still accepted.
 */
package com.pelralin.pokerrankingtv;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvUpdateManifest {
    static final String PACKAGE = "com.pelralin.pokerrankingtv";
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes, the inclusive upper bound for apkSize.
     */
    static final long MAX_APK_BYTES = 100L * 1024L * 1024L;

    final long revision;
    final int versionCode, minSdk;
    final String versionName, apkUrl, apkSha256, notes, tvUrl;
    final long apkSize;
    final List<String> updateUrls;

    static TvUpdateManifest verify(byte[] configBytes, byte[] signature,
            PublicKey trustedKey, long previousRevision) throws Exception {
        if (configBytes.length > 32768 || signature.length > 1024)
            throw new IllegalArgumentException("更新配置过大");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(trustedKey);
        verifier.update(configBytes);
        // The signature covers the exact bytes and is checked before any JSON parsing, so unsigned
        // content never reaches parse.
        if (!verifier.verify(signature))
            throw new IllegalArgumentException("更新配置签名校验失败");
        return parse(new JSONObject(new String(configBytes, StandardCharsets.UTF_8)), previousRevision);
    }

    static TvUpdateManifest parse(JSONObject json, long previousRevision) throws Exception {
        TvUpdateManifest result = new TvUpdateManifest(json);
        // Missing or mistyped fields have already thrown in the constructor, so this only checks
        // ranges. For example, minSdk must lie in 21..100 and apkSha256 must be 64 hex digits of
        // either case.
        if (json.getInt("schemaVersion") != 1
                || !PACKAGE.equals(json.getString("packageName"))
                || result.revision <= 0 || result.revision < previousRevision
                || result.versionCode < 1 || result.minSdk < 21 || result.minSdk > 100
                || result.versionName.isEmpty() || result.versionName.length() > 80
                || result.notes.length() > 4000
                || result.apkSize < 1 || result.apkSize > MAX_APK_BYTES
                || !result.apkSha256.matches("[0-9a-fA-F]{64}")
                || !isHttps(result.apkUrl) || !isTvBase(result.tvUrl)
                || result.updateUrls.isEmpty() || result.updateUrls.size() > 3)
            throw new IllegalArgumentException("更新配置无效或已过期");
        for (String url : result.updateUrls)
            if (!isUpdateUrl(url)) throw new IllegalArgumentException("更新地址无效");
        return result;
    }

    private TvUpdateManifest(JSONObject json) throws Exception {
        revision = json.getLong("revision");
        versionCode = json.getInt("versionCode");
        versionName = json.getString("versionName");
        minSdk = json.getInt("minSdk");
        apkSize = json.getLong("apkSize");
        apkUrl = json.getString("apkUrl");
        apkSha256 = json.getString("apkSha256");
        notes = json.optString("notes", "");
        tvUrl = json.getString("tvUrl");
        updateUrls = new ArrayList<>();
        JSONArray urls = json.getJSONArray("updateUrls");
        for (int i = 0; i < urls.length(); i++) updateUrls.add(urls.getString(i));
    }

    static boolean isHttps(String value) {
        if (value == null || value.length() > 2048) return false;
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null) return false;
            int port = uri.getPort();
            return port == -1 || port == 443;
        } catch (Exception error) { return false; }
    }

    static boolean isTvBase(String value) {
        if (!isHttps(value)) return false;
        // URI.create cannot throw here because isHttps has already parsed the same string.
        URI uri = URI.create(value);
        return "/ranking".equals(uri.getRawPath()) && uri.getRawQuery() == null;
    }

    static boolean isUpdateUrl(String value) {
        if (!isHttps(value)) return false;
        URI uri = URI.create(value);
        // Path and query are compared raw and exactly, so a query such as "asset=tvUpdate&x=1" or
        // a percent-encoded path is refused.
        return "/ranking".equals(uri.getRawPath())
                && "asset=tvUpdate".equals(uri.getRawQuery());
    }
}
