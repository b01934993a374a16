package com.valvofen.ai.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valvofen.ai.data.database.Contact
import com.valvofen.ai.data.database.HelpResource
import com.valvofen.ai.ui.viewmodel.MainViewModel

/**
 * Branch order decides the result, so reordering changes the output. The digits are checked before
 * the "+" test, so "+91 98765 43210" (12 digits, starting 91) becomes "+919876543210" through the
 * second branch.
 */
fun normalizeIndianPhoneNumber(raw: String): String {
    val digits = raw.filter { it.isDigit() }
    return when {
        // A bare ten-digit number gets the country code, e.g. "98765 43210" -> "+919876543210".
        digits.length == 10 -> "+91$digits"
        digits.length == 12 && digits.startsWith("91") -> "+$digits"
        // A trunk-prefixed number drops the leading 0, e.g. "09876543210" -> "+919876543210".
        digits.length == 11 && digits.startsWith("0") -> "+91${digits.drop(1)}"
        // This is reached only when the earlier length rules did not match. Spaces and dashes are
        // stripped and the leading "+" is kept.
        raw.startsWith("+") -> raw.filter { it.isDigit() || it == '+' }
        // Three to six digits come back without a prefix, e.g. "112" -> "112".
        digits.length in 3..6 -> digits // short codes
        // Any other digit count of 1, 2, 7 to 9, or 13 and more gets "+91" prepended. With no
        // digits at all, the input is returned unchanged.
        digits.isNotBlank() -> "+91$digits" // fallback assume Indian
        else -> raw
    }
}

/**
 * This accepts exactly ten digit characters and nothing else. Spaces, "+91" and a leading "0" form
 * are all rejected, so the screen only ever normalizes through the ten-digit branch.
 */
fun isValidIndianPhone(raw: String): Boolean {
    return raw.length == 10 && raw.all { it.isDigit() }
}

/**
 * Contacts Screen
 *
 * Allows users to add and manage emergency contacts
 * Also displays searchable help resources
 */
