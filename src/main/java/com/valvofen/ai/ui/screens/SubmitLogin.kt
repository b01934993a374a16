/*
 * Logs in with the current email and password values, then reports success through
 * onSubmitSuccess.
 */
package com.valvofen.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.valvofen.ai.ui.viewmodel.AuthViewModel

internal suspend fun submitLogin(
    model: AuthViewModel,
    onSubmitSuccess: () -> Unit,
    emailInput: MutableState<String>,
    passwordInput: MutableState<String>,
    isAuthLoading: MutableState<Boolean>
) {
    val loggedIn = model.loginExistingUser(
        emailInput.value,
        passwordInput.value
    )
    // Cleared once the call returns, whatever its result.
    isAuthLoading.value = false
    // A reported profile-setup issue withholds the callback even after a successful login.
    if (loggedIn && !model.hasProfileSetupIssue()) onSubmitSuccess()
}
