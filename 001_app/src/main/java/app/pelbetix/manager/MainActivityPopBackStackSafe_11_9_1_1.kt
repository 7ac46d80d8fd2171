/*
 * Invoking it casts the held receiver to NavHostController and calls popBackStackSafe; the cast
 * fails for null or for any other type.
 */
package app.pelbetix.manager

import androidx.navigation.NavHostController
import app.pelbetix.manager.util.popBackStackSafe

internal class MainActivityPopBackStackSafe_11_9_1_1(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as NavHostController).popBackStackSafe()
    }
}