@Composable
fun ContactsScreen(
    mainViewModel: MainViewModel,
    guidedTourTarget: String? = null,
    onGuidedTourTargetBounds: (String, Rect) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier
) {
    val contacts by mainViewModel.contacts.collectAsState()
    val helpResources by mainViewModel.helpResources.collectAsState()
    val context = LocalContext.current
    var searchQuery by remember { mutableStateOf("") }
    var isHowItWorksExpanded by remember { mutableStateOf(false) }
    val contactsListState = rememberLazyListState()

    LaunchedEffect(guidedTourTarget) {
        // Index 2 is the add-contact form, after the summary (0) and "How it works" (1). Adding an
        // item above it shifts this index. The effect reruns whenever the tour target changes.
        if (guidedTourTarget == "contact") {
            // Jump close to the add-contact card before measuring bounds.
            contactsListState.scrollToItem(2)
        }
    }

    // Light mode colors
    val background = Color(0xFFFCFAF9)
    val primary = Color(0xFF5A1521)
    val secondary = Color(0xFFE86F88)
    val onSurfaceVariant = Color(0xFF533F42)
    val outline = Color(0xFFD6A297)
    val successGreen = Color(0xFF2E7D32)
    val successGreenBg = Color(0xFFE8F5E9)

    var nameInput by remember { mutableStateOf("") }
    var phoneInput by remember { mutableStateOf("") }
    var relationshipInput by remember { mutableStateOf("") }

    // Validity and the formatted number are recomputed from phoneInput on every recomposition, so
    // they cannot drift from the field's text.
    val phoneIsValid = isValidIndianPhone(phoneInput)
    // This stays empty until the phone is valid. For a valid input it is always "+91" followed by
    // the ten digits.
    val phoneFormatted = if (phoneIsValid) normalizeIndianPhoneNumber(phoneInput) else ""
    // The form needs a non-blank name and a valid phone. The relationship field is not required.
    val isFormValid = nameInput.isNotBlank() && phoneInput.isNotBlank() && phoneIsValid

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(background)
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            state = contactsListState,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Summary Card
            item {
                ContactsSummary(
                    contacts = contacts,
                    successGreenBg = successGreenBg,
                    lightSecondary = secondary,
                    lightPrimary = primary,
                    success = successGreen
                )
            }

            // How It Works
            item {
                HowItWorksSection(
                    lightOnSurfaceVariant = onSurfaceVariant,
                    context = context,
                    lightPrimary = primary,
                    isHowItWorksExpanded = isHowItWorksExpanded,
                    onHowItWorksExpandedChange = { isHowItWorksExpanded = it },
                    lightSecondary = secondary
                )
            }

            // Add Contact Form
            item {
                AddContactForm(
                    lightOutline = outline,
                    guidedTourTarget = guidedTourTarget,
                    onGuidedTourTargetBounds = onGuidedTourTargetBounds,
                    isFormValid = isFormValid,
                    lightSecondary = secondary,
                    lightOnSurfaceVariant = onSurfaceVariant,
                    context = context,
                    mainViewModel = mainViewModel,
                    lightPrimary = primary,
                    nameInput = nameInput,
                    onNameInputChange = { nameInput = it },
                    phoneIsValid = phoneIsValid,
                    success = successGreen,
                    phoneInput = phoneInput,
                    onPhoneInputChange = { phoneInput = it },
                    phoneFormatted = phoneFormatted,
                    relationshipInput = relationshipInput,
                    onRelationshipInputChange = { relationshipInput = it },
                    contacts = contacts
                )
            }

            // Saved Contacts Header
            if (contacts.isNotEmpty()) {
                // The header and rows are emitted only when at least one contact exists. Otherwise
                // the empty-state item below takes their place.
                item {
                    SavedContactsHeader(
                        lightPrimary = primary,
                        lightOnSurfaceVariant = onSurfaceVariant
                    )
                }

                // Rows have no key, so they are identified by position. Each row gets the whole
                // list plus its index.
                items(contacts.size) { index ->
                    SavedContactItem(
                        contacts = contacts,
                        index = index,
                        success = successGreen,
                        successGreenBg = successGreenBg,
                        lightBackground = background,
                        lightPrimary = primary,
                        context = context,
                        mainViewModel = mainViewModel,
                        lightSecondary = secondary,
                        lightOnSurfaceVariant = onSurfaceVariant
                    )
                }
            }

            // Empty State Message
            if (contacts.isEmpty()) {
                item {
                    EmptyContactsMessage(
                        lightSecondary = secondary,
                        lightPrimary = primary,
                        lightOnSurfaceVariant = onSurfaceVariant
                    )
                }
            }

            // Footer Info
            item {
                ContactsFooterHint(
                    lightPrimary = primary,
                    lightOnSurfaceVariant = onSurfaceVariant
                )
            }

            // The search field is shown even when there are no help resources.
            item {
                SearchField(
                    lightPrimary = primary,
                    lightOutline = outline,
                    searchQuery = searchQuery,
                    onSearchQueryChange = { searchQuery = it },
                    lightOnSurfaceVariant = onSurfaceVariant
                )
            }

            // Help Resources Section
            when {
                // An empty resource list shows its own message. This is distinct from a search
                // that matches nothing.
                helpResources.isEmpty() -> {
                    item {
                        NoHelpResources(lightSecondary = secondary)
                    }
                }
                else -> {
                    // Filter resources based on search query
                    val filteredResources = helpResources.filter { resource ->
                        val query = searchQuery.trim().lowercase()
                        val name = resource.name.lowercase()
                        val desc = resource.description.lowercase()

                        // A blank query shows every resource.
                        if (query.isEmpty()) {
                            true
                        } else {
                            // "wom", "woman" and "women" all match any text containing "wom". For
                            // example, "woman" also finds "Women Helpline". Other queries are a
                            // plain substring match on the name or description.
                            when (query) {
                                "wom", "woman", "women" ->
                                    listOf("woman", "women", "wom").any { name.contains(it) || desc.contains(it) }
                                else ->
                                    name.contains(query) || desc.contains(query)
                            }
                        }
                    }

                    // No matches shows the no-results item instead of an empty gap.
                    if (filteredResources.isEmpty()) {
                        item { NoSearchResults(lightOutline = outline, lightSecondary = secondary, lightPrimary = primary, lightOnSurfaceVariant = onSurfaceVariant) }
                    } else {
                        items(filteredResources.size) { index ->
                            HelpResourceItem(
                                filteredResources = filteredResources,
                                index = index,
                                context = context,
                                lightOutline = outline,
                                lightBackground = background,
                                lightSecondary = secondary,
                                lightPrimary = primary,
                                lightOnSurfaceVariant = onSurfaceVariant
                            )
                        }
                    }
                }
            }

            // Footer Notice
            item {
                ContactsScreenFooter()
            }
        }
    }
}

