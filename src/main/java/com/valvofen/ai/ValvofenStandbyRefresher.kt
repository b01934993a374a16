package com.valvofen.ai

import android.content.Context
import com.valvofen.ai.data.access.AccountAccessStatus
import com.valvofen.ai.notification.ValvofenStandbyService
import com.valvofen.ai.ui.viewmodel.MainViewModel

// Keeps the standby service running only while account access is enabled.
internal suspend fun refreshStandbyService(
    model: MainViewModel,
    context: Context,
) {
    // Any status other than ENABLED stops the service, so a failed or unknown check also stops it.
    if (model.refreshAccountAccess() == AccountAccessStatus.ENABLED) {
        ValvofenStandbyService.start(context)
    } else {
        ValvofenStandbyService.stop(context)
    }
}
