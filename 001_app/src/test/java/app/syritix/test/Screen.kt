/*
 * Test helper: reads and drives what a Compose screen shows through its semantics, and runs the
 * main looper frame by frame while background work finishes.
 */
package app.syritix.test

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf

object Screen {
    private fun roots(view: View): List<ViewRootForTest> =
        (if (view is ViewRootForTest) listOf(view) else emptyList()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { roots(group.getChildAt(it)) } } ?: emptyList())

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)

    private fun all(activity: Activity) = roots(activity.window.decorView).flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun text(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text }

    fun texts(activity: Activity): List<String> = all(activity).map(::text).filter { it.isNotEmpty() }

    /** Clicks the clickable element that shows label. */
    fun click(activity: Activity, label: String) {
        val target = all(activity).first { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null && nodes(node).any { text(it) == label }
        }
        target.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Runs frames (16 ms each) until condition holds, giving background threads time between them. */
    fun runUntil(timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Condition not reached in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(2)
        }
    }
}
