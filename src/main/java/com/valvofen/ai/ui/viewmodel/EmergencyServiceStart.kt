/*
 * Starts the emergency service for a session using the application context and returns
 * startService's result.
 */
package com.valvofen.ai.ui.viewmodel

import com.valvofen.ai.ValvofenEmergencyService

internal fun MainViewModel.startEmergencyService(sessionId: Int): Boolean = ValvofenEmergencyService.startService(
    getApplication(),
    sessionId,
    "SOS Panic Alert"
)
