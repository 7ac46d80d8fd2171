/*
 * Removes the top back stack entry from the host controller by calling popBackStackSafe.
 */
package app.pelbetix.manager

import androidx.navigation.NavHostController
import app.pelbetix.manager.util.popBackStackSafe

private fun popBackStackAlt2(navController: NavHostController) {
    navController.popBackStackSafe()
}
