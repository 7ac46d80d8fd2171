/*
 * Persists one-tap run progress as a JSON object under a single SharedPreferences key. read falls
 * back to an empty object if parsing fails, and change reads, lets the block edit, commits
 * synchronously and may copy chosen keys into a report file. start and error are transitions built
 * on change, and synchronization keeps each read-modify-write whole.
 */
package app.pelbetix.manager.mivo

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.util.UUID
import org.json.JSONObject

object MivoOneTapState {
    private fun prefs(c: Context) = c.getSharedPreferences("mivo_onetap", Context.MODE_PRIVATE)
    @Synchronized
    fun read(c: Context) = runCatching {
        JSONObject(prefs(c).getString("state", "{}")!!)
    }.getOrElse { JSONObject() }
    @Synchronized
    fun change(c: Context, block: (JSONObject) -> Unit): JSONObject {
        val json = read(c)
        val before = json.optString("phase")
        block(json)
        // check throws if the commit fails, so no report is written and the caller gets the
        // exception.
        check(prefs(c).edit().putString("state", json.toString()).commit())
        val phase = json.optString("phase")
        // Mirror selected keys to a report file, written to a temp file and then renamed.
        if (before != phase || phase in setOf("SUCCESS", "ERROR")) runCatching {
            val ownReport = JSONObject()
            for (k in listOf(
                "run", "phase", "taps", "prompts", "permissionRequests", "permissionGranted",
                "multi", "sequential", "error", "started", "gmsVerified", "playerVerified",
                "launchRequested"
            )) if (json.has(k)) ownReport.put(k, json.get(k))

            c.externalMediaDirs.firstOrNull()?.let { dir -> 
                dir.mkdirs()
                val fin = File(dir, "mivo-onetap-report.json")
                val tmp = File(dir, "mivo-onetap-report.part")
                tmp.writeText(ownReport.toString(2))
                tmp.renameTo(fin)
            }
        }
        return json
    }
    fun active(c: Context) = read(c).optString("phase") in
        setOf("DOWNLOAD", "PATCH", "READY", "PERMISSION", "INSTALL", "CONFIRM")
    fun start(c: Context, userTap: Boolean) {
        change(c) { j ->
            if (!active(c)) {
                // For example, a stored ERROR with taps 2 and an automatic start gives taps 3 and
                // keeps the run id, while a user tap gives taps 1 and a new id.
                val repeatedError = !userTap && j.optString("phase") == "ERROR"
                val taps = when {
                    repeatedError -> j.optInt("taps") + 1
                    userTap -> 1
                    else -> 0
                }
                val run = if (repeatedError) j.optString("run") else UUID.randomUUID().toString()
                // Keys are copied into a list first so removing them does not disturb iteration.
                j.keys().asSequence().toList().forEach(j::remove)
                j.put("phase", "DOWNLOAD").put("run", run).put("taps", taps)
                    .put("started", System.currentTimeMillis())
            }
        }
    }
    fun error(c: Context, code: String, detail: String = "") {
        Log.e("MIVOOneTap", "$code $detail")
        change(c) {
            it.put("phase", "ERROR").put("error", code).put("detail", detail.take(2000))
                .remove("confirmation")
        }
    }
}
