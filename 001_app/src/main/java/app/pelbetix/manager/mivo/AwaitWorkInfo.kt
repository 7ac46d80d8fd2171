/*
 * Suspends until WorkManager reports a non-null WorkInfo for the id, then returns it.
 */
package app.pelbetix.manager.mivo

import androidx.work.WorkManager
import java.util.UUID
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

internal suspend fun WorkManager.awaitWorkInfo(id: UUID) =
    getWorkInfoByIdFlow(id).filterNotNull().first()
