/*
 * Serves as the download history over LibraryStore and LibraryFiles. It maps library items to
 * MivoDownloadedFile values and forwards folder, move and remove calls. On delete it also flags
 * matching cancellation records. folderJson summarizes folders with item counts.
 */
package app.pelbetix.manager.mivo

import android.content.Context
import app.syritix.library.LibraryFiles
import app.syritix.library.LibraryStore
import org.json.JSONArray
import org.json.JSONObject

object MivoDownloadHistory {
    fun read(c: Context): List<MivoDownloadedFile> = LibraryStore.items(c).map { MivoDownloadedFile(it.title, it.uri, it.mime, it.time, it.folder) }
    fun add(c: Context, title: String, uri: String, mime: String, folder: String = "") = LibraryStore.add(c, title, uri, mime, folder)
    fun folders(c: Context) = LibraryStore.folders(c)
    fun requireFolder(c: Context, id: String) = LibraryStore.requireFolder(c, id)
    fun create(c: Context, name: String) = LibraryStore.create(c, name)

    fun createFolder(c: Context, name: String) = create(c, name)
    fun move(c: Context, uri: String, folder: String) = LibraryStore.move(c, uri, folder)
    fun move(c: Context, file: MivoDownloadedFile, folder: String) = move(c, file.uri, folder)
    /**
     * Removes the file first, then marks any job that published this URI as deleted.
     */
    fun delete(c: Context, file: MivoDownloadedFile) {
        LibraryFiles.delete(c, file.uri)
        MivoDownloadCancellation.deleted(c, file.uri)
    }
    fun remove(c: Context, uri: String) = LibraryStore.remove(c, uri)
    /**
     * The first row, with empty id and name, counts items that have no folder. Each later row
     * counts items whose folder equals that folder's id, so an item with an unknown folder id
     * lands in no row.
     */
    fun folderJson(c: Context) = read(c).let { all ->
        JSONArray().put(JSONObject().put("id", "").put("name", "").put("count", all.count { it.folder.isEmpty() }))
            .also { rows -> folders(c).forEach { f -> rows.put(JSONObject().put("id", f.id).put("name", f.name).put("count", all.count { it.folder == f.id })) } }
    }
}
