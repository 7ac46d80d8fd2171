/*
 * Suspends until the work finishes or its progress sets foreground_ready, returning that WorkInfo.
 */
package app.pelbetix.manager.mivo

import androidx.work.WorkManager
import java.util.UUID
import kotlinx.coroutines.flow.first

internal suspend fun WorkManager.awaitForegroundReady(id: UUID) = getWorkInfoByIdFlow(id)
    .first { workInfo ->
        workInfo?.state?.isFinished == true ||
            workInfo?.progress?.getBoolean("foreground_ready", false) == true
    }
