/*
 * Looks up WorkInfo by id, blocking the calling thread on the returned future.
 */
package app.pelbetix.manager.mivo

import androidx.work.WorkManager

import java.util.UUID

private fun workInfoById(
    manager: WorkManager,
    id: UUID
) = manager.getWorkInfoById(id).get()
