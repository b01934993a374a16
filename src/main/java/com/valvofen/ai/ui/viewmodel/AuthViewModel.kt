/*
 * Keeps the sign-in state the UI observes and runs sign-up, sign-in, session restore and profile
 * setup through SupabaseClient, saving the results with SessionManager. The login, onboarding and
 * email flows start from what SessionManager has stored, so the UI opens in the state the last run
 * left. Register and login first check the input locally, then call the client and clear the typed
 * password. On a session outcome they pass control to establishSession, which saves the tokens,
 * records account access, sets isLoggedIn and then tries profile setup. Input and auth failures go
 * to errorMessage through fail, while profile setup problems go separately to profileSetupMessage
 * so a user who is already signed in can retry them.
 */
package com.valvofen.ai.ui.viewmodel

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valvofen.ai.data.api.AuthOutcome
import com.valvofen.ai.data.api.ProfileSetupOutcome
import com.valvofen.ai.data.api.SupabaseAuthResponse
import com.valvofen.ai.data.api.SupabaseClient
import com.valvofen.ai.data.preference.SessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@Suppress("TooManyFunctions")
class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val sessionManager = SessionManager(application)

    /**
     * This starts from the stored flag, and only establishSession sets it to true and only logout
     * sets it to false.
     */
    private val _isLoggedIn = MutableStateFlow(sessionManager.isLoggedIn)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _isOnboardingCompleted = MutableStateFlow(sessionManager.isOnboardingCompleted)
    val isOnboardingCompleted: StateFlow<Boolean> = _isOnboardingCompleted.asStateFlow()

    /**
     * This is prefilled with the last saved email, or an empty string when none is stored.
     */
    private val _email = MutableStateFlow(sessionManager.userEmail.orEmpty())
    val email: StateFlow<String> = _email.asStateFlow()

    /**
     * The password is held only in memory and is cleared after each register or login request
     * returns, and on logout.
     */
    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _authNotice = MutableStateFlow<String?>(null)
    val authNotice: StateFlow<String?> = _authNotice.asStateFlow()

    /**
     * Null means profile setup finished or has not run; otherwise it holds the text from
     * profileSetupMessageFor.
     */
    private val _profileSetupMessage = MutableStateFlow<String?>(null)
    val profileSetupMessage: StateFlow<String?> = _profileSetupMessage.asStateFlow()

    fun onEmailChanged(value: String) {
        _email.value = value
    }

    fun onPasswordChanged(value: String) {
        _password.value = value
    }

    fun clearError() {
        _errorMessage.value = null
    }

    /**
     * This block sits after the property initializers, so sessionManager and every flow already
     * exist when restoreSession runs.
     */
    init {
        // A session stored by an earlier run is refreshed once as the app starts.
        if (sessionManager.isLoggedIn) viewModelScope.launch { restoreSession() }
    }

    /**
     * This only reports whether a session is stored locally.
     */
    fun isRegistered(): Boolean = sessionManager.isLoggedIn

    fun isEmailRegistered(email: String): Boolean = false

    fun hasProfileSetupIssue(): Boolean = !_profileSetupMessage.value.isNullOrBlank()

    /**
     * Trades the stored refresh token for a new session. A null result logs out and returns false;
     * otherwise the stored user name becomes the fallback display name.
     */
    suspend fun restoreSession(): Boolean {
        val refreshToken = sessionManager.refreshToken
        val session = SupabaseClient.refreshSession(refreshToken)
        return if (session == null) {
            logout()
            false
        } else {
            establishSession(
                response = session,
                fallbackName = sessionManager.userName,
            )
        }
    }

    /**
     * Supabase sign-up. On success the user is logged in.
     */
    suspend fun registerNewUser(nameVal: String, emailVal: String, passwordVal: String): Boolean {
        val name = nameVal.trim()
        val emailNormalized = emailVal.trim().lowercase()
        if (name.isBlank()) return fail("Enter name.")
        if (!Patterns.EMAIL_ADDRESS.matcher(emailNormalized).matches()) {
            return fail("Enter a valid email.")
        }
        // The password is not trimmed: 7 characters fail this check and 8 pass.
        if (passwordVal.length < MIN_PASSWORD_LENGTH) return fail("Use $MIN_PASSWORD_LENGTH or more characters.")

        val outcome = SupabaseClient.registerUser(name, emailNormalized, passwordVal)
        // The password is cleared only after a request was made. Validation failures return
        // earlier and keep the typed password.
        _password.value = ""
        // Non-session outcomes map with isRegistration set, so ServerError and InvalidResponse
        // produce sign-up wording.
        return when (outcome) {
            is AuthOutcome.Session -> establishSession(outcome.response, fallbackName = name)
            else -> fail(messageFor(outcome, isRegistration = true))
        }
    }

    /**
     * Real Supabase sign-in with e-mail + password.
     */
    suspend fun loginExistingUser(emailVal: String, passwordVal: String): Boolean {
        val emailNormalized = emailVal.trim().lowercase()
        if (!Patterns.EMAIL_ADDRESS.matcher(emailNormalized).matches()) {
            return fail("Enter a valid email.")
        }
        if (passwordVal.isBlank()) return fail("Enter password.")

        val outcome = SupabaseClient.loginUser(emailNormalized, passwordVal)
        _password.value = ""
        // Login has no typed name, so the fallback is the metadata name, or "User" when that is
        // null.
        return when (outcome) {
            is AuthOutcome.Session -> establishSession(
                response = outcome.response,
                fallbackName = outcome.response.user?.userMetadata?.name ?: "User",
            )
            else -> fail(messageFor(outcome, isRegistration = false))
        }
    }

    /**
     * Read-and-clear a transient informational message.
     */
    fun consumeAuthNotice(): String? {
        // Reading also clears the notice, so each notice is returned once.
        val notice = _authNotice.value
        _authNotice.value = null
        return notice
    }

    fun completeOnboarding() {
        // The persisted flag is written before the flow, so a restart sees the same value the UI
        // showed.
        sessionManager.isOnboardingCompleted = true
        _isOnboardingCompleted.value = true
    }

    fun logout() {
        // The stored session is cleared first. The email and errorMessage flows are left as they
        // are.
        sessionManager.logout()
        _isLoggedIn.value = false
        _password.value = ""
        _profileSetupMessage.value = null
    }

    suspend fun retryProfileSetup(): Boolean {
        val userId = sessionManager.userId
        val email = sessionManager.userEmail
        val accessToken = sessionManager.accessToken

        // If any stored value is missing there is no usable session, so this asks for a new
        // sign-in and returns false without a network call.
        if (userId.isNullOrBlank() || email.isNullOrBlank() || accessToken.isNullOrBlank()) {
            _profileSetupMessage.value = "Sign in again to finish setup."
            return false
        }

        val outcome = SupabaseClient.ensureProfile(
            userId,
            email,
            sessionManager.userName,
            "Bearer $accessToken",
        )
        // This returns true only for ProfileSetupOutcome.Complete.
        return applyProfileSetupOutcome(outcome)
    }

    suspend fun refreshAppActivity() {
        val userId = sessionManager.userId
        val email = sessionManager.userEmail
        val accessToken = sessionManager.accessToken

        // This is the same profile call as retryProfileSetup, but it returns silently when values
        // are missing and ignores the outcome, so no message changes.
        if (userId.isNullOrBlank() || email.isNullOrBlank() || accessToken.isNullOrBlank()) {
            return
        }

        SupabaseClient.ensureProfile(
            userId = userId,
            email = email,
            name = sessionManager.userName,
            authHeader = "Bearer $accessToken",
        )
    }

    private suspend fun establishSession(
        response: SupabaseAuthResponse,
        fallbackName: String,
    ): Boolean {
        // Nothing is saved and false is returned unless the response has an access token, a user,
        // a user id and a non-blank email.
        val accessToken = response.accessToken ?: return false
        val user = response.user ?: return false
        val userId = user.id ?: return false
        val email = user.email?.trim()?.takeIf { it.isNotBlank() } ?: return false

        // A non-blank metadata name takes priority over the name the caller passed in.
        val displayName = user.userMetadata?.name?.takeIf { it.isNotBlank() } ?: fallbackName
        sessionManager.saveAuthSession(
            userId = userId,
            email = email,
            name = displayName,
            accessToken = accessToken,
            refreshToken = response.refreshToken,
        )
        val backendAuthToken = "Bearer $accessToken"
        val isEnabled = SupabaseClient.isOwnAccountEnabled(userId, backendAuthToken)
        // A null enabled check is stored as "UNKNOWN", so the saved state has three values rather
        // than defaulting to enabled or disabled.
        sessionManager.accountAccessState =
            when (isEnabled) {
                true -> "ENABLED"
                false -> "DISABLED"
                null -> "UNKNOWN"
            }
        // The flows change only after the session is saved, so observers never see a logged-in
        // state without stored tokens.
        _email.value = email
        _isLoggedIn.value = true
        _errorMessage.value = null
        // The profile setup outcome only sets profileSetupMessage; the method still returns true
        // when setup fails.
        val profileOutcome = SupabaseClient.ensureProfile(userId, email, displayName, backendAuthToken)
        applyProfileSetupOutcome(profileOutcome)
        return true
    }

    private fun applyProfileSetupOutcome(outcome: ProfileSetupOutcome): Boolean {
        _profileSetupMessage.value = profileSetupMessageFor(outcome)
        return outcome is ProfileSetupOutcome.Complete
    }

    /**
     * This returns false so validation paths can end with return fail(...).
     */
    private fun fail(message: String): Boolean {
        _errorMessage.value = message
        return false
    }

    companion object {
        const val MIN_PASSWORD_LENGTH = 8

        /**
         * Callers only pass non-session outcomes here; the Session branch keeps the when
         * exhaustive.
         */
        fun messageFor(outcome: AuthOutcome, isRegistration: Boolean): String = when (outcome) {
            AuthOutcome.InvalidCredentials -> "Email or password is incorrect."
            AuthOutcome.EmailAlreadyRegistered -> "Email already exists. Sign in or use another email."
            AuthOutcome.EmailConfirmationRequired -> "Confirm email, then sign in."
            AuthOutcome.WeakPassword -> "Use $MIN_PASSWORD_LENGTH or more characters."
            AuthOutcome.InvalidRequest -> "Check your details and try again."
            AuthOutcome.TooManyRequests -> "Too many attempts. Try again in a few minutes."
            AuthOutcome.NetworkError -> "No connection. Check internet and try again."
            AuthOutcome.ServerError -> if (isRegistration) "Sign-up is unavailable. Try again." else "Sign-in is unavailable. Try again."
            AuthOutcome.NotConfigured -> "Sign-in is unavailable. Check app setup."
            AuthOutcome.InvalidResponse -> if (isRegistration) "Sign-up failed. Update the app and try again." else "Sign-in failed. Update the app and try again."
            is AuthOutcome.Session -> "Try again."
        }

        /**
         * Each non-Complete message starts with "Signed in." because establishSession runs setup
         * only after the session is saved.
         */
        fun profileSetupMessageFor(outcome: ProfileSetupOutcome): String? = when (outcome) {
            ProfileSetupOutcome.Complete -> null
            ProfileSetupOutcome.NetworkError -> "Signed in. Finish setup when you are online."
            ProfileSetupOutcome.Unauthorized -> "Signed in. Sign in again to finish setup."
            ProfileSetupOutcome.RetryLater -> "Signed in. Setup is busy. Try again."
            ProfileSetupOutcome.NotConfigured -> "Signed in. Setup is unavailable in this build."
            ProfileSetupOutcome.ServerError -> "Signed in. Finish setup later."
        }
    }
}
