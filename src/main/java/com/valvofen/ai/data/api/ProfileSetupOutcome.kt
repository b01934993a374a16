/*
 * A sealed set of six singleton outcomes, so a when over ProfileSetupOutcome can be exhaustive
 * without an else branch.
 */
package com.valvofen.ai.data.api

sealed class ProfileSetupOutcome {
    object Complete : ProfileSetupOutcome()
    object RetryLater : ProfileSetupOutcome()
    object NotConfigured : ProfileSetupOutcome()
    object Unauthorized : ProfileSetupOutcome()
    object NetworkError : ProfileSetupOutcome()
    object ServerError : ProfileSetupOutcome()
}
