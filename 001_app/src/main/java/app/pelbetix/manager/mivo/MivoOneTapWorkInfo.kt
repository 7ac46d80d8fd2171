/*
 * Looks up WorkInfo by id, blocking the calling thread on the returned future.
 */
package app.pelbetix.manager.mivo

import androidx.work.WorkManager

import java.util.UUID

internal fun workInfo(
    manager: WorkManager,
    id: UUID
) = manager.getWorkInfoById(id).get()
