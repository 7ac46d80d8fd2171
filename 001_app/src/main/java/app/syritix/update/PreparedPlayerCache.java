/*
 * Checks and retains a prepared player APK in app-private storage, and checks the installed
 * player, against a signer digest stored in mivo_player_trust and a JSON marker inside the APK.
 * remember verifies a source APK, copies it under its SHA-256 name and records name, size and hash
 * in ready.json; find reads that record, re-hashes and re-verifies the file, and otherwise tries
 * to retain the installer's last output. Both take LOCK, so copying, recording and reading never
 * interleave.
 */
package app.syritix.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public final class PreparedPlayerCache {
    private static final String TAG = "MIVOPrepared";
    public static final String PLAYER = "app.pelbetix.android.youtube";
    public static final int REQUIRED_SCHEMA = 65;
    /**
     * The 400 MiB limit is checked before the archive is parsed.
     */
    private static final long MAX_APK = 400L * 1024 * 1024;
    private static final Object LOCK = new Object();

    private static File directory(Context context) { return new File(context.getFilesDir(), "mivo/prepared"); }
    private static AtomicFile record(Context context) { return new AtomicFile(new File(directory(context), "ready.json")); }

    /**
     * Masking with 255 avoids sign extension, so byte -1 becomes "ff" rather than "ffffffff";
     * output is lowercase, as find's name pattern requires.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 255));
        return out.toString();
    }

    private static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) >= 0; ) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * schema is a minimum; a missing schema reads as 0 and fails. getSize can be -1 when unknown,
     * so the read loop also stops any entry growing past 20,000 bytes.
     */
    private static void marker(File apk, int schema) throws Exception {
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry entry = zip.getEntry("assets/mivo-configuration.json");
            if (entry == null || entry.getSize() > 20_000) throw new SecurityException("PREPARED_MARKER");
            try (InputStream input = zip.getInputStream(entry)) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                for (int read; (read = input.read(buffer)) >= 0; ) {
                    data.write(buffer, 0, read);
                    if (data.size() > 20_000) throw new SecurityException("PREPARED_MARKER");
                }
                JSONObject json = new JSONObject(data.toString("UTF-8"));
                if (json.optInt("schema") < schema
                        || !json.optBoolean("mandatoryUpdateGuard")
                        || !"app.syritix.tube".equals(json.optString("manager"))
                        || !"20.40.45".equals(json.optString("sourceVersion"))
                        || !"6.2.1".equals(json.optString("patchBundle"))) {
                    throw new SecurityException("PREPARED_SCHEMA");
                }
            }
        }
    }

    /**
     * A missing stored signer rejects every package. Only an APK with exactly one signer whose
     * certificate SHA-256, in lowercase hex, equals the stored value passes.
     */
    private static void identity(Context context, PackageInfo info) throws Exception {
        String expected = context.getSharedPreferences("mivo_player_trust", Context.MODE_PRIVATE)
                .getString("signer", null);
        if (info == null
                || !PLAYER.equals(info.packageName)
                || !"20.40.45".equals(info.versionName)
                || expected == null) {
            throw new SecurityException("PREPARED_PACKAGE");
        }
        // flags must request the matching data: signingInfo on API 28 and later, signatures before
        // it.
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                : info.signatures;
        if (signatures == null || signatures.length != 1
                || !expected.equals(hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())))) {
            throw new SecurityException("PREPARED_SIGNER");
        }
    }

    private static int flags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    private static void verify(Context context, File file, int schema) throws Exception {
        if (!file.isFile() || file.length() > MAX_APK) throw new IOException("PREPARED_MISSING");
        identity(context, context.getPackageManager().getPackageArchiveInfo(file.getPath(), flags()));
        marker(file, schema);
    }

    /**
     * Checks only the marker with schema 1 and skips the signer check; any failure, including the
     * package not being installed, returns false.
     */
    public static boolean isInstalledMivoPlayer(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(PLAYER, 0);
            marker(new File(info.applicationInfo.sourceDir), 1);
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Unlike isInstalledMivoPlayer, the installed package must pass the signer check and meet the
     * requested schema.
     */
    public static boolean installedCurrent(Context context, int schema) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(PLAYER, flags());
            identity(context, info);
            marker(new File(info.applicationInfo.sourceDir), schema);
            return true;
        } catch (Exception ignored) { return false; }
    }

    public static File remember(Context context, File source, int schema) throws Exception {
        synchronized (LOCK) {
            verify(context, source, schema);
            File dir = directory(context);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("PREPARED_STORAGE");
            // Naming the copy by content hash means the same APK retained twice reuses one file;
            // an existing target is re-hashed and rewritten if it differs.
            String expected = hash(source);
            File target = new File(dir, expected + ".apk");
            File part = new File(dir, expected + ".part");
            if (!target.isFile() || !expected.equals(hash(target))) {
                try (InputStream input = new FileInputStream(source);
                     FileOutputStream output = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    for (int read; (read = input.read(buffer)) >= 0; ) output.write(buffer, 0, read);
                    // The copy is flushed to disk and re-hashed before the rename, so target only
                    // ever receives a complete, matching file.
                    output.getFD().sync();
                }
                if (!expected.equals(hash(part)) || !part.renameTo(target)) {
                    throw new IOException("PREPARED_STORAGE");
                }
            }
            JSONObject json = new JSONObject()
                    .put("file", target.getName())
                    .put("size", target.length())
                    .put("sha256", expected);
            // AtomicFile replaces ready.json as a whole, so an interrupted write leaves the
            // previous record readable; failWrite discards the partial one.
            AtomicFile store = record(context);
            FileOutputStream output = null;
            try {
                output = store.startWrite();
                output.write(json.toString().getBytes("UTF-8"));
                store.finishWrite(output);
            } catch (Exception error) {
                if (output != null) store.failWrite(output);
                throw error;
            }
            Log.i(TAG, "Signed player retained; schema=" + schema);
            return target;
        }
    }

    public static File find(Context context, int schema) {
        synchronized (LOCK) {
            // The record is capped at 10,000 bytes, and the name must be 64 hex digits plus .apk
            // and equal the recorded hash, so it cannot point outside the directory. Size and hash
            // are rechecked, then verify runs with the current schema, so raising the schema
            // invalidates older cached files.
            try (InputStream input = record(context).openRead()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int read; (read = input.read(buffer)) >= 0; ) {
                    data.write(buffer, 0, read);
                    if (data.size() > 10_000) throw new IOException();
                }
                JSONObject json = new JSONObject(data.toString("UTF-8"));
                String name = json.getString("file");
                String expected = json.getString("sha256");
                if (!name.matches("[a-f0-9]{64}\\.apk") || !name.equals(expected + ".apk")) {
                    throw new SecurityException();
                }
                File file = new File(directory(context), name);
                if (file.length() != json.getLong("size") || !hash(file).equals(expected)) {
                    throw new SecurityException();
                }
                verify(context, file, schema);
                return file;
            } catch (Exception ignored) {
            }
            // No valid record: try to retain the output of an earlier installer run instead.
            File pending = new File(context.getFilesDir(), "ui_ephemeral/installer/output.apk");
            try {
                File retained = remember(context, pending, schema);
                Log.i(TAG, "Recovered completed player from previous preparation");
                return retained;
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    private PreparedPlayerCache() {}
}
