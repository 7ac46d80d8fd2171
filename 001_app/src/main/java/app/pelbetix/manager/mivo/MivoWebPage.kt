/*
 * Maps page names to the app's screens and builds the views that host a web-rendered UI.
 * MivoWebPanel keeps one MivoWebView per route, pushes the current state JSON into it on every
 * recomposition, and passes the view's action callbacks back to the caller. mivoRoot prepares an
 * edge-to-edge window whose padding follows the system insets.
 */
package app.pelbetix.manager.mivo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.syritix.web.MivoLanguageStore
import app.syritix.web.MivoWebView
import org.json.JSONObject
import java.security.MessageDigest

fun mivoLanguage(context: Context): String = MivoLanguageStore.read(context)

fun mivoOpenPage(activity: Activity, page: String) {
    // Any name other than the four listed throws IllegalArgumentException, so callers must pass
    // one of them; "history" and "download" open the same activity.
    val target = when (page) {
        "offline" -> MivoOfflineActivity::class.java
        "pro" -> MivoProActivity::class.java
        "history" -> MivoDownloadActivity::class.java
        "download" -> MivoDownloadActivity::class.java
        else -> throw IllegalArgumentException()
    }
    val intent = Intent(activity, target)
    // The download screen doubles as the history screen when this flag is set.
    if (page == "history") {
        intent.putExtra("mivo_history", true)
    }
    activity.startActivity(intent)
}

fun mivoPay(activity: Activity) {
    // CATEGORY_BROWSABLE limits the match to apps that accept links from a browser, and
    // startActivity throws ActivityNotFoundException when none is installed.
    activity.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse("https://payments.example/"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
    )
}

fun mivoVideo(activity: Activity, profile: Boolean = false) {
    // With profile true the extra holds the "you" feed URL, otherwise the home page URL.
    activity.startActivity(
        Intent(activity, MivoActivity::class.java)
            .putExtra(
                "mivo_return_video",
                if (profile) "https://www.youtube.com/feed/you" else "https://www.youtube.com/"
            )
    )
}

fun mivoRoot(activity: Activity): FrameLayout {
    // The window now draws behind the system bars, so the listener below must add that space back
    // as padding.
    WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    return FrameLayout(activity).apply {
        setBackgroundColor(Color.rgb(0x09, 0x09, 0x0b))
        // The padding covers the bars, the display cutout and the keyboard together. The insets
        // are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
    }.also {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // Light icons keep the status and navigation bars readable over the dark background set
        // above.
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
    }
}

@Composable
fun MivoWebPanel(
    route: String,
    state: JSONObject,
    actions: (String, JSONObject) -> Unit
) {
    val context = LocalContext.current
    // The web view is built only once per route, so it reads this holder to always call the newest
    // actions lambda.
    val latestActions = rememberUpdatedState(actions)
    // A new route builds a new view. The effect below is keyed on it, so the old view is closed.
    val web = remember(route) {
        MivoWebView(context, MivoWebAssets.source(context), route, false) { id, payload ->
            latestActions.value(id, payload)
        }
    }
    // Keyed on web, so a new route's view replaces the old one on screen.
    key(web) {
        AndroidView(
            factory = { web },
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            update = { it.update(state) }
        )
    }
    // The effect restarts when context or web changes, and each restart schedules another asset
    // refresh.
    DisposableEffect(context, web) {
        MivoWebAssets.refreshLater(context)
        onDispose { web.close() }
    }
}

// Stable id derived from the first 16 bytes of the SHA-256 of the file's URI.
fun mivoFileId(file: MivoDownloadedFile): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(file.uri.toByteArray())
    // Each byte becomes two lowercase hex digits, so the id is "file-" followed by 32 hex
    // characters.
    return "file-" + digest.take(16).joinToString("") { "%02x".format(it) }
}
