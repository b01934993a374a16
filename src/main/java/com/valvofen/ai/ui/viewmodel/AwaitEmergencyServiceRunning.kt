/*
 * Suspends until the running-state flow emits true, then returns that true.
 */
package com.valvofen.ai.ui.viewmodel

import com.valvofen.ai.ValvofenEmergencyServiceState
import kotlinx.coroutines.flow.first

internal suspend fun awaitEmergencyServiceRunning(): Boolean =
    RunningStateFilterFlow(ValvofenEmergencyServiceState.isRunning).first()
