/*
 * Immutable record of owner, method, index and call, compared by all four fields.
 */
package app.pelbetix.manager.mivo

data class CallbackSite(val owner: String, val method: String, val index: Int, val call: String)
