/*
 * Shows a text-style button that only asks the view model to dismiss the safe word setup
 * requirement.
 */
package com.valvofen.ai

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.valvofen.ai.ui.viewmodel.MainViewModel

@Composable
private fun SafeWordSetupDismissButton(model: MainViewModel) {
    TextButton(onClick = { model.dismissSafeWordSetupRequirement() }) {
        Text("Not now")
    }
}
