/*
 * Calls plain popBackStack on the receiver cast to NavHostController; because of the !!, a null
 * receiver throws first.
 */
package app.pelbetix.manager

import androidx.navigation.NavHostController

internal class MainActivityPopBackStack(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        ((receiver as NavHostController?)!!).popBackStack()
    }
}
