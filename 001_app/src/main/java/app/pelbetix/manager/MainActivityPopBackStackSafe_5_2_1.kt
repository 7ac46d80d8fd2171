/*
 * Invoking it casts the receiver to NavHostController and calls popBackStackSafe; the cast throws
 * for a null receiver or another type.
 */
package app.pelbetix.manager

import androidx.navigation.NavHostController
import app.pelbetix.manager.util.popBackStackSafe

internal class MainActivityPopBackStackSafe_5_2_1(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as NavHostController).popBackStackSafe()
    }
}
