/*
 * Stacks three actions for the Telegram setup prompt with 8 dp gaps. Each action first calls
 * dismissTelegramSetupRequirement on the shared view model. The first then opens Telegram
 * settings, the second calls triggerSOS(true), and the last only dismisses.
 */
package com.valvofen.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valvofen.ai.ui.viewmodel.MainViewModel

@Composable
internal fun TelegramSetupButtons(model: MainViewModel) {
    // Start alignment applies to any child without its own align modifier, and the last button
    // overrides it to sit centered.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Clears the setup requirement before opening Telegram settings, so the prompt does not
        // stay over them.
        Button(
            onClick = {
                model.dismissTelegramSetupRequirement()
                model.openTelegramSettings()
            },
            modifier = Modifier.fillMaxWidth().testTag("telegram_configure_full_delivery_button"),
        ) { Text("Connect Telegram") }
        // Uses the same dismiss-then-act order as the button above, here calling triggerSOS(true)
        // after the dismiss.
        OutlinedButton(
            onClick = {
                model.dismissTelegramSetupRequirement()
                model.triggerSOS(true)
            },
            modifier = Modifier.fillMaxWidth().testTag("telegram_continue_without_config_button"),
        ) {
            // The label can wrap to two lines and is cut with an ellipsis beyond that.
            Text("Send now unavailable", maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        TextButton(onClick = { model.dismissTelegramSetupRequirement() }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text("Not now")
        }
    }
}
