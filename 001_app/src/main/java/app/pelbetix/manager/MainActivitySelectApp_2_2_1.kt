/*
 * Invoking it casts the receiver to MainViewModel? and applies !!, so a null receiver throws
 * before selectApp gets the string.
 */
package app.pelbetix.manager

import app.pelbetix.manager.ui.viewmodel.MainViewModel

internal class MainActivitySelectApp_2_2_1(private val receiver: Any?) : (String) -> Unit {
    override fun invoke(packageName: String) {
        ((receiver as MainViewModel?)!!).selectApp(packageName)
    }
}
