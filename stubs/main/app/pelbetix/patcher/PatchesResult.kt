/*
 * Stand-in for the patcher library (not served): the result of a patch run, the rewritten dex.
 */
package app.pelbetix.patcher

class PatchesResult(val dexFile: ByteArray)
