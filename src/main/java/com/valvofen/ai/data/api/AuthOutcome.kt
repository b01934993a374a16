package com.valvofen.ai.data.api

/**
 * Session is the only outcome carrying data. Every other case is a singleton object, so callers
 * can match it directly in a when.
 */
sealed class AuthOutcome {
    /** Auth succeeded. */
    data class Session(val response: SupabaseAuthResponse) : AuthOutcome()
    /** The user must verify their email before signing in. */
    object EmailConfirmationRequired : AuthOutcome()
    /** An account already exists for this address. */
    object EmailAlreadyRegistered : AuthOutcome()
    /** Wrong email/password. */
    object InvalidCredentials : AuthOutcome()
    /** Sign-up rejected by the password-strength policy. */
    object WeakPassword : AuthOutcome()
    /** The request was rejected as invalid. */
    object InvalidRequest : AuthOutcome()
    /** Backend rate limit. */
    object TooManyRequests : AuthOutcome()
    /** Backend unreachable / timeout. */
    object NetworkError : AuthOutcome()
    /** Backend error. */
    object ServerError : AuthOutcome()
    /** Response couldn't be parsed. */
    object InvalidResponse : AuthOutcome()
    /** Supabase credentials are missing. */
    object NotConfigured : AuthOutcome()
}
