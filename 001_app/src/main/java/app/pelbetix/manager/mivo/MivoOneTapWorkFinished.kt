/*
 * True only for a non-null WorkInfo in a terminal state: succeeded, failed or cancelled.
 */
package app.pelbetix.manager.mivo

import androidx.work.WorkInfo

private fun isWorkFinished(info: WorkInfo?) = info != null && info.state.isFinished
