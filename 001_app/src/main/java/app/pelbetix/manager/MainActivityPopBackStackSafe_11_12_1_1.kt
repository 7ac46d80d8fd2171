/*
 * Invoking it casts the held receiver to NavHostController and calls popBackStackSafe; a null
 * receiver or one of another type makes the cast throw.
 */
package app.pelbetix.manager

import androidx.navigation.NavHostController
import app.pelbetix.manager.util.popBackStackSafe

internal class MainActivityPopBackStackSafe_11_12_1_1(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as NavHostController).popBackStackSafe()
    }
}
