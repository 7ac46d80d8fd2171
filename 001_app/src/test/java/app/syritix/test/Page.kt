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

    /** Makes the device's network validated, as the update check wants before it goes online. */
    fun online() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }
}
