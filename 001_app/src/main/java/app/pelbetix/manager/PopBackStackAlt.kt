/*
 * Pops the host controller's current back stack entry through the popBackStackSafe extension.
 */
package app.pelbetix.manager

import androidx.navigation.NavHostController
import app.pelbetix.manager.util.popBackStackSafe

private fun popBackStackAlt(navController: NavHostController) {
    navController.popBackStackSafe()
}
