/*
 * Parses, checks and stores a signed update campaign that can force an update of the managed
 * package. verify checks the envelope signature with LicenseSignature, decodes the base64url
 * payload and passes it to the constructor, which validates every field and builds a
 * ReleaseManifest for an active campaign. refresh fetches a new envelope, rejects any revision
 * older than the cached one, and atomically replaces the cache file. cached reads that file back
 * and verifies it again on every call. Both static entry points are synchronized on the class, so
 * a read never interleaves with a refresh.
 */
package app.syritix.update;

import android.content.Context;
import android.util.AtomicFile;

import app.syritix.access.LicenseSignature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public final class ReleaseCampaign {
    public static final String ENDPOINT = "https://vendor.example/site-api/update-policy";

    /**
     * Limit on the encoded envelope, counted in characters in verify and in bytes when reading the
     * cache or the network.
     */
    private static final int MAX_BYTES = 24_000;
    public final long revision;
    public final long issuedAt;
    public final long expiresAt;
    public final boolean active;
    public final String id;
    public final long minimum;
    public final JSONObject title;
    public final JSONObject message;
    public final ReleaseManifest release;

    /**
     * Every failed check throws SecurityException through require, and a missing or mistyped field
     * throws from the JSON getters; either way no instance is built and the exception reaches the
     * caller of verify.
     */
    private ReleaseCampaign(JSONObject p) throws Exception {
        require(p.getInt("schema") == 1
                && p.getString("aud").equals("app.syritix.tube.campaign")
                && p.getString("component").equals("manager"));
        revision = p.getLong("revision");
        issuedAt = p.getLong("issuedAt");
        expiresAt = p.getLong("expiresAt");
        // The validity window is at most 24 hours, and issuedAt may be at most 5 minutes ahead of
        // the device clock; for example issuedAt 1_000_000 with expiresAt 86_401_000 passes, but
        // 86_401_001 fails.
        require(revision >= 0
                && issuedAt > 0
                && expiresAt > issuedAt
                && expiresAt - issuedAt <= 86_400_000
                && issuedAt <= System.currentTimeMillis() + 300_000);
        active = p.getBoolean("active");
        id = p.optString("campaignId", "");
        // An inactive campaign needs none of the target fields: minimum becomes 0 and the texts
        // are empty, so requiredFor is false for it.
        minimum = active ? p.getLong("minimumVersionCode") : 0;
        title = active ? p.getJSONObject("title") : new JSONObject();
        message = active ? p.getJSONObject("message") : new JSONObject();
        if (active) {
            // Both language entries must be present, with a title of 1 to 120 characters and a
            // message of 1 to 1600 characters.
            for (String language : new String[]{"ru", "az"}) {
                require(title.getString(language).length() > 0
                        && title.getString(language).length() <= 120
                        && message.getString(language).length() > 0
                        && message.getString(language).length() <= 1_600);
            }
            // The package name and signer hash must equal fixed values; ReleaseGate.verifyApk
            // checks downloaded and installed signers against the same hash string.
            require(p.getString("packageName").equals("app.syritix.tube")
                    && p.getString("certificateSha256").equals(
                    "d3564d8fe81ca0418725aaafa9e8ef027d23730a94c6d80eac7008c1b659f782"));
            long target = p.getLong("targetVersionCode");
            require(minimum > 0 && minimum <= target);
            // The manifest is assembled from campaign fields with a fixed channel and source URL.
            // The sequence is clamped to at least 1, so revision 0 gives sequence 1.
            release = ReleaseManifest.fromVerifiedCampaign(new JSONObject()
                    .put("schema", 1)
                    .put("aud", "app.syritix.tube.update")
                    .put("package", "app.syritix.tube")
                    .put("channel", "stable")
                    .put("sequence", Math.max(1L, revision))
                    .put("versionCode", target)
                    .put("versionName", p.getString("targetVersionName"))
                    .put("sourceUrl", "https://releases.example/updates/releases/campaign/source.zip")
                    .put("apk", new JSONObject()
                            .put("url", p.getString("downloadUrl"))
                            .put("size", p.getLong("bytes"))
                            .put("sha256", p.getString("sha256"))
                            .put("signerSha256", p.getString("certificateSha256"))));
        } else {
            release = null;
        }
    }

    private static void require(boolean valid) {
        if (!valid) throw new SecurityException("UPDATE_CAMPAIGN_INVALID");
    }

    /**
     * Returns true only for an active campaign before expiry when the installed version is below
     * the minimum; with minimum 42, version 41 gives true and version 42 gives false.
     */
    public boolean requiredFor(long versionCode, long now) {
        return active && now < expiresAt && versionCode < minimum;
    }

    /**
     * The signature covers the payload string exactly as received, so the length check and the
     * signature check both run before the payload is decoded. Expiry is not checked here;
     * requiredFor applies it.
     */
    public static ReleaseCampaign verify(String encoded, byte[] publicKeyDer) throws Exception {
        require(encoded.length() <= MAX_BYTES);
        JSONObject signed = new JSONObject(encoded);
        String payload = signed.getString("payload");
        require(LicenseSignature.verify(signed.getString("algorithm"), payload,
                signed.getString("signature"), publicKeyDer));
        return new ReleaseCampaign(new JSONObject(new String(Base64.getUrlDecoder().decode(payload),
                StandardCharsets.UTF_8)));
    }

    /**
     * The file lives in the no-backup directory, so a restored backup cannot bring back an older
     * campaign.
     */
    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "mivo-campaign-v1.json"));
    }

    /**
     * Returns null when the file is missing, exceeds MAX_BYTES (read in 4 KiB chunks), or fails
     * verification. An expired campaign still loads; requiredFor ignores it.
     */
    static synchronized ReleaseCampaign cached(Context context, byte[] key) {
        try (InputStream stream = file(context).openRead()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4_096];
            int read;
            while ((read = stream.read(buffer)) >= 0) {
                if (output.size() + read > MAX_BYTES) return null;
                output.write(buffer, 0, read);
            }
            return verify(output.toString("UTF-8"), key);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Any failure, whether network, signature, field check or rollback, returns the previous
     * cached campaign, which is null if there is none.
     */
    static synchronized ReleaseCampaign refresh(
            Context context,
            byte[] key,
            ReleaseGate.Fetch fetch
    ) {
        ReleaseCampaign previous = cached(context, key);
        try {
            String encoded = new String(fetch.get(
                    ENDPOINT + "?check=" + System.currentTimeMillis(), MAX_BYTES),
                    StandardCharsets.UTF_8);
            ReleaseCampaign current = verify(encoded, key);
            // Rollback guard: a revision lower than the cached one is rejected, and an equal
            // revision passes only if it matches the content checked below.
            require(previous == null || current.revision >= previous.revision);
            // A republished revision must not change its content.
            if (previous != null && current.revision == previous.revision) {
                require(current.active == previous.active
                        && current.minimum == previous.minimum
                        && current.id.equals(previous.id));
                if (current.active) {
                    require(current.release.sha256.equals(previous.release.sha256)
                            && current.release.versionCode == previous.release.versionCode);
                }
            }
            // The exact received text is written, not a re-serialized form, so cached can verify
            // the signature again later.
            AtomicFile atom = file(context);
            FileOutputStream output = null;
            try {
                output = atom.startWrite();
                output.write(encoded.getBytes(StandardCharsets.UTF_8));
                atom.finishWrite(output);
            } catch (Exception error) {
                if (output != null) atom.failWrite(output);
                throw error;
            }
            return current;
        } catch (Exception ignored) {
            return previous;
        }
    }
}
