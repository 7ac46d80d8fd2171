/*
 * Immutable record of owner, method, index and register, compared by all four fields.
 */
package app.pelbetix.manager.mivo

data class SessionSite(
    val owner: String,
    val method: String,
    val index: Int,
    val register: Int,
)
