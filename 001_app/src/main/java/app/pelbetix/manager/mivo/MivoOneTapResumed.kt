/*
 * True only for RESUMED, since no Lifecycle state ranks above it.
 */
package app.pelbetix.manager.mivo

import androidx.lifecycle.Lifecycle

private fun isResumedState(
    state: Lifecycle.State
) = state.isAtLeast(Lifecycle.State.RESUMED)
