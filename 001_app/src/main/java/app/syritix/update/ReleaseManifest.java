/*
 * Turns a signed update manifest into checked fields. verify caps the text and checks the
 * signature over the still-encoded payload, then decodes the payload and lets the constructor
 * reject a wrong audience, version, APK limit or URL origin. Each failed check throws
 * SecurityException carrying a short code. acceptAfter then compares a new manifest with the last
 * accepted one to block rollback or reuse.
 */
package app.syritix.update;

import app.syritix.access.LicenseSignature;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/** Signed release manifest for app updates, validated before it is used. */
public final class ReleaseManifest {
    public static final String PACKAGE = "app.syritix.tube";
    public static final String SIGNER = "d3564d8fe81ca0418725aaafa9e8ef027d23730a94c6d80eac7008c1b659f782";
    public final long sequence, versionCode, size;
    public final String versionName, url, sha256, sourceUrl;

    private ReleaseManifest(JSONObject p) throws Exception {
        require(p.getInt("schema")==1 && p.getString("aud").equals("app.syritix.tube.update") &&
                p.getString("package").equals(PACKAGE) && p.getString("channel").equals("stable"), "UPDATE_AUDIENCE");
        sequence = p.getLong("sequence"); versionCode = p.getLong("versionCode");
        versionName = p.getString("versionName");
        // versionName needs two to four dot-separated numbers and an optional suffix, so
        // 1.2.3-beta passes but 1 or v1.2 fail.
        require(sequence > 0 && versionCode > 0 && versionCode <= 2_100_000_000L && versionName.matches(
                "[0-9]+(?:\\.[0-9]+){1,3}(?:[-.][A-Za-z0-9.]+)?"), "UPDATE_VERSION");
        JSONObject apk = p.getJSONObject("apk");
        url = apk.getString("url"); size = apk.getLong("size"); sha256 = apk.getString("sha256");
        sourceUrl = p.getString("sourceUrl");
        // Size is capped at 450 MiB, which is 471,859,200 bytes, and the digest must be 64
        // lowercase hex characters.
        require(size > 0 && size <= 450L*1024*1024 && sha256.matches("[a-f0-9]{64}") &&
                apk.getString("signerSha256").equals(SIGNER), "UPDATE_APK");
        require(approvedUrl(url) && approvedUrl(sourceUrl), "UPDATE_ORIGIN");
    }
    private static void require(boolean ok, String code) { if (!ok) throw new SecurityException(code); }
    /**
     * Only plain https URLs on the two listed hosts and path prefixes pass. User info, a port, a
     * query, a fragment, any percent escape or any '..' in the path, or a parse error, gives
     * false.
     */
    public static boolean approvedUrl(String raw) {
        try {
            URI u = new URI(raw);
            String host = u.getHost(), path = u.getRawPath();
            if (!"https".equals(u.getScheme()) || u.getRawUserInfo()!=null || u.getPort()!=-1 || u.getFragment()!=null ||
                    u.getRawQuery()!=null || path==null || path.contains("%") || path.contains("..")) return false;
            return ("releases.example".equals(host) && (path.startsWith("/updates/releases/") || path.equals("/site-api/apk/download"))) ||
                    ("assets.example".equals(host) && path.startsWith("/assets/mivo-tube/"));
        } catch (Exception e) { return false; }
    }
    public static ReleaseManifest verify(String text, byte[] key) throws Exception {
        require(text.length() <= 24_000, "UPDATE_SIZE");
        JSONObject envelope = new JSONObject(text); String payload = envelope.getString("payload");
        require(LicenseSignature.verify(envelope.getString("algorithm"), payload, envelope.getString("signature"), key),
                "UPDATE_SIGNATURE");
        return new ReleaseManifest(new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)));
    }
    /** Builds a manifest from a payload whose signature was already checked by the caller. */
    static ReleaseManifest fromVerifiedCampaign(JSONObject payload) throws Exception {
        return new ReleaseManifest(payload);
    }
    /**
     * A null previous means nothing was accepted yet. Otherwise neither number may drop, a reused
     * sequence must repeat the same release, and a reused versionCode must keep its digest and
     * size. Example: previous sequence 5 and version 10, then sequence 6 with version 10 and a new
     * sha256 throws UPDATE_VERSION_REUSE.
     */
    public void acceptAfter(ReleaseManifest previous) {
        if (previous == null) return;
        require(sequence >= previous.sequence && versionCode >= previous.versionCode, "UPDATE_ROLLBACK");
        if (sequence == previous.sequence) require(versionCode == previous.versionCode && sha256.equals(previous.sha256)
                && url.equals(previous.url) && size == previous.size, "UPDATE_SEQUENCE_REUSE");
        if (versionCode == previous.versionCode) require(sha256.equals(previous.sha256) && size == previous.size,
                "UPDATE_VERSION_REUSE");
    }
    /** True when the installed version is older than this release. */
    public boolean requiredFor(long installed) { return installed < versionCode; }
}
