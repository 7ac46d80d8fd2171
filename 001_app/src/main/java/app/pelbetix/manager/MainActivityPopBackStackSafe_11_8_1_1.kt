/*
 * Invoking it casts the receiver to NavHostController, then calls popBackStackSafe; a null
 * receiver or another type throws at the cast.
 */
package app.pelbetix.manager

import androidx.navigation.NavHostController
import app.pelbetix.manager.util.popBackStackSafe

internal class MainActivityPopBackStackSafe_11_8_1_1(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as NavHostController).popBackStackSafe()
    }
}
