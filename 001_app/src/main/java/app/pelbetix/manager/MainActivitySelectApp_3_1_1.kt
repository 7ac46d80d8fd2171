/*
 * The receiver is cast to MainViewModel? and then !! is applied, so a null receiver throws before
 * selectApp receives the string.
 */
package app.pelbetix.manager

import app.pelbetix.manager.ui.viewmodel.MainViewModel

internal class MainActivitySelectApp_3_1_1(private val receiver: Any?) : (String) -> Unit {
    override fun invoke(packageName: String) {
        ((receiver as MainViewModel?)!!).selectApp(packageName)
    }
}
