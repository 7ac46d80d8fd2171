/*
 * Invoking it casts the stored receiver to NavHostController and runs popBackStackSafe; a null
 * receiver or a mismatched type fails at the cast.
 */
package app.pelbetix.manager

import androidx.navigation.NavHostController
import app.pelbetix.manager.util.popBackStackSafe

internal class MainActivityPopBackStackSafe_7_1_1(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as NavHostController).popBackStackSafe()
    }
}
