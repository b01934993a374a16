/*
 * Account access check states, including the in-progress and unknown outcomes.
 */
package com.valvofen.ai.data.access

enum class AccountAccessStatus {
    CHECKING,
    ENABLED,
    DISABLED,
    UNAVAILABLE
}
