/*
 * Shows a button that leaves its tap to the view model's openSafeWordSettings and keeps no state
 * of its own.
 */
package com.valvofen.ai

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valvofen.ai.ui.viewmodel.MainViewModel

@Composable
private fun SafeWordSettingsButton(model: MainViewModel) {
    Button(onClick = { model.openSafeWordSettings() }) {
        Text("Set up safe word")
    }
}
