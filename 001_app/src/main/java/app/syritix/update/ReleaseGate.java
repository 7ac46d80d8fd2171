/*
 * Decides whether the managed package must or may update, then downloads and verifies the update
 * APK. check fetches the signed stable manifest and the campaign, falling back to the on-disk
 * caches when offline or on failure. policy merges the two into a Snapshot in which a present
 * campaign overrides the requirement. download resumes a partial file through transfer using HTTP
 * ranges and retries transport errors. verifyApk then checks size, SHA-256, package, version and
 * signers before the file is renamed to its final name. CACHE_LOCK guards the manifest cache, and
 * download is synchronized on the class.
 */
package app.syritix.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public final class ReleaseGate {
    public static final String ENDPOINT = "https://vendor.example/updates/stable.json";
    private static final int MAX_BYTES = 24_000;
    /**
     * Total transport tries per download call, counted across failed transfers.
     */
    private static final int MAX_TRANSPORT_ATTEMPTS = 3;
    /**
     * Held across read, compare and write of the manifest cache, so two checks cannot accept
     * manifests out of order.
     */
    private static final Object CACHE_LOCK = new Object();

    /**
     * Byte fetcher used by both check paths; limit bounds the body size. The production
     * implementation is fetch.
     */
    interface Fetch {
        byte[] get(String url, int limit) throws Exception;
    }

    public interface Progress {
        void update(long copied, long total);
    }

    /**
     * Result of a check: which release applies, whether the update is required or merely allowed,
     * whether the data came from cache, and an error code that is empty on success.
     */
    public static final class Snapshot {
        public final ReleaseCampaign campaign;
        public final ReleaseManifest release;
        public final boolean required;
        public final boolean allowed;
        public final boolean offline;
        public final String error;

        /**
         * Manifest-only result: a release required for this version gives required true and
         * allowed false, and a null release gives both false.
         */
        Snapshot(ReleaseManifest release, long version, boolean offline, String error) {
            this.campaign = null;
            this.release = release;
            required = release != null && release.requiredFor(version);
            allowed = release != null && !required;
            this.offline = offline;
            this.error = error;
        }

        /**
         * When a campaign is present, its requiredFor replaces the manifest's requirement and
         * allowed becomes its negation. Its release replaces the manifest's only when it is
         * active, so an inactive campaign keeps the manifest release, with required false and
         * allowed true.
         */
        Snapshot(Snapshot base, ReleaseCampaign campaign, long version) {
            this.campaign = campaign;
            release = campaign != null && campaign.active ? campaign.release : base.release;
            offline = base.offline;
            error = base.error;
            required = campaign == null
                    ? base.required
                    : campaign.requiredFor(version, System.currentTimeMillis());
            allowed = campaign == null ? base.allowed : !required;
        }
    }

    /**
     * Reads the installed version again, using 0 if the package is missing.
     */
    private static Snapshot policy(Context context, Snapshot base, ReleaseCampaign campaign) {
        return new Snapshot(base, campaign, versionOrZero(context));
    }

    /**
     * Uses the long version code on API 28 and later, otherwise the int versionCode; throws if the
     * package is not installed.
     */
    public static long installedVersion(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo("app.syritix.tube", 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
    }

    private static AtomicFile cacheFile(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "mivo-release-v1.json"));
    }

    /**
     * Reads the PEM asset (at most 4096 bytes), strips the header, footer and all whitespace, and
     * base64-decodes the rest into the DER key.
     */
    private static byte[] key(Context context) throws Exception {
        String pem;
        try (InputStream input = context.getAssets().open("mivo/license-public-key.pem")) {
            pem = new String(readBounded(input, 4_096), "UTF-8");
        }
        return Base64.getDecoder().decode(pem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", ""));
    }

    /**
     * Returns null when the file is missing, oversized or fails manifest verification.
     */
    private static ReleaseManifest cachedManifest(Context context, byte[] key) {
        synchronized (CACHE_LOCK) {
            try (InputStream input = cacheFile(context).openRead()) {
                return ReleaseManifest.verify(
                        new String(readBounded(input, MAX_BYTES), "UTF-8"), key);
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    private static ReleaseManifest cachedManifest(Context context) {
        try {
            return cachedManifest(context, key(context));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Offline view built only from the caches; if the key or the installed version cannot be read,
     * it returns an empty snapshot with UPDATE_CHECK_FAILED.
     */
    public static Snapshot cached(Context context) {
        try {
            return policy(context, new Snapshot(cachedManifest(context), installedVersion(context),
                    true, ""), ReleaseCampaign.cached(context, key(context)));
        } catch (Exception ignored) {
            return new Snapshot(null, 0, true, "UPDATE_CHECK_FAILED");
        }
    }

    /**
     * Loads the key and version first, so a failure there drops to the cache fallback in the catch
     * block. The manifest and the campaign use the same online decision.
     */
    public static Snapshot check(Context context) {
        try {
            byte[] key = key(context);
            long version = installedVersion(context);
            ConnectivityManager network = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = network.getNetworkCapabilities(network.getActiveNetwork());
            // An unvalidated network is only tried when nothing is cached yet.
            boolean online = capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    || cachedManifest(context, key) == null);
            Snapshot base = check(context, key, version, online, ReleaseGate::fetch);
            ReleaseCampaign campaign = online
                    ? ReleaseCampaign.refresh(context, key, ReleaseGate::fetch)
                    : ReleaseCampaign.cached(context, key);
            return policy(context, base, campaign);
        } catch (Exception ignored) {
            // Fallback keeps any cached release and campaign but marks the result offline with an
            // error.
            Snapshot base = cached(context);
            return policy(context, new Snapshot(base.release,
                    versionOrZero(context), true, "UPDATE_CHECK_FAILED"), base.campaign);
        }
    }

    /**
     * Offline, this returns the cached manifest without touching the network. Online, the manifest
     * must verify and pass acceptAfter against the cached one before it is stored. Any failure
     * yields the cached manifest marked UPDATE_CHECK_FAILED.
     */
    static Snapshot check(Context context, byte[] key, long version, boolean online, Fetch fetch) {
        if (!online) return new Snapshot(cachedManifest(context, key), version, true, "");
        try {
            String encoded = new String(fetch.get(
                    ENDPOINT + "?check=" + System.currentTimeMillis(), MAX_BYTES), "UTF-8");
            ReleaseManifest manifest = ReleaseManifest.verify(encoded, key);
            synchronized (CACHE_LOCK) {
                manifest.acceptAfter(cachedManifest(context, key));
                AtomicFile cache = cacheFile(context);
                FileOutputStream output = null;
                try {
                    output = cache.startWrite();
                    output.write(encoded.getBytes("UTF-8"));
                    cache.finishWrite(output);
                } catch (Exception error) {
                    if (output != null) cache.failWrite(output);
                    throw error;
                }
            }
            return new Snapshot(manifest, version, false, "");
        } catch (Exception ignored) {
            return new Snapshot(cachedManifest(context, key),
                    version, true, "UPDATE_CHECK_FAILED");
        }
    }

    private static long versionOrZero(Context context) {
        try {
            return installedVersion(context);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Redirects are not followed, so any 3xx response fails in fetch, which accepts only 200. The
     * timeouts are 6 s to connect and 12 s per read.
     */
    private static HttpsURLConnection connection(String url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(6_000);
        connection.setReadTimeout(12_000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "MIVO-Tube-Update/1");
        return connection;
    }

    private static byte[] fetch(String url, int limit) throws Exception {
        HttpsURLConnection connection = connection(url);
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("UPDATE_HTTP");
            }
            try (InputStream input = connection.getInputStream()) {
                return readBounded(input, limit);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Throws as soon as the total would pass the limit; with limit 24000, after 16384 bytes a full
     * 8192-byte read makes 24576 and fails, while exactly 24000 is accepted.
     */
    private static byte[] readBounded(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8_192];
        int read;
        while ((read = input.read(buffer)) >= 0) {
            if (output.size() + read > limit) throw new IOException("UPDATE_SIZE");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static String hash(byte[] value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    /**
     * Produces two lowercase hex digits per byte, matching the lowercase hashes it is compared
     * with.
     */
    private static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        for (byte item : value) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return builder.toString();
    }

    /**
     * Checks run from cheapest to costliest: size, full-file SHA-256, archive package data,
     * archive signer, then installed signer. Each failure throws a SecurityException with a
     * distinct code.
     */
    public static void verifyApk(Context context, File file, ReleaseManifest manifest)
            throws Exception {
        if (file.length() != manifest.size) throw new SecurityException("UPDATE_APK_SIZE");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65_536];
            int read;
            while ((read = input.read(buffer)) >= 0) digest.update(buffer, 0, read);
        }
        if (!hex(digest.digest()).equals(manifest.sha256)) {
            throw new SecurityException("UPDATE_APK_HASH");
        }
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags);
        // Rejects an archive that cannot be parsed, needs a newer SDK, is not newer than the
        // installed version, has another package name, or whose version code differs from the
        // manifest.
        if (info == null
                || info.applicationInfo == null
                || info.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
                || manifest.versionCode <= installedVersion(context)
                || !"app.syritix.tube".equals(info.packageName)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode) != manifest.versionCode) {
            throw new SecurityException("UPDATE_APK_PACKAGE");
        }
        // The archive must have exactly one signer, and that certificate's SHA-256 must equal the
        // fixed hash.
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()
                : info.signatures;
        if (signatures == null || signatures.length != 1
                || !hash(signatures[0].toByteArray())
                .equals("d3564d8fe81ca0418725aaafa9e8ef027d23730a94c6d80eac7008c1b659f782")) {
            throw new SecurityException("UPDATE_APK_SIGNER");
        }
        // The installed package must carry the same single signer, so an update is only offered
        // between builds from one certificate.
        PackageInfo installed = context.getPackageManager().getPackageInfo("app.syritix.tube", flags);
        Signature[] current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.signingInfo.getApkContentsSigners()
                : installed.signatures;
        if (current.length != 1
                || !hash(current[0].toByteArray())
                .equals("d3564d8fe81ca0418725aaafa9e8ef027d23730a94c6d80eac7008c1b659f782")) {
            throw new SecurityException("UPDATE_INSTALLED_SIGNER");
        }
    }

    /**
     * Returns a verified APK named after the version code, reusing an earlier verified copy.
     * Progress always ends with size of size.
     */
    public static synchronized File download(
            Context context,
            ReleaseManifest manifest,
            Progress progress
    ) throws Exception {
        Context application = context.getApplicationContext();
        File directory = new File(application.getFilesDir(), "mivo/updates");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("UPDATE_STORAGE");
        }
        File verified = new File(directory, manifest.versionCode + ".apk");
        // A stored copy that no longer verifies, for example once the installed version has caught
        // up, is deleted and downloaded again.
        if (verified.isFile()) {
            try {
                verifyApk(application, verified, manifest);
                progress.update(manifest.size, manifest.size);
                return verified;
            } catch (Exception error) {
                if (!verified.delete()) throw new IOException("UPDATE_STORAGE", error);
            }
        }
        // The hash in the partial file's name stops bytes for one build from being resumed into a
        // different build with the same version code.
        File partial = new File(directory, manifest.versionCode + "-"
                + manifest.sha256 + ".part.apk");
        if (partial.length() > manifest.size && !partial.delete()) {
            throw new IOException("UPDATE_STORAGE");
        }
        // Each pass opens a new connection and resumes from the current length. A failed pass
        // counts as one attempt, and the third failure is thrown.
        for (int attempt = 0; partial.length() < manifest.size; attempt++) {
            long done = partial.length();
            // Keep 64 MiB free beyond the remaining download.
            if (directory.getUsableSpace() < manifest.size - done + 64L * 1024 * 1024) {
                throw new IOException("UPDATE_STORAGE");
            }
            HttpsURLConnection connection = connection(manifest.url);
            try {
                transfer(connection, partial, manifest.size, progress);
            } catch (InterruptedIOException error) {
                // An interrupt of this thread is rethrown at once instead of retried.
                if (Thread.currentThread().isInterrupted()
                        || attempt + 1 >= MAX_TRANSPORT_ATTEMPTS) throw error;
            } catch (IOException error) {
                if (attempt + 1 >= MAX_TRANSPORT_ATTEMPTS) throw error;
            } finally {
                connection.disconnect();
            }
        }
        try {
            // A failed verification deletes the partial file, so the next call starts from zero.
            verifyApk(application, partial, manifest);
        } catch (Exception error) {
            partial.delete();
            throw error;
        }
        if (!partial.renameTo(verified)) throw new IOException("UPDATE_STORAGE");
        progress.update(manifest.size, manifest.size);
        return verified;
    }

    /**
     * Appends one HTTP response to the partial file. It throws IOException on any mismatch, so
     * download can retry.
     */
    static void transfer(
            HttpsURLConnection connection,
            File partial,
            long size,
            Progress progress
    ) throws IOException {
        long offset = partial.length();
        connection.setRequestProperty("Accept-Encoding", "identity");
        // Resumes from the current file length; an empty file gets no Range header and expects
        // 200.
        if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
        int code = connection.getResponseCode();
        if (code == HttpsURLConnection.HTTP_PARTIAL) {
            // The reply must cover exactly the rest of the file: offset 1000 with size 5000 needs
            // "bytes 1000-4999/5000". A 206 for offset 0 is refused.
            String expected = "bytes " + offset + "-" + (size - 1) + "/" + size;
            if (offset == 0 || !expected.equals(connection.getHeaderField("Content-Range"))) {
                throw new IOException("UPDATE_APK_RANGE");
            }
        } else if (code == HttpsURLConnection.HTTP_OK) {
            // Full body: restart the file from the beginning.
            offset = 0;
        } else throw new IOException("UPDATE_HTTP");
        // An unknown length (-1) is tolerated; the loop and the final check still enforce the
        // exact size.
        long content = connection.getContentLengthLong();
        if (content >= 0 && content != size - offset) {
            throw new IOException("UPDATE_APK_SIZE");
        }
        try (InputStream input = connection.getInputStream();
             OutputStream output = new FileOutputStream(partial, offset > 0)) {
            byte[] buffer = new byte[65_536];
            int read;
            long lastUpdate = 0;
            progress.update(offset, size);
            while ((read = input.read(buffer)) >= 0) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }
                // Refuses bytes beyond the expected size instead of writing them.
                if (read > size - offset) throw new IOException("UPDATE_APK_SIZE");
                output.write(buffer, 0, read);
                offset += read;
                long now = SystemClock.elapsedRealtime();
                // Report at most every 100 ms, and always at completion.
                if (offset == size || now - lastUpdate >= 100) {
                    progress.update(offset, size);
                    lastUpdate = now;
                }
            }
            // A short body raises EOFException, an IOException, so download counts it as a
            // transport failure and resumes.
            if (offset != size) throw new EOFException("UPDATE_APK_INCOMPLETE");
        }
    }

    private ReleaseGate() {
    }
}
