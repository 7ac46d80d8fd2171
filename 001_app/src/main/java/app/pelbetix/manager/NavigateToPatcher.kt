/*
 * Opens the patcher screen with the patcher parameters from the selected-app view model, routed
 * through navigateComplex.
 */
package app.pelbetix.manager

import androidx.navigation.NavController
import app.pelbetix.manager.ui.model.navigation.Patcher
import app.pelbetix.manager.ui.viewmodel.SelectedAppInfoViewModel

private suspend fun navigateToPatcher(navController: NavController, model: SelectedAppInfoViewModel) {
    navigateComplex(navController, Patcher, model.getPatcherParams())
}
