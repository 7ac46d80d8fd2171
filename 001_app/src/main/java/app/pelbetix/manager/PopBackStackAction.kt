/*
 * Pops the top destination off the host controller's back stack using popBackStackSafe.
 */
package app.pelbetix.manager

import androidx.navigation.NavHostController
import app.pelbetix.manager.util.popBackStackSafe

private fun popBackStackAction(navController: NavHostController) {
    navController.popBackStackSafe()
}
