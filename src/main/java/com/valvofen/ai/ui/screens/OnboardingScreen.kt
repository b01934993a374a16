/*
 * Signs the user in or creates an account, then finishes onboarding once a session exists. The
 * screen reads the login flag, error text and profile-setup message from AuthViewModel, and keeps
 * the form inputs and two loading flags in remembered local state. The submit button launches
 * submitRegistration or submitLogin in the screen's coroutine scope. It passes the input states
 * and the loading flag as MutableState, so those functions write back into what this screen draws.
 * After login the screen shows either a profile-setup retry card or a finish button. Each success
 * path ends in onSubmitSuccess.
 */
package com.valvofen.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valvofen.ai.ui.viewmodel.AuthViewModel
import com.valvofen.ai.ui.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/**
 * Sign in or create an account, then finish onboarding. Finishing also calls onOnboardingComplete, which the shell
 * uses to dismiss the notes disguise so the main UI opens.
 */
@Composable
fun OnboardingScreen(authViewModel: AuthViewModel, mainViewModel: MainViewModel, onOnboardingComplete: () -> Unit) {
    // Bound to this composition, so a submit or retry coroutine is cancelled if the screen leaves
    // the composition mid-call.
    val scope = rememberCoroutineScope()
    // Switches the whole lower section: the form while false, the finish or retry section once
    // true.
    val isLoggedIn = authViewModel.isLoggedIn.collectAsState()
    val errorMessage = authViewModel.errorMessage.collectAsState()
    val profileSetupMessage = authViewModel.profileSetupMessage.collectAsState()

    val isRegistering = remember { mutableStateOf(false) }
    val nameInput = remember { mutableStateOf("") }
    // Seeded from the stored email only at first composition, because the remember call has no
    // key. A later change to authViewModel.email does not refill the field.
    val emailInput = remember { mutableStateOf(authViewModel.email.value) }
    val passwordInput = remember { mutableStateOf("") }
    // Set true here before launching. After that, it is handed only to submitRegistration and
    // submitLogin.
    val isAuthLoading = remember { mutableStateOf(false) }
    // Shared by the retry card's buttons and retryProfileSetup, which flips it around the
    // view-model call.
    val isProfileRetryLoading = remember { mutableStateOf(false) }

    // The view model is marked onboarded before the shell callback runs, so the shell acts on a
    // finished state.
    val onSubmitSuccess: () -> Unit = {
        authViewModel.completeOnboarding()
        onOnboardingComplete()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            text = "VALVOFEN",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold)
        )
        Text(
            text = "Your personal safety companion.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )

        if (isLoggedIn.value) {
            // Signed in but not yet onboarded: profile setup may need attention before finishing.
            if (profileSetupMessage.value != null) {
                // Shown only while a message is present, which ProfileSetupRetryContent needs
                // because it force-unwraps that message.
                Card(
                    modifier = Modifier.fillMaxWidth().testTag("profile_setup_card"),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    ProfileSetupRetryContent(profileSetupMessage, scope, authViewModel, onSubmitSuccess, isProfileRetryLoading)
                }
            } else {
                // No setup message means profile setup needs nothing more, so the user can finish
                // straight away.
                Button(
                    onClick = onSubmitSuccess,
                    modifier = Modifier.fillMaxWidth().testTag("onboarding_finish_button"),
                    shape = RoundedCornerShape(18.dp)
                ) { Text("Finish setup") }
            }
        } else {
            Text(
                text = if (isRegistering.value) "Create account" else "Sign in",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
            )
            if (isRegistering.value) {
                // Name is asked for only when registering. Its text survives switching modes,
                // because the state is remembered outside this branch.
                OnboardingField(nameInput, "Name", "onboarding_name_field", KeyboardType.Text)
            }
            OnboardingField(emailInput, "Email", "onboarding_email_field", KeyboardType.Email)
            OnboardingField(passwordInput, "Password", "onboarding_password_field", KeyboardType.Password, isPassword = true)

            errorMessage.value?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("onboarding_error_text")
                )
            }

            // The flag is set synchronously before launch, so the next recomposition disables this
            // button and the mode toggle before the request runs. Because the toggle is disabled,
            // isRegistering cannot change while the coroutine reads it.
            Button(
                onClick = {
                    isAuthLoading.value = true
                    scope.launch {
                        if (isRegistering.value) {
                            submitRegistration(authViewModel, onSubmitSuccess, nameInput, emailInput, passwordInput, isAuthLoading)
                        } else {
                            submitLogin(authViewModel, onSubmitSuccess, emailInput, passwordInput, isAuthLoading)
                        }
                    }
                },
                enabled = !isAuthLoading.value,
                modifier = Modifier.fillMaxWidth().height(52.dp).testTag("onboarding_submit_button"),
                shape = RoundedCornerShape(18.dp)
            ) {
                Text(
                    when {
                        // Loading is checked first, so its label wins over either mode label.
                        isAuthLoading.value -> "Please wait..."
                        isRegistering.value -> "Create account"
                        else -> "Sign in"
                    }
                )
            }
            // Clearing the error on switching stops a message from one mode showing under the
            // other.
            TextButton(
                onClick = {
                    authViewModel.clearError()
                    isRegistering.value = !isRegistering.value
                },
                enabled = !isAuthLoading.value
            ) {
                Text(if (isRegistering.value) "Have an account? Sign in" else "New here? Create account")
            }
        }
    }
}

/**
 * Two-way binds one MutableState. isPassword only masks what is shown, not the stored text.
 */
@Composable
private fun OnboardingField(
    input: MutableState<String>,
    label: String,
    tag: String,
    keyboardType: KeyboardType,
    isPassword: Boolean = false
) {
    OutlinedTextField(
        value = input.value,
        onValueChange = { input.value = it },
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(16.dp)
    )
}

/**
 * Retries the profile upsert; like submitLogin, it navigates only when setup completes.
 */
internal suspend fun retryProfileSetup(
    model: AuthViewModel,
    onSubmitSuccess: () -> Unit,
    isProfileRetryLoading: MutableState<Boolean>
) {
    // Raised before the suspend call, so the retry buttons are disabled for the whole request.
    isProfileRetryLoading.value = true
    val completed = model.retryProfileSetup()
    isProfileRetryLoading.value = false
    // On false, the screen stays where it is and the card keeps showing the view model's current
    // message.
    if (completed) onSubmitSuccess()
}
