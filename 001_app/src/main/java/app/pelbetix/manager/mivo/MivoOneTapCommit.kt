/*
 * Hands the files to MivoComponentInstaller.commit with the application context and the saved
 * "sequential" flag.
 */
package app.pelbetix.manager.mivo

internal fun MivoOneTapActivity.installComponents(
    files: List<MivoComponentInstaller.Component>
) = MivoComponentInstaller.commit(
    applicationContext,
    files,
    MivoOneTapState.read(applicationContext).optBoolean("sequential")
)
