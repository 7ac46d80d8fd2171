/*
 * Test helper: drives a web screen the way its page would, through MivoWebView's actions, and
 * reads the state the native side last pushed to it.
 */
package app.syritix.test

import android.app.Activity
import android.app.Dialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import app.pelbetix.manager.mivo.MivoAppUpdates
import app.syritix.stubs.StubServers
import app.syritix.update.ReleaseGate
import app.syritix.web.MivoWebView
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object Page {
    private fun find(view: View): MivoWebView? = view as? MivoWebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    fun web(activity: Activity): MivoWebView = requireNotNull(find(activity.window.decorView)) { "No web page shown" }

    fun web(dialog: Dialog): MivoWebView = requireNotNull(find(dialog.window!!.decorView)) { "No web page shown" }

    /** Sends action with args as the page's navigation does, after a tap. */
    fun send(web: MivoWebView, action: String, args: JSONObject = JSONObject()) {
        val data = JSONObject().put("action", action).put("args", args).toString()
        web.command(Uri.parse("mivo-ui://action?data=" + Uri.encode(data)), true, true)
    }

    /** The state last pushed to the page; the page's ready comes first. */
    fun state(web: MivoWebView): JSONObject {
        send(web, "ready")
        val script = shadowOf(web).lastEvaluatedJavascript
        val quoted = script.substringAfter("JSON.parse(").removeSuffix("))")
        return JSONObject(JSONTokener(quoted).nextValue() as String)
    }

    /** Gives the component server stand-in the files of stubs/components where components.json points. */
    fun serveComponents() {
        val application = RuntimeEnvironment.getApplication()
        val components = JSONObject(application.assets.open("mivo/components.json").bufferedReader().use { it.readText() })
        components.keys().forEach { name ->
            val url = java.net.URL(components.getJSONObject(name).getString("url"))
            StubServers.serve(url.host, url.path, java.io.File(System.getProperty("mivo.stubs"), "components/" + url.path.substringAfterLast('/')).readBytes())
        }
    }

    /** Gives the update server stand-in a signed manifest for this very version. */
    fun serveRelease() {
        StubServers.serve("vendor.example", "/updates/stable.json", StubServers.signed(JSONObject()
            .put("schema", 1).put("aud", "app.syritix.tube.update").put("package", "app.syritix.tube")
            .put("channel", "stable").put("sequence", 1).put("versionCode", 206005059).put("versionName", "0.4.76")
            .put("sourceUrl", "https://releases.example/updates/releases/source.zip")
            .put("apk", JSONObject().put("url", "https://releases.example/updates/releases/mivo.apk").put("size", 1)
                .put("sha256", "0".repeat(64)).put("signerSha256", "d3564d8fe81ca0418725aaafa9e8ef027d23730a94c6d80eac7008c1b659f782")))
            .toByteArray())
    }

    /**
     * Gives the update server a manifest for this very version and runs the check, as the update
     * screen does, so gated screens open for the next two minutes.
     */
    fun currentRelease() {
        online()
        serveRelease()
        MivoAppUpdates.checked(ReleaseGate.check(RuntimeEnvironment.getApplication()))
    }

    /** Makes the device's network validated, as the update check wants before it goes online. */
    fun online() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }
}
