/*
 * Invoking it casts the stored receiver to NavController and passes its argument, which may be of
 * any type, to navigateSafe.
 */
package app.pelbetix.manager

import androidx.navigation.NavController
import app.pelbetix.manager.util.navigateSafe

internal class MainActivityNavigateSafe(private val receiver: Any?) : (Any) -> Unit {
    override fun invoke(route: Any) {
        (receiver as NavController).navigateSafe(route)
    }
}
