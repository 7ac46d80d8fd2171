/*
 * Runs the installed-player compatibility check before restoring local trust, and returns
 * restoreLocalTrust's result.
 */
package app.pelbetix.manager.mivo

internal suspend fun MivoOneTapActivity.restoreTrustAfterInstall(
    components: MivoComponents
): Boolean {
    components.requireCompatibleInstalledPlayer()
    return MivoPlayerTrust.restoreLocalTrust(this)
}
