/*
 * Renders a panel for scheduling a fake incoming call: caller name, caller phone, a delay choice
 * and a schedule button. Every edit writes both the caller-owned MutableState and the matching
 * MainViewModel setter, so the fields and the view model stay in step. The phone error flag is
 * raised only when scheduleFakeCall returns false and is cleared by the next phone edit.
 * FakeCallerPhoneErrorText reads that flag to pick the helper text, and the toast reads
 * selectedDelay, which only the delay chips write.
 */
package com.valvofen.ai.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PhoneCallback
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.valvofen.ai.ui.theme.HapticHelper
import com.valvofen.ai.ui.viewmodel.MainViewModel

/**
 * All state is hoisted: the caller owns the four MutableState values, and this composable only
 * reads and writes them.
 */
@Composable
fun ColumnScope.FakeCallSettings(fakeCallerNameInput: MutableState<String>, mainViewModel: MainViewModel, fakeCallerPhoneInput: MutableState<String>, context: Context, fakeCallerPhoneError: MutableState<Boolean>, selectedDelay: MutableState<Int>) {
    // The name handler rejects a whole edit longer than 30 characters, which leaves both the field
    // and the view model at the previous value. The phone handler instead strips non-digits and
    // truncates, so "a1b2c3" becomes "123" and a pasted 12-digit run keeps its first 10.
    Column(modifier = Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start, content = {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), content = {
            Icon(imageVector = Icons.Default.PhoneCallback, contentDescription = "Fake call", modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            Text(text = "Fake call", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
        })
        Text(text = "Set the caller details and delay.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        val onNameChange = remember(fakeCallerNameInput, mainViewModel) { { input: String -> if (input.length <= 30) { fakeCallerNameInput.value = input; mainViewModel.setFakeCallerName(input) } } }
        OutlinedTextField(value = fakeCallerNameInput.value, onValueChange = onNameChange, modifier = Modifier.fillMaxWidth(), label = { Text("Caller name") }, placeholder = { Text("Caller name") }, leadingIcon = { Icon(imageVector = Icons.Default.Person, contentDescription = null) }, shape = RoundedCornerShape(16.dp), singleLine = true)
        // Keep only digits, at most 10 of them
        val onPhoneChange = remember(fakeCallerPhoneInput, mainViewModel) { { input: String -> val cleaned = input.filter { it.isDigit() }.take(10); fakeCallerPhoneInput.value = cleaned; fakeCallerPhoneError.value = false; mainViewModel.setFakeCallerPhone(cleaned) } }
        OutlinedTextField(value = fakeCallerPhoneInput.value, onValueChange = onPhoneChange, modifier = Modifier.fillMaxWidth(), label = { Text("Caller phone") }, placeholder = { Text("Phone number") }, leadingIcon = { Icon(imageVector = Icons.Default.Phone, contentDescription = null) }, isError = fakeCallerPhoneError.value, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true, supportingText = { FakeCallerPhoneErrorText(fakeCallerPhoneError) }, shape = RoundedCornerShape(16.dp))
        Text(text = "Delay", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top, content = {
            val delayOptions = listOf(5, 10, 30, 60)
            for (seconds in delayOptions) { 
                // A chip is selected only when the stored delay equals this option exactly, so a
                // delay outside 5, 10, 30 and 60 leaves no chip selected.
                val selected = selectedDelay.value == seconds
                // Keying on seconds gives each chip its own handler. A click vibrates, then writes
                // the local selection and the view model delay together, so the highlight and the
                // scheduled delay agree.
                val onDelayClick = remember(context, seconds, mainViewModel) { { HapticHelper.vibrateCheckIn(context); selectedDelay.value = seconds; mainViewModel.setFakeCallDelay(seconds) } }
                FilterChip(selected = selected, onClick = onDelayClick, label = { DelayChipLabel(seconds) })
            }
        })
        val onSchedule = remember(mainViewModel, fakeCallerNameInput, fakeCallerPhoneInput, context) {
            {
                // Only the name and phone are passed here. Within this file, the delay reaches the
                // view model through setFakeCallDelay on chip clicks.
                val scheduled = mainViewModel.scheduleFakeCall(fakeCallerNameInput.value, fakeCallerPhoneInput.value) 
                if (scheduled) {
                    HapticHelper.vibrateAlarm(context)
                    // The toast reads selectedDelay at click time, so after tapping the 30s chip
                    // it says "Call starts in 30 seconds."
                    Toast.makeText(context, "Call starts in ${selectedDelay.value} seconds.", Toast.LENGTH_LONG).show()
                } else {
                    // Failure marks the phone field as an error. The mark stays until the next
                    // phone edit, which resets it in onPhoneChange.
                    fakeCallerPhoneError.value = true
                }
            }
        }
        Button(onClick = onSchedule, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) { Text("Schedule fake call") }
    })
}

/**
 * Provides the supporting text under the phone field.
 */
@Composable
internal fun FakeCallerPhoneErrorText(fakeCallerPhoneError: MutableState<Boolean>) {
    // The flag shows the validation message in the error color; otherwise the format hint is
    // shown.
    if (fakeCallerPhoneError.value) {
        Text(text = "Enter a valid 10-digit phone number.", color = MaterialTheme.colorScheme.error)
    } else {
        Text(text = "Digits only, up to 10.")
    }
}

/**
 * Renders a chip label.
 */
@Composable
internal fun DelayChipLabel(seconds: Int) {
    // Appends "s" to the number of seconds, so 60 shows as "60s".
    Text(text = "${seconds}s")
}
