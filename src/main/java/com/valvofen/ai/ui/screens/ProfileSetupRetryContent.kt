/*
 * Shows a profile-setup failure message inside the caller's Column, with a Retry button and a
 * button to continue without a profile. Retry launches retryProfileSetup on the given scope. While
 * the shared isProfileRetryLoading flag is true, both buttons are disabled and Retry is
 * relabelled.
 */
package com.valvofen.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valvofen.ai.ui.viewmodel.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ProfileSetupRetryContent(
    profileSetupMessage: State<String?>,
    scope: CoroutineScope,
    authViewModel: AuthViewModel,
    onSubmitSuccess: () -> Unit,
    isProfileRetryLoading: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The message is force-unwrapped, so callers must compose this only while
        // profileSetupMessage is non-null, or it throws.
        Text(
            profileSetupMessage.value!!,
            color = MaterialTheme.colorScheme.onErrorContainer,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Keyed on scope, view model and callback. The loading flag is read through its State
            // when clicked, so it needs no key.
            val onClick = remember(scope, authViewModel, onSubmitSuccess) {
                {
                    // Rechecked at click time because a tap can land before recomposition disables
                    // the button. This lambda never sets the flag itself.
                    if (!isProfileRetryLoading.value) {
                        scope.launch { retryProfileSetup(authViewModel, onSubmitSuccess, isProfileRetryLoading) }
                    }
                }
            }
            Button(onClick = onClick, enabled = !isProfileRetryLoading.value) {
                Text(if (isProfileRetryLoading.value) "Retrying..." else "Retry")
            }
            // Skips retrying and invokes the success callback directly.
            TextButton(onClick = onSubmitSuccess, enabled = !isProfileRetryLoading.value) {
                Text("Continue without profile")
            }
        }
    }
}
