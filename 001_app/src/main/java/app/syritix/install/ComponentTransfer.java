/*
 * Downloads a single component file over HTTPS into a target path, resuming an interrupted
 * transfer where possible and accepting the result only when its SHA-256 matches the expected hex
 * digest. fetch first reuses an already valid target, then checks the sibling .part file against
 * its .part-meta properties, follows up to nine redirects, writes the body into .part and hands it
 * to promote, which checks the digest and renames the part over the target. The metadata file
 * records the digest, starting URL and ETag so that a later call can send a Range request. Callers
 * supply the connection factory, a progress sink and a cancellation hook that fetch polls between
 * hops and reads.
 */
package app.syritix.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small synchronous downloader with resume support and SHA-256 verification. */
public final class ComponentTransfer {
    /**
     * Receives the bytes written so far and the expected total, which is -1 when the server sent
     * no length.
     */
    public interface Progress { void update(long done, long total); }

    /**
     * Polled during fetch; since it returns nothing, aborting a transfer means throwing from
     * check.
     */
    public interface Cancellation { void check(); }

    /**
     * Every request fetch makes, including each redirect hop, is opened through this factory.
     */
    public interface Connections {
        HttpURLConnection open(URL url) throws IOException;
    }
    /**
     * Hard cap of 400 MiB, applied to the declared size, to the bytes received and to a stored
     * partial file.
     */
    private static final long MAX = 400L * 1024L * 1024L;

