/*
 * Robolectric host fill-in: Robolectric's install sessions have no children, so a multi-package
 * session (Android 10+) fails there when a child is added. Here adding a child is accepted, as on a
 * device; the parent's commit then stands for the whole install. A commit waits for the system
 * installer, as on a device: Robolectric's own commit reports at once, with no status at all, which
 * the app reads as a failure. Registered in robolectric.properties.
 */
package app.syritix.test

import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class SessionChildren : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    fun addChildSessionId(sessionId: Int) = Unit

    @Implementation
    override fun commit(statusReceiver: IntentSender) = Unit
}
