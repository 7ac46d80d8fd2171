/*
 * Navigates the given controller to any destination value using the navigateSafe extension.
 */
package app.pelbetix.manager

import androidx.navigation.NavController
import app.pelbetix.manager.util.navigateSafe

fun navigateSafeAction(navController: NavController, destination: Any) {
    navController.navigateSafe(destination)
}
