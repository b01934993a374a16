/*
 * Renders the "Add Contact" form inside a card: a header, then name, phone and relationship
 * fields, a submit button and a contact-limit notice. The three inputs live in MutableState
 * holders owned by the caller, so every accepted keystroke is written back to them. The caller's
 * derived values (isFormValid, phoneIsValid, phoneFormatted) are only read here. On submit the
 * phone is normalized, the trimmed fields go to mainViewModel.addContact, and the holders are
 * cleared only when that call returns true. When the guided-tour target is "contact", the header
 * also reports its on-screen bounds so the tour can point at it.
 */
package com.valvofen.ai.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvofen.ai.data.database.Contact
import com.valvofen.ai.ui.components.captureGuidedTourBounds
import com.valvofen.ai.ui.theme.HapticHelper
import com.valvofen.ai.ui.viewmodel.MainViewModel

/**
 * The input fields and the contact list come in as State holders, so this class reads their
 * current value each time it composes. isFormValid, phoneIsValid and phoneFormatted are plain
 * values fixed when the instance is built. Validation state therefore reflects whatever the caller
 * computed when it created this object, while the text in the fields reflects the latest state.
 */
internal class ContactsFormColumnContent(
    private val guidedTourTarget: String?,
    private val onGuidedTourTargetBounds: (String, Rect) -> Unit,
    private val isFormValid: Boolean,
    private val lightSecondary: Color,
    private val lightOnSurfaceVariant: Color,
    private val context: Context,
    private val mainViewModel: MainViewModel,
    private val lightPrimary: Color,
    private val lightOutline: Color,
    private val nameInput: MutableState<String>,
    private val phoneIsValid: Boolean,
    private val successGreen: Color,
    private val phoneInput: MutableState<String>,
    private val phoneFormatted: String,
    private val relationshipInput: MutableState<String>,
    private val contacts: State<List<Contact>>,
) {
    /**
     * As an operator, invoke lets an instance be called like a composable function. It builds the
     * whole form as one Column. Both the validation text and the button styling branch on the
     * fields above.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
                    // The 20dp padding sets the form's inner margin, and spacedBy(14.dp) puts a
                    // fixed 14dp gap between the header, the three field groups, the spacer, the
                    // button and the limit notice.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.Start
                    ) {

                        // Header
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(
                                    if (guidedTourTarget == "contact") {
                                        // The bounds-capturing modifier is attached only while the
                                        // tour targets "contact". In every other case the plain
                                        // Modifier companion is chained, which adds nothing.
                                        // Either way the testTag that follows is always applied.
                                        Modifier.captureGuidedTourBounds("contact", onGuidedTourTargetBounds)
                                    } else {
                                        Modifier
                                    }
                                )
                                .testTag("contact_guide_header")
                        ) {
                            // contentDescription is null, so accessibility services treat this
                            // icon as decoration and the title text beside it carries the meaning.
                            Icon(
                                imageVector = Icons.Outlined.PersonAdd,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = lightSecondary
                            )
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = "Add Contact",
                                    color = lightPrimary,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Serif
                                )
                                Text(
                                    text = "Receives SMS alerts during SOS.",
                                    color = lightOnSurfaceVariant,
                                    fontSize = 12.sp
                                )
                            }
                        }

                        Column(
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = "Name",
                                color = lightPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // The name edit is accepted only if it is at most 30 characters and
                            // made only of letters and whitespace. Otherwise the whole edit is
                            // dropped and the field keeps its previous value. For example, typing
                            // "1" after "Ann" leaves "Ann", and pasting 31 letters is rejected
                            // outright rather than cut to 30. An empty string passes, because
                            // all() is true on empty input, so the field can be cleared.
                            OutlinedTextField(
                                value = nameInput.value,
                                onValueChange = { v ->
                                    if (v.length <= 30 && v.all { it.isLetter() || it.isWhitespace() }) {
                                        // This write is the only path from this field into the
                                        // caller's state. The caller recomputes isFormValid from
                                        // this value.
                                        nameInput.value = v
                                    }
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("contact_name_input"),
                                placeholder = {
                                    Text("Enter name", color = lightOnSurfaceVariant.copy(alpha = 0.55f))
                                },
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = lightPrimary,
                                    unfocusedBorderColor = lightOutline,
                                    unfocusedContainerColor = Color.Transparent,
                                    unfocusedTextColor = lightPrimary,
                                    focusedTextColor = lightPrimary,
                                    focusedContainerColor = Color.Transparent
                                )
                            )
                        }

                        Column(
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = "Phone",
                                color = lightPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // The phone field strips every non-digit instead of rejecting the
                            // edit, so typing or pasting "98-765 43" stores "9876543". If more
                            // than 10 digits remain, the edit is ignored and the old value stays.
                            // As a result phoneInput only ever receives digits from this field.
                            // The border colour depends on three states: theme colours while
                            // empty, successGreen when phoneIsValid, and a fixed red otherwise.
                            OutlinedTextField(
                                value = phoneInput.value,
                                onValueChange = { v ->
                                    val cleaned = v.filter { it.isDigit() }
                                    if (cleaned.length <= 10) phoneInput.value = cleaned
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("contact_phone_input"),
                                placeholder = {
                                    Text("Enter phone number", color = lightOnSurfaceVariant.copy(alpha = 0.55f))
                                },
                                trailingIcon = {
                                    if (phoneInput.value.isNotBlank() && phoneIsValid) {
                                        // The check icon appears only when something is typed and
                                        // the caller reports the number valid. In every other case
                                        // the trailing slot stays empty.
                                        Icon(
                                            Icons.Default.CheckCircle,
                                            contentDescription = null,
                                            tint = successGreen
                                        )
                                    }
                                },
                                shape = RoundedCornerShape(12.dp),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                                singleLine = true,
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = if (phoneInput.value.isBlank()) lightPrimary
                                    else if (phoneIsValid) successGreen else Color(0xFFB71C1C),
                                    unfocusedBorderColor = if (phoneInput.value.isBlank()) lightOutline
                                    else if (phoneIsValid) successGreen else Color(0xFFB71C1C),
                                    unfocusedContainerColor = Color.Transparent,
                                    unfocusedTextColor = lightPrimary,
                                    focusedTextColor = lightPrimary,
                                    focusedContainerColor = Color.Transparent
                                )
                            )

                            // Validation feedback
                            if (phoneInput.value.isNotBlank()) {
                                // Inline feedback is shown only after input starts. A blank field
                                // falls through to the neutral hint in the else branch, so the
                                // user never sees an error before typing.
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    // The success message shows phoneFormatted as supplied by the
                                    // caller. The value actually stored is computed separately at
                                    // click time by normalizeIndianPhoneNumber.
                                    if (phoneIsValid) {
                                        Icon(
                                            Icons.Default.CheckCircle, contentDescription = null,
                                            modifier = Modifier.size(13.dp),
                                            tint = successGreen
                                        )
                                        Text(
                                            text = "Valid. Saves as $phoneFormatted.",
                                            color = successGreen,
                                            fontSize = 12.sp
                                        )
                                    } else {
                                        Icon(
                                            Icons.Default.Cancel, contentDescription = null,
                                            modifier = Modifier.size(13.dp),
                                            tint = Color(0xFFB71C1C)
                                        )
                                        // The field already caps input at 10 digits. This message
                                        // therefore appears while fewer digits are typed, or
                                        // whenever the caller's phoneIsValid check rejects the
                                        // number for another reason.
                                        Text(
                                            text = "Enter exactly 10 digits.",
                                            color = Color(0xFFB71C1C),
                                            fontSize = 12.sp,
                                            lineHeight = 16.sp
                                        )
                                    }
                                }
                            } else {
                                // This is the neutral hint for an empty field. It uses the muted
                                // theme colour rather than red, since nothing has been entered
                                // yet.
                                Text(
                                    text = "Enter 10 digits.",
                                    color = lightOnSurfaceVariant,
                                    fontSize = 12.sp,
                                    lineHeight = 16.sp
                                )
                            }
                        }

                        // Relationship
                        Column(
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = "Relationship",
                                color = lightPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // The relationship edit is limited only by length: up to 20 characters
                            // of any kind. A longer edit, such as a 21-character paste, is dropped
                            // as a whole, and the previous text stays.
                            OutlinedTextField(
                                value = relationshipInput.value,
                                onValueChange = { v -> if (v.length <= 20) relationshipInput.value = v },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("contact_relationship_input"),
                                placeholder = {
                                    Text("Family / Friend / Doctor", color = lightOnSurfaceVariant.copy(alpha = 0.55f))
                                },
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = lightPrimary,
                                    unfocusedBorderColor = lightOutline,
                                    unfocusedContainerColor = Color.Transparent,
                                    unfocusedTextColor = lightPrimary,
                                    focusedTextColor = lightPrimary,
                                    focusedContainerColor = Color.Transparent
                                )
                            )
                        }

                        // This spacer sits between two 14dp gaps from the parent's spacedBy, so
                        // the button ends up 14 + 4 + 14 = 32dp below the relationship field.
                        Spacer(modifier = Modifier.height(4.dp))

                        // Add Button
                        Button(
                            onClick = {
                                if (isFormValid) {
                                    // The click handler checks isFormValid again even though the
                                    // button is disabled when it is false. The haptic pulse fires
                                    // before the save is attempted, so it plays even if addContact
                                    // later returns false.
                                    HapticHelper.vibrateCheckIn(context)
                                    // Trimming guards values that reached phoneInput by another
                                    // path. Text typed through this field is digits only, so trim
                                    // leaves it unchanged. The normalized result, not the raw
                                    // digits, is what goes to the view model.
                                    val cleanPhone = normalizeIndianPhoneNumber(phoneInput.value.trim())
                                    // The trimmed name, normalized phone and trimmed relationship
                                    // are passed, followed by three fixed literal arguments. The
                                    // Boolean result decides whether the form is reset.
                                    val success = mainViewModel.addContact(
                                        nameInput.value.trim(),
                                        cleanPhone,
                                        relationshipInput.value.trim(),
                                        "",
                                        true,
                                        false
                                    )
                                    // On a false result nothing happens: no toast appears and all
                                    // three fields keep their text, so the user can correct and
                                    // resubmit.
                                    if (success) {
                                        // LENGTH_LONG keeps the confirmation up for the longer of
                                        // Toast's two standard durations.
                                        Toast.makeText(context, "Contact added.", Toast.LENGTH_LONG).show()
                                        // Clearing the holders sends the caller empty inputs. The
                                        // phone feedback then falls back to the neutral "Enter 10
                                        // digits." hint on the next composition.
                                        nameInput.value = ""
                                        phoneInput.value = ""
                                        relationshipInput.value = ""
                                    }
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(52.dp)
                                .testTag("add_contact_button"),
                            enabled = isFormValid,
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (isFormValid) lightSecondary else Color(0xFFF5EBE6),
                                contentColor = if (isFormValid) Color.White else lightOnSurfaceVariant.copy(alpha = 0.6f),
                                disabledContainerColor = Color(0xFFF5EBE6),
                                disabledContentColor = lightOnSurfaceVariant.copy(alpha = 0.6f)
                            )
                        ) {
                            // The label stays "Add Contact" whether or not the button is enabled.
                            // Only its colours change, through the enabled and disabled colour
                            // pairs set above.
                            Text("Add Contact", fontWeight = FontWeight.Bold)
                        }

                        // This reads contacts.value during composition, so the notice appears or
                        // disappears as the list changes size. It only shows text: it neither
                        // disables the button nor blocks the click. Any cap on adding a sixth
                        // contact must therefore come from isFormValid or addContact.
                        if (contacts.value.size >= 5) {
                            // fillMaxWidth together with TextAlign.Center centres the message
                            // under the full-width button, instead of leaving it aligned to the
                            // start edge as the parent column would.
                            Text(
                                text = "Limit reached. Remove a contact.",
                                color = Color(0xFFBF360C),
                                fontSize = 12.sp,
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center
                            )
                        }
                    }

    }
}
