/*
 * Tracks whether the signed-in account may use the app and publishes the answer as a StateFlow
 * seeded from the value stored in SessionManager. refresh asks the backend and passes every result
 * through set, which publishes it but stores only definite answers. Callers should run refresh or
 * requireEnabled before relying on isKnownEnabled.
 */
package com.valvofen.ai.data.access

import android.content.Context
import com.valvofen.ai.data.api.SupabaseClient
import com.valvofen.ai.data.preference.SessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AccountAccessGate(context: Context) {
    private val sessionManager = SessionManager(context.applicationContext)
    private val _status = MutableStateFlow(statusFromStoredValue(sessionManager.accountAccessState))
    val status: StateFlow<AccountAccessStatus> = _status.asStateFlow()

    suspend fun refresh(): AccountAccessStatus {
        if (!sessionManager.isLoggedIn) return set(AccountAccessStatus.UNAVAILABLE)
        val userId = sessionManager.userId.orEmpty()
        if (userId.isBlank()) return set(AccountAccessStatus.UNAVAILABLE)

        // Observers see CHECKING only while the backend call runs, because set overwrites it on
        // every path below.
        _status.value = AccountAccessStatus.CHECKING
        val enabled = SupabaseClient.isOwnAccountEnabled(
            sessionManager.userId.orEmpty(),
            sessionManager.getAuthHeader()
        )
        return when (enabled) {
            true -> set(AccountAccessStatus.ENABLED)
            false -> set(AccountAccessStatus.DISABLED)
            // A null result keeps a previously stored DISABLED, so a blocked account stays
            // blocked; otherwise the status becomes UNAVAILABLE and the stored value is left
            // unchanged.
            null -> set(
                if (sessionManager.accountAccessState == AccountAccessStatus.DISABLED.name) {
                    AccountAccessStatus.DISABLED
                } else {
                    AccountAccessStatus.UNAVAILABLE
                }
            )
        }
    }

    suspend fun requireEnabled(): Boolean = refresh() == AccountAccessStatus.ENABLED

    fun isKnownEnabled(): Boolean = _status.value == AccountAccessStatus.ENABLED

    private fun set(value: AccountAccessStatus): AccountAccessStatus {
        // CHECKING and UNAVAILABLE are transient, so they never overwrite the stored answer.
        if (value == AccountAccessStatus.ENABLED || value == AccountAccessStatus.DISABLED) {
            sessionManager.accountAccessState = value.name
        }
        _status.value = value
        return value
    }

    // A stored ENABLED is not trusted until refreshed; only DISABLED carries over.
    private fun statusFromStoredValue(value: String?): AccountAccessStatus = when (value) {
        AccountAccessStatus.ENABLED.name -> AccountAccessStatus.UNAVAILABLE
        AccountAccessStatus.DISABLED.name -> AccountAccessStatus.DISABLED
        else -> AccountAccessStatus.UNAVAILABLE
    }
}
