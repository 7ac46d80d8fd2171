/*
 * Holds one reusable composable lambda that renders a fixed text label within a row scope.
 */
package app.pelbetix.manager.mivo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMivoStartupScreenKt {
    val lambda: @Composable RowScope.() -> Unit = {
        Text("Yenidən cəhd et")
    }
}
