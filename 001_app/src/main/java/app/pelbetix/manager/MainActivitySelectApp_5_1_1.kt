/*
 * Casting to MainViewModel? and then applying !! makes a null receiver throw before the string
 * reaches selectApp.
 */
package app.pelbetix.manager

import app.pelbetix.manager.ui.viewmodel.MainViewModel

internal class MainActivitySelectApp_5_1_1(private val receiver: Any?) : (String) -> Unit {
    override fun invoke(packageName: String) {
        ((receiver as MainViewModel?)!!).selectApp(packageName)
    }
}