    /**
     * Returns the lowercase 64-character hex SHA-256 of the file, read in 64 KiB chunks, so the
     * result compares directly with the format fetch demands of expectedSha.
     */
    public static String hash(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[1 << 16];
                int count;
                while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
            }
            StringBuilder text = new StringBuilder();
            for (byte value : digest.digest()) {
                text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(impossible);
        }
    }

    /**
     * Synchronized on the class, so only one fetch runs at a time in the process and two callers
     * never write the same .part file together. Returns target once its content hashes to
     * expectedSha; throws IOException on network, size, space, checksum or rename problems.
     */
    public static synchronized File fetch(URL start, File target, String expectedSha, Connections connections,
                                          Progress progress, Cancellation cancellation) throws IOException {
        // Only lowercase hex is accepted, matching what hash produces; uppercase digests are
        // rejected rather than normalised.
        if (!expectedSha.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid checksum");
        // An existing target with the right digest is returned without any network access.
        if (target.isFile() && expectedSha.equals(hash(target))) {
            progress.update(target.length(), target.length());
            return target;
        }
        File part = new File(target + ".part");
        File metadata = new File(target + ".part-meta");
        Properties state = new Properties();
        // An unreadable metadata file is treated as absent.
        if (metadata.isFile()) {
            try (InputStream input = new FileInputStream(metadata)) {
                state.load(input);
            } catch (IOException ioe) {
                state.clear();
            }
        }
        // A partial file is kept only when its metadata names the same digest and starting URL;
        // missing metadata gives null here, so a .part without metadata is always discarded.
        if (!expectedSha.equals(state.getProperty("sha"))
                || !start.toString().equals(state.getProperty("url"))
                || part.length() > MAX) {
            part.delete();
            metadata.delete();
            state.clear();
        }

        HttpURLConnection connection = null;
        try {
            URL current = start;
            // Each pass makes one request and a redirect moves on to the next pass, so at most
            // nine requests are made before giving up.
            for (int hop = 0; hop < 9; hop++) {
                cancellation.check();
                // Checked on every hop, so a redirect to plain HTTP fails too.
                if (!"https".equals(current.getProtocol())) throw new IOException("HTTPS required");
                connection = connections.open(current);
                connection.setConnectTimeout(25_000);
                connection.setReadTimeout(45_000);
                // Redirects are followed by this loop so that each target URL passes the HTTPS
                // check.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", "MIVO-Tube-Setup/1");
                // Identity encoding keeps byte counts and ranges referring to the stored file
                // bytes.
                connection.setRequestProperty("Accept-Encoding", "identity");
                long resume = part.isFile() ? part.length() : 0L;
                if (resume > 0L) {
                    connection.setRequestProperty("Range", "bytes=" + resume + "-");
                    String etag = state.getProperty("etag", "");
                    // If-Range is sent only with a strong ETag; if the resource changed, the
                    // server answers 200 with the full body, which is then written from the start.
                    if (!etag.isEmpty() && !etag.startsWith("W/")) {
                        connection.setRequestProperty("If-Range", etag);
                    }
                }
                int code = connection.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (location == null) throw new IOException("Invalid redirect");
                    // Relative Location values resolve against the URL that produced them.
                    current = new URL(current, location);
                    continue;
                }
                if (code == 416 && resume > 0L) {
                    // Nothing left past the stored part: it may already be complete, otherwise start over.
                    connection.disconnect();
                    // Cleared so the finally block does not disconnect it a second time.
                    connection = null;
                    if (expectedSha.equals(hash(part))) {
                        return promote(part, metadata, target, expectedSha, progress);
                    }
                    part.delete();
                    metadata.delete();
                    // With the part deleted, resume is 0 on the next call, so this branch cannot
                    // be taken again and the recursion ends.
                    return fetch(start, target, expectedSha, connections, progress, cancellation);
                }
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code);
                }
                long total = connection.getContentLengthLong();
                // A 200 reply to a Range request carries the whole body, so it overwrites the part
                // instead of appending.
                boolean append = resume > 0L && code == HttpURLConnection.HTTP_PARTIAL;
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    // Example: resume 1000 with Content-Range bytes 1000-4999/5000 passes, and
                    // total becomes 5000, the full size rather than the 4000-byte remainder given
                    // by Content-Length.
                    Matcher range = Pattern
                            .compile("bytes (\\d+)-(\\d+)/(\\d+)")
                            .matcher(String.valueOf(connection.getHeaderField("Content-Range")));
                    if (!range.matches() || Long.parseLong(range.group(1)) != resume) {
                        throw new IOException("Invalid resumed range");
                    }
                    total = Long.parseLong(range.group(3));
                    if (Long.parseLong(range.group(2)) < resume || Long.parseLong(range.group(2)) >= total) {
                        throw new IOException("Invalid resumed range");
                    }
                }
                if (!append) resume = 0L;
                if (total > MAX) throw new IOException("Component too large");
                // Free space needed is the remaining bytes plus a 64 MiB margin, or 32 MiB plus
                // the margin when the length is unknown; total 100 MiB with 30 MiB resumed needs
                // 134 MiB, an unknown length needs 96 MiB.
                long required = (total > 0L ? Math.max(0L, total - resume) : 32L * 1024L * 1024L)
                        + 64L * 1024L * 1024L;
                if (target.getParentFile().getUsableSpace() < required) {
                    throw new IOException("STORAGE_REQUIRED");
                }
                Properties resumeState = new Properties();
                resumeState.setProperty("sha", expectedSha);
                // The starting URL, not the redirect target, is stored, matching the check made
                // before the loop.
                resumeState.setProperty("url", start.toString());
                String etag = connection.getHeaderField("ETag");
                if (etag != null) resumeState.setProperty("etag", etag);
                // Metadata is written and synced before any body bytes, so an interrupted transfer
                // still leaves what a later call needs to resume.
                try (FileOutputStream out = new FileOutputStream(metadata)) {
                    resumeState.store(out, null);
                    out.getFD().sync();
                }
                progress.update(resume, total);
                try (InputStream input = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(part, append)) {
                    byte[] buffer = new byte[1 << 16];
                    long last = resume;
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        cancellation.check();
                        resume += count;
                        // Bytes are counted before writing, so an oversized body is rejected
                        // before the extra chunk reaches disk; when total is -1 only MAX limits
                        // it.
                        if (resume > MAX || total >= 0L && resume > total) {
                            throw new IOException("Component too large");
                        }
                        out.write(buffer, 0, count);
                        // Progress is reported roughly once per MiB received.
                        if (resume - last >= (1L << 20)) {
                            last = resume;
                            progress.update(resume, total);
                        }
                    }
                    out.getFD().sync();
                }
                // An unknown length skips this check; the digest in promote still catches a short
                // body.
                if (total >= 0L && resume != total) throw new IOException("Incomplete transfer");
                cancellation.check();
                return promote(part, metadata, target, expectedSha, progress);
            }
            throw new IOException("Too many redirects");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Verifies the part against expectedSha and renames it onto target; a mismatch deletes both
     * the part and its metadata so the next fetch starts from scratch.
     */
    private static File promote(File part, File metadata, File target, String expectedSha,
                                Progress progress) throws IOException {
        if (!expectedSha.equals(hash(part))) {
            part.delete();
            metadata.delete();
            throw new IOException("COMPONENT_CHECKSUM");
        }
        // The old target is removed first, and a failed delete or rename is reported as an
        // IOException.
        if (target.exists() && !target.delete()) throw new IOException("Cache write failed");
        if (!part.renameTo(target)) throw new IOException("Cache write failed");
        // Metadata is removed only after the rename succeeds.
        metadata.delete();
        progress.update(target.length(), target.length());
        return target;
    }

    private ComponentTransfer() {}
}
