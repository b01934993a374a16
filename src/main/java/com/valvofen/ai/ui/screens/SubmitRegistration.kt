/*
 * Registers a user from the current name, email and password values, then reports success through
 * onSubmitSuccess.
 */
package com.valvofen.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.valvofen.ai.ui.viewmodel.AuthViewModel

internal suspend fun submitRegistration(
    model: AuthViewModel,
    onSubmitSuccess: () -> Unit,
    nameInput: MutableState<String>,
    emailInput: MutableState<String>,
    passwordInput: MutableState<String>,
    isAuthLoading: MutableState<Boolean>
) {
    val registered = model.registerNewUser(
        nameInput.value,
        emailInput.value,
        passwordInput.value
    )
    // Reset once registration returns, whether it succeeded or not.
    isAuthLoading.value = false
    // Success alone is not enough: a reported profile-setup issue also withholds onSubmitSuccess.
    if (registered && !model.hasProfileSetupIssue()) {
        onSubmitSuccess()
    }
}
