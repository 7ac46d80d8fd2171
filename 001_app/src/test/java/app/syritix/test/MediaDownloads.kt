/*
 * Test helper standing for the device's MediaStore downloads (Robolectric has no media provider):
 * rows inserted under content://media/external/downloads, each backed by a small file, deleted
 * for real, and unknown rows refused as a device refuses them (FileNotFoundException).
 */
package app.syritix.test

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class MediaDownloads : ContentProvider() {
    private val rows = mutableMapOf<Long, File>()

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        rows[id] = File(context!!.cacheDir, "media-$id").apply { writeBytes(ByteArray(16)) }
        return ContentUris.withAppendedId(uri, id)
    }
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(rows[ContentUris.parseId(uri)] ?: throw FileNotFoundException(uri.toString()), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        /** Registers the provider and adds count downloads, returning their URIs. */
        fun add(count: Int): List<Uri> {
            val provider = Robolectric.setupContentProvider(MediaDownloads::class.java, MediaStore.AUTHORITY)
            return (1..count).map { provider.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues()) }
        }
    }
}
