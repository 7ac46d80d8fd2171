/*
 * Blocks for the "patching" unique work and returns the first unfinished job's id as text, or
 * empty.
 */
package app.pelbetix.manager.mivo

import androidx.work.WorkManager

internal fun newWorkerId(
    manager: WorkManager
) = manager.getWorkInfosForUniqueWork("patching").get()
    .firstOrNull { !it.state.isFinished }?.id?.toString().orEmpty()
