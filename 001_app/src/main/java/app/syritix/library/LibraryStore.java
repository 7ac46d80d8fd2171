/*
 * Keeps the download library as two JSON arrays, files and folders, in one private
 * SharedPreferences file, and links download jobs to folders and URIs through per-job keys. Every
 * public method that touches storage is synchronized on the class, so read-modify-write sequences
 * within the process don't interleave, and writes use commit so a failed save throws
 * LIBRARY_WRITE. The empty folder id means no folder and always passes requireFolder.
 * chooseDownloadFolder and publishDownload may run in either order for one job id: whichever runs
 * second finds what the first stored under download_folder or download_uri.
 */
package app.syritix.library;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LibraryStore {
    public static final class Item {
        public final String title, uri, mime, folder;
        public final long time;
        public Item(String title, String uri, String mime, long time, String folder) {
            this.title = title;
            this.uri = uri;
            this.mime = mime;
            this.time = time;
            this.folder = folder;
        }
        /**
         * Entries without a folder key load with the empty id, which means unfiled.
         */
        Item(JSONObject value) throws JSONException {
            title = value.getString("title");
            uri = value.getString("uri");
            mime = value.getString("mime");
            time = value.getLong("time");
            folder = value.optString("folder", "");
        }
    }

    public static final class Folder {
        public final String id, name; public final long time;
        Folder(String id, String name, long time) { this.id = id; this.name = name; this.time = time; }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mivo_download_history", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields an empty array, but unparsable text throws instead, so a later write
     * cannot silently replace corrupt data with an empty list.
     */
    private static JSONArray array(Context context, String key) {
        try { return new JSONArray(prefs(context).getString(key, "[]")); }
        catch (JSONException error) { throw new IllegalStateException("LIBRARY_CORRUPT", error); }
    }

    public static synchronized List<Item> items(Context context) {
        List<Item> output = new ArrayList<>(); JSONArray value = array(context, "files");
        try { for (int index = 0; index < value.length(); index++) output.add(new Item(value.getJSONObject(index))); }
        catch (JSONException error) { throw new IllegalStateException("LIBRARY_CORRUPT", error); }
        return output;
    }

    public static synchronized List<Folder> folders(Context context) {
        List<Folder> output = new ArrayList<>(); JSONArray value = array(context, "folders");
        try { for (int index = 0; index < value.length(); index++) { JSONObject item = value.getJSONObject(index); output.add(new Folder(item.getString("id"), item.getString("name"), item.getLong("time"))); } }
        catch (JSONException error) { throw new IllegalStateException("LIBRARY_CORRUPT", error); }
        return output;
    }

    public static String name(String raw) {
        if (raw == null || raw.length() > 240) throw new IllegalArgumentException("FOLDER_NAME");
        String value = Normalizer.normalize(raw, Normalizer.Form.NFKC).replaceAll("[\\p{Z}\\s]+", " ").trim();
        if (value.isEmpty() || value.codePointCount(0, value.length()) > 60 || value.matches(".*[\\p{Cntrl}/\\\\].*") || value.equals(".") || value.equals("..")) throw new IllegalArgumentException("FOLDER_NAME");
        return value;
    }

    /**
     * Null is rejected, the empty id is accepted without looking at the stored folders, and any
     * other id must match a stored folder exactly.
     */
    public static synchronized void requireFolder(Context context, String id) {
        if (id == null) throw new IllegalArgumentException("FOLDER_UNKNOWN");
        if (id.isEmpty()) return;
        for (Folder folder : folders(context)) if (folder.id.equals(id)) return;
        throw new IllegalArgumentException("FOLDER_UNKNOWN");
    }

    public static synchronized Folder create(Context context, String raw) {
        String value = name(raw); List<Folder> existing = folders(context);
        // Comparison ignores case using the root locale, so creating "music" fails when "Music"
        // exists; the duplicate check runs before the 100-folder limit.
        for (Folder folder : existing) if (folder.name.toLowerCase(Locale.ROOT).equals(value.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException("FOLDER_DUPLICATE");
        if (existing.size() >= 100) throw new IllegalArgumentException("FOLDER_LIMIT");
        Folder folder = new Folder(UUID.randomUUID().toString(), value, System.currentTimeMillis());
        existing.add(folder); JSONArray array = new JSONArray();
        try { for (Folder item : existing) array.put(new JSONObject().put("id", item.id).put("name", item.name).put("time", item.time)); }
        catch (JSONException error) { throw new IllegalStateException(error); }
        if (!prefs(context).edit().putString("folders", array.toString()).commit()) throw new IllegalStateException("LIBRARY_WRITE");
        return folder;
    }

    private static String encode(List<Item> output) { JSONArray array = new JSONArray();
        try { for (Item item : output) array.put(new JSONObject().put("title", item.title).put("uri", item.uri).put("mime", item.mime).put("time", item.time).put("folder", item.folder)); }
        catch (JSONException error) { throw new IllegalStateException(error); }
        return array.toString(); }
    private static void write(Context context, List<Item> output) { if (!prefs(context).edit().putString("files", encode(output)).commit()) throw new IllegalStateException("LIBRARY_WRITE"); }

    /**
     * The new entry goes first and any older entry with the same URI is dropped, so the list stays
     * newest-first with one entry per URI.
     */
    public static synchronized void add(Context context, String title, String uri, String mime, String folder) {
        requireFolder(context, folder);
        List<Item> output = new ArrayList<>();
        output.add(new Item(title, uri, mime, System.currentTimeMillis(), folder));
        for (Item item : items(context)) if (!item.uri.equals(uri)) output.add(item);
        write(context, output);
    }

    /**
     * Only the first entry with the URI is changed; its title, MIME type and time are kept. An
     * unknown URI throws FILE_UNKNOWN without writing.
     */
    public static synchronized void move(Context context, String uri, String folder) {
        requireFolder(context, folder); List<Item> output = items(context);
        for (int index = 0; index < output.size(); index++) {
            Item item = output.get(index);
            if (item.uri.equals(uri)) { output.set(index, new Item(item.title, item.uri, item.mime, item.time, folder)); write(context, output); return; }
        }
        throw new IllegalArgumentException("FILE_UNKNOWN");
    }

    public static synchronized void chooseDownloadFolder(Context context, String jobId, String folder, String capturedUri) {
        // UUID.fromString throws IllegalArgumentException for a malformed job id before any key is
        // built from it.
        UUID.fromString(jobId); requireFolder(context, folder);
        // A URI already stored by publishDownload for this job wins over capturedUri; when neither
        // exists only the folder choice is saved for publishDownload to use later.
        SharedPreferences preferences = prefs(context); String mapped = preferences.getString("download_uri:" + jobId, capturedUri);
        SharedPreferences.Editor editor = preferences.edit().putString("download_folder:" + jobId, folder);
        if (mapped != null) {
            List<Item> output = items(context);
            for (int index = 0; index < output.size(); index++) {
                Item item = output.get(index);
                if (item.uri.equals(mapped)) { output.set(index, new Item(item.title, item.uri, item.mime, item.time, folder)); editor.putString("files", encode(output)); break; }
            }
        }
        // The folder key and the updated files array are committed together in one editor.
        if (!editor.commit()) throw new IllegalStateException("LIBRARY_WRITE");
    }

    public static synchronized void publishDownload(Context context, String jobId, String title, String uri, String mime, String fallbackFolder) {
        UUID.fromString(jobId); SharedPreferences preferences = prefs(context);
        // A folder chosen earlier for this job overrides fallbackFolder, and is checked again in
        // case it no longer exists.
        String folder = preferences.getString("download_folder:" + jobId, fallbackFolder); requireFolder(context, folder);
        List<Item> output = new ArrayList<>(); output.add(new Item(title, uri, mime, System.currentTimeMillis(), folder));
        for (Item item : items(context)) if (!item.uri.equals(uri)) output.add(item);
        // Storing download_uri with the file list lets a later chooseDownloadFolder for this job
        // find and move the entry.
        if (!preferences.edit().putString("files", encode(output)).putString("download_uri:" + jobId, uri).commit()) throw new IllegalStateException("LIBRARY_WRITE");
    }

    public static synchronized void remove(Context context, String uri) {
        // Removing a URI that isn't listed still rewrites the unchanged list and does not throw.
        List<Item> output = items(context); output.removeIf(item -> item.uri.equals(uri)); write(context, output);
    }

    private LibraryStore() {}
}
