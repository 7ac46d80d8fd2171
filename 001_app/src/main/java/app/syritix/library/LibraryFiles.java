/*
 * Deletes a downloaded file from the device and from the library list, but only when the URI
 * string is already listed by LibraryStore.items and has the exact shape of a media-store download
 * row. The library entry is removed last, after the resolver deleted the row or the file can no
 * longer be opened, so a failed delete leaves the entry in place.
 */
package app.syritix.library;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public final class LibraryFiles {
    public static void delete(Context context, String value) throws IOException {
        boolean owned = false;
        for (LibraryStore.Item candidate : LibraryStore.items(context)) {
            // Exact string comparison, so the same file written with a differently formatted URI
            // is rejected as FILE_UNKNOWN.
            if (candidate.uri.equals(value)) {
                owned = true;
                break;
            }
        }
        if (!owned) throw new SecurityException("FILE_UNKNOWN");
        Uri uri = Uri.parse(value);
        List<String> segments = uri.getPathSegments();
        if (!"content".equals(uri.getScheme())
                || !"media".equals(uri.getAuthority())
                || uri.getQuery() != null
                || uri.getFragment() != null
                || segments.size() != 3
                || (!segments.get(0).equals("external") && !segments.get(0).equals("external_primary"))
                || !segments.get(1).equals("downloads")
                || !segments.get(2).matches("[0-9]+")) {
            throw new SecurityException("FILE_NOT_OWN_DOWNLOAD");
        }
        if (context.getContentResolver().delete(uri, null, null) == 0) {
            // Nothing was deleted: only accept that if the file can no longer be opened.
            try (ParcelFileDescriptor ignored = context.getContentResolver().openFileDescriptor(uri, "r")) {
                // Opening succeeded, so the file still exists; throwing here skips
                // LibraryStore.remove and keeps the entry.
                throw new IOException("DELETE_NOT_CONFIRMED");
            } catch (FileNotFoundException ignored) {}
        }
        LibraryStore.remove(context, value);
    }

    private LibraryFiles() {}
}
