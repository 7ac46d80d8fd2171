/*
 * Holds a media title, its duration and formats keyed by integer.
 */
package app.pelbetix.manager.mivo

data class MivoMediaInfo(
    val title: String,
    val duration: Double,
    val formats: Map<Int, String>
)
