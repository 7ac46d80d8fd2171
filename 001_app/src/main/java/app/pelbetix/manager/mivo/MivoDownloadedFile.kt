/*
 * Holds one library entry; an empty folder marks an item outside any folder.
 */
package app.pelbetix.manager.mivo

data class MivoDownloadedFile(val title: String, val uri: String, val mime: String, val timestamp: Long, val folder: String = "")
