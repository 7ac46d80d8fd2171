/*
 * Invoking it casts the captured receiver to NavHostController and calls popBackStackSafe; a null
 * receiver or a wrong type throws at the cast.
 */
package app.pelbetix.manager

import androidx.navigation.NavHostController
import app.pelbetix.manager.util.popBackStackSafe

internal class MainActivityPopBackStackSafe_11_3_1_1(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as NavHostController).popBackStackSafe()
    }
}
