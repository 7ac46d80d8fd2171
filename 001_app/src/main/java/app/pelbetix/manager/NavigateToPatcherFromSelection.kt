/*
 * Passes the view model's patcher parameters to the patcher destination through navigateComplex,
 * after a selection is made.
 */
package app.pelbetix.manager

import androidx.navigation.NavController
import app.pelbetix.manager.ui.model.navigation.Patcher
import app.pelbetix.manager.ui.viewmodel.SelectedAppInfoViewModel

private suspend fun navigateToPatcherFromSelection(navController: NavController, model: SelectedAppInfoViewModel) {
    navigateComplex(navController, Patcher, model.getPatcherParams())
}