@Composable
private fun ContactsSummary(
    contacts: List<Contact>,
    successGreenBg: Color,
    lightSecondary: Color,
    lightPrimary: Color,
    success: Color
) {
}

@Composable
private fun HowItWorksSection(
    lightOnSurfaceVariant: Color,
    context: Context,
    lightPrimary: Color,
    isHowItWorksExpanded: Boolean,
    onHowItWorksExpandedChange: (Boolean) -> Unit,
    lightSecondary: Color
) {
}

@Composable
private fun AddContactForm(
    lightOutline: Color,
    guidedTourTarget: String?,
    onGuidedTourTargetBounds: (String, Rect) -> Unit,
    isFormValid: Boolean,
    lightSecondary: Color,
    lightOnSurfaceVariant: Color,
    context: Context,
    mainViewModel: MainViewModel,
    lightPrimary: Color,
    nameInput: String,
    onNameInputChange: (String) -> Unit,
    phoneIsValid: Boolean,
    success: Color,
    phoneInput: String,
    onPhoneInputChange: (String) -> Unit,
    phoneFormatted: String,
    relationshipInput: String,
    onRelationshipInputChange: (String) -> Unit,
    contacts: List<Contact>
) {
}

@Composable
private fun SavedContactsHeader(
    lightPrimary: Color,
    lightOnSurfaceVariant: Color
) {
}

@Composable
private fun SavedContactItem(
    contacts: List<Contact>,
    index: Int,
    success: Color,
    successGreenBg: Color,
    lightBackground: Color,
    lightPrimary: Color,
    context: Context,
    mainViewModel: MainViewModel,
    lightSecondary: Color,
    lightOnSurfaceVariant: Color
) {
}

@Composable
private fun EmptyContactsMessage(
    lightSecondary: Color,
    lightPrimary: Color,
    lightOnSurfaceVariant: Color
) {
}

@Composable
private fun ContactsFooterHint(
    lightPrimary: Color,
    lightOnSurfaceVariant: Color
) {
}

@Composable
private fun SearchField(
    lightPrimary: Color,
    lightOutline: Color,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    lightOnSurfaceVariant: Color
) {
}

@Composable
private fun NoHelpResources(lightSecondary: Color) {
}

@Composable
private fun NoSearchResults(
    lightOutline: Color,
    lightSecondary: Color,
    lightPrimary: Color,
    lightOnSurfaceVariant: Color
) {
}

@Composable
private fun HelpResourceItem(
    filteredResources: List<HelpResource>,
    index: Int,
    context: Context,
    lightOutline: Color,
    lightBackground: Color,
    lightSecondary: Color,
    lightPrimary: Color,
    lightOnSurfaceVariant: Color
) {
}

@Composable
private fun ContactsScreenFooter() {
}
