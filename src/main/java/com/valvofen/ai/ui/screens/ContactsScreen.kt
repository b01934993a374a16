/*
 * Renders the emergency-contacts screen: a summary, a collapsible explainer, an add-contact form,
 * the saved contacts with delete buttons, and a searchable list of helplines with call buttons.
 * ContactsScreen collects the contact and help-resource lists from MainViewModel and holds all
 * local UI state: search text, explainer toggle, form fields and list scroll position. The private
 * composables below only draw what they are given, and they report user actions back through
 * callbacks, MutableState holders or direct view-model calls. Phone input is checked by
 * isValidIndianPhone and converted by normalizeIndianPhoneNumber before the form receives it.
 */
package com.valvofen.ai.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvofen.ai.data.database.Contact
import com.valvofen.ai.data.database.HelpResource
import com.valvofen.ai.ui.theme.HapticHelper
import com.valvofen.ai.ui.viewmodel.MainViewModel

/**
 * Turns free-form phone text into a dialable string, usually one with a "+91" prefix; the branches
 * are tried in order and the first match wins.
 */
fun normalizeIndianPhoneNumber(raw: String): String {
    // Every non-digit is dropped here, so spaces, dashes, brackets and a leading plus all vanish;
    // this is why the plus branch below has to inspect raw instead of digits.
    val digits = raw.filter { it.isDigit() }
    return when {
        // Ten digits are taken as a bare local number: "98765 43210" becomes "9876543210" and
        // returns "+919876543210".
        digits.length == 10 -> "+91$digits"
        // This branch handles a country code typed without its plus. Because it runs before the
        // plus branch, "+91 98765 43210" also lands here and returns "+919876543210".
        digits.length == 12 && digits.startsWith("91") -> "+$digits"
        // This branch handles a trunk-prefixed number: "098765 43210" has 11 digits, so the
        // leading 0 is dropped and "+91" is added, giving "+919876543210".
        digits.length == 11 && digits.startsWith("0") -> "+91${digits.drop(1)}"
        // Other numbers written with a leading plus keep their own country code, with only digits
        // and plus signs kept; for example, "+1 (555) 010-0000" returns "+15550100000".
        raw.startsWith("+") -> raw.filter { it.isDigit() || it == '+' }
        // Three to six digits pass through with no prefix, so "12345" stays "12345".
        digits.length in 3..6 -> digits // short codes
        // Any other digit string without a leading plus gets "+91" prefixed: lengths 1 to 2, 7 to
        // 9, 11 not starting with 0, 12 not starting with 91, and 13 or more. Because digits holds
        // only digits, isNotBlank here just means non-empty. Text with no digits at all falls to
        // the else branch and is returned unchanged.
        digits.isNotBlank() -> "+91$digits" // fallback assume Indian
        else -> raw
    }
}

/**
 * Accepts exactly ten characters that are all digits, with nothing trimmed or stripped first, so
 * "98765 43210" and "+919876543210" are both rejected. The screen uses this as the gate before
 * normalizing, so the form only ever reaches the ten-digit branch of normalizeIndianPhoneNumber.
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
    // Both lists are collected as Compose state, so each new emission from the view model
    // recomposes this screen and rebuilds the list items below.
    val contacts by mainViewModel.contacts.collectAsState()
    val helpResources by mainViewModel.helpResources.collectAsState()
    val context = LocalContext.current
    // The search text and the explainer toggle use plain remember, so they reset whenever this
    // composable leaves the composition. Both are changed only through the callbacks handed to
    // SearchField and HowItWorksSection.
    var searchQuery by remember { mutableStateOf("") }
    var isHowItWorksExpanded by remember { mutableStateOf(false) }
    // The same list state drives the LazyColumn below, so the tour's scroll moves the list the
    // user actually sees.
    val contactsListState = rememberLazyListState()

    // Keyed on guidedTourTarget, so the effect restarts only when the target changes; any target
    // other than "contact" does nothing here.
    LaunchedEffect(guidedTourTarget) {
        // Index 2 is the third item of the LazyColumn: summary (0), explainer (1), add-contact
        // form (2). Adding or reordering items before the form moves this tour target.
        if (guidedTourTarget == "contact") {
            // Jump close to the add-contact card before measuring bounds.
            contactsListState.scrollToItem(2)
        }
    }

    // Light mode colors
    val background = Color(0xFFFCFAF9)
    // The palette is built as plain values on every composition and passed to each child
    // explicitly, where the parameters carry light-prefixed names.
    val primary = Color(0xFF5A1521)
    val secondary = Color(0xFFE86F88)
    val onSurfaceVariant = Color(0xFF533F42)
    val outline = Color(0xFFD6A297)
    val successGreen = Color(0xFF2E7D32)
    val successGreenBg = Color(0xFFE8F5E9)

    // The form writes these states itself (ContactsFormColumnContent), so they are held as objects.
    val nameInputState = remember { mutableStateOf("") }
    val phoneInputState = remember { mutableStateOf("") }
    val relationshipInputState = remember { mutableStateOf("") }
    // Delegated reads subscribe this composable to name and phone, so each keystroke recomputes
    // validity and the formatted number below. The relationship field is not read here and takes
    // no part in validation.
    val nameInput by nameInputState
    val phoneInput by phoneInputState

    // Validation runs on the raw field text, so the user must type exactly ten digits.
    // "9876543210" is valid and gives phoneFormatted "+919876543210", while "98765-43210" leaves
    // phoneFormatted empty.
    val phoneIsValid = isValidIndianPhone(phoneInput)
    val phoneFormatted = if (phoneIsValid) normalizeIndianPhoneNumber(phoneInput) else ""
    // The form counts as ready once the name is non-blank and the phone is valid; the relationship
    // field is optional.
    val isFormValid = nameInput.isNotBlank() && phoneInput.isNotBlank() && phoneIsValid

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(background)
    ) {
        // Item order matters here: the tour's scroll index depends on it, and so does the "Help
        // Resources" heading, which ContactsFooterHint draws just above the search field.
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
                // The form receives the MutableState holders rather than their values, so it can
                // write and clear the fields itself. Validity and the formatted number are
                // computed above and passed in ready-made.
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
                    nameInput = nameInputState,
                    phoneIsValid = phoneIsValid,
                    success = successGreen,
                    phoneInput = phoneInputState,
                    phoneFormatted = phoneFormatted,
                    relationshipInput = relationshipInputState,
                    contacts = contacts
                )
            }

            // Saved Contacts Header
            if (contacts.isNotEmpty()) {
                // The header and contact rows appear only when at least one contact exists. The
                // empty check further down is the exact complement, so only one of the two blocks
                // is ever emitted.
                item {
                    SavedContactsHeader(
                        lightPrimary = primary,
                        lightOnSurfaceVariant = onSurfaceVariant
                    )
                }

                // Each row receives the whole list plus its position and looks up its own contact.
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
                // Despite its name, this item draws the "Help Resources" heading and subtitle for
                // the search field and helpline rows that follow.
                ContactsFooterHint(
                    lightPrimary = primary,
                    lightOnSurfaceVariant = onSurfaceVariant
                )
            }

            item {
                // The query lives in ContactsScreen; the field only displays it and reports edits,
                // and each edit re-runs the filter below on recomposition.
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
                // An empty resource list shows a fixed notice and skips filtering entirely, so
                // typing a search changes nothing in that state.
                helpResources.isEmpty() -> {
                    item {
                        NoHelpResources(lightSecondary = secondary)
                    }
                }
                else -> {
                    // Filter resources based on search query
                    val filteredResources = helpResources.filter { resource ->
                        val query = searchQuery.trim().lowercase()
                        // The query, name and description are all lowercased, which makes matching
                        // case-insensitive. The query is also trimmed, so "  Police " searches for
                        // "police".
                        val name = resource.name.lowercase()
                        val desc = resource.description.lowercase()

                        // A blank or whitespace-only query keeps every resource.
                        if (query.isEmpty()) {
                            true
                        } else {
                            // The three spellings share one rule that matches text containing
                            // "woman", "women" or "wom". Since "wom" is part of the other two, a
                            // search for "women" also finds a description that only says "woman".
                            // All other queries use a plain substring check.
                            when (query) {
                                "wom", "woman", "women" ->
                                    listOf("woman", "women", "wom").any { name.contains(it) || desc.contains(it) }
                                else ->
                                    name.contains(query) || desc.contains(query)
                            }
                        }
                    }

                    // When the search matches nothing, a single hint card takes the place of the
                    // whole list.
                    if (filteredResources.isEmpty()) {
                        item { NoSearchResults(lightOutline = outline, lightSecondary = secondary, lightPrimary = primary, lightOnSurfaceVariant = onSurfaceVariant) }
                    } else {
                        // The filtered list is rebuilt on each recomposition and passed whole to
                        // every row along with that row's index.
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
                // The closing notice is always the last item, whatever the contacts or search
                // state.
                ContactsScreenFooter()
            }
        }
    }
}

/**
 * Draws the title and a status pill whose background, text and text colour all switch on whether
 * any contacts exist. With three contacts, the pill reads "3 saved. They receive your SOS alerts."
 * on the green background.
 */
@Composable
private fun ContactsSummary(
    contacts: List<Contact>,
    successGreenBg: Color,
    lightSecondary: Color,
    lightPrimary: Color,
    success: Color
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = "Emergency Contacts",
            color = lightPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif
        )
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = if (contacts.isNotEmpty()) successGreenBg else lightSecondary.copy(alpha = 0.12f)
        ) {
            Text(
                text = if (contacts.isNotEmpty()) "${contacts.size} saved. They receive your SOS alerts." else "No contacts saved yet.",
                color = if (contacts.isNotEmpty()) success else lightSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }
    }
}

/**
 * Holds no state of its own: the expanded flag comes in from ContactsScreen, and each tap on the
 * header row sends its negation back through the callback.
 */
@Composable
private fun HowItWorksSection(
    lightOnSurfaceVariant: Color,
    context: Context,
    lightPrimary: Color,
    isHowItWorksExpanded: Boolean,
    onHowItWorksExpandedChange: (Boolean) -> Unit,
    lightSecondary: Color
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, lightSecondary.copy(alpha = 0.25f))
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The haptic pulse fires before the toggle is requested, so the feedback
                        // comes even if the parent ignores the change.
                        HapticHelper.vibrateCheckIn(context)
                        onHowItWorksExpandedChange(!isHowItWorksExpanded)
                    },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "How it works",
                    color = lightPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif
                )
                // Both the arrow and its accessibility label follow the current flag.
                Icon(
                    imageVector = if (isHowItWorksExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = if (isHowItWorksExpanded) "Collapse" else "Expand",
                    tint = lightOnSurfaceVariant
                )
            }
            AnimatedVisibility(visible = isHowItWorksExpanded) {
                // AnimatedStepsContent returns a content lambda, which is invoked here with this
                // AnimatedVisibilityScope as receiver so the steps render inside the enter and
                // exit animation.
                AnimatedStepsContent(lightSecondary, lightOnSurfaceVariant)(this)
            }
        }
    }
}

/**
 * Wraps ContactsFormColumnContent in a bordered card. Every argument is forwarded unchanged except
 * contacts, which is turned into a State first.
 */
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
    nameInput: MutableState<String>,
    phoneIsValid: Boolean,
    success: Color,
    phoneInput: MutableState<String>,
    phoneFormatted: String,
    relationshipInput: MutableState<String>,
    contacts: List<Contact>
) {
    // The form reads the list through a State, which follows the latest list on each recomposition.
    val contactsState = rememberUpdatedState(contacts)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, lightOutline)
    ) {
        // The returned content is called with the card's ColumnScope as receiver, so the form lays
        // its fields out directly in the card's column.
        ContactsFormColumnContent(
            guidedTourTarget,
            onGuidedTourTargetBounds,
            isFormValid,
            lightSecondary,
            lightOnSurfaceVariant,
            context,
            mainViewModel,
            lightPrimary,
            lightOutline,
            nameInput,
            phoneIsValid,
            success,
            phoneInput,
            phoneFormatted,
            relationshipInput,
            contactsState
        )(this)
    }
}

/**
 * Emitted only when contacts is non-empty, just before the contact rows.
 */
@Composable
private fun SavedContactsHeader(
    lightPrimary: Color,
    lightOnSurfaceVariant: Color
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = "Saved Contacts",
            color = lightPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif
        )
        Text(
            text = "All of them are alerted together during SOS.",
            color = lightOnSurfaceVariant,
            fontSize = 12.sp
        )
    }
}

/**
 * Draws one saved contact: an initial badge, the name, the phone number, an optional third line,
 * an SMS pill and a delete button.
 */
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
    // The index comes from items(contacts.size) in the same pass, so it lies within this list's
    // range.
    val contact = contacts[index]
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, lightSecondary.copy(alpha = 0.25f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Initial in a circle
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(lightBackground, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // take(1) yields an empty string for an empty name, so the badge is left blank
                // instead of throwing.
                Text(
                    text = contact.name.take(1).uppercase(),
                    color = lightSecondary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = contact.name,
                    color = lightPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = contact.phone,
                    color = lightOnSurfaceVariant,
                    fontSize = 13.sp
                )
                // The form's third field (relationship) is stored in this slot.
                if (contact.email.isNotBlank()) {
                    Text(
                        text = contact.email,
                        color = lightOnSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }
            // The SMS pill appears only for contacts flagged for SMS alerts; other rows leave that
            // space out.
            if (contact.isSmsAlert) {
                Surface(shape = RoundedCornerShape(8.dp), color = successGreenBg) {
                    Text(
                        text = "SMS",
                        color = success,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }
            // Delete runs at once with no confirmation step: a haptic pulse, then the view-model
            // delete, then a fixed toast, and nothing here checks the outcome. Every row's button
            // carries the same test tag.
            IconButton(
                onClick = {
                    HapticHelper.vibrateCheckIn(context)
                    mainViewModel.deleteContact(contact)
                    Toast.makeText(context, "Contact removed.", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.testTag("delete_contact_button")
            ) {
                // The content description includes the contact's name so screen readers can tell
                // the delete buttons apart.
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "Delete ${contact.name}",
                    tint = lightSecondary
                )
            }
        }
    }
}

/**
 * Shown in place of the saved-contacts header and rows whenever the contact list is empty.
 */
@Composable
private fun EmptyContactsMessage(
    lightSecondary: Color,
    lightPrimary: Color,
    lightOnSurfaceVariant: Color
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(
            imageVector = Icons.Outlined.PersonAdd,
            contentDescription = null,
            tint = lightSecondary,
            modifier = Modifier.size(32.dp)
        )
        Text(
            text = "No emergency contacts yet",
            color = lightPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "Add someone you trust above. They get an SMS with your location when SOS starts.",
            color = lightOnSurfaceVariant,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun ContactsFooterHint(
    lightPrimary: Color,
    lightOnSurfaceVariant: Color
) {
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(
            text = "Help Resources",
            color = lightPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif
        )
        Text(
            text = "National helplines. Tap the call button to open the dialer.",
            color = lightOnSurfaceVariant,
            fontSize = 12.sp
        )
    }
}

@Composable
private fun SearchField(
    lightPrimary: Color,
    lightOutline: Color,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    lightOnSurfaceVariant: Color
) {
    // The field keeps no text of its own: its value is the hoisted query, each edit goes straight
    // to onSearchQueryChange, and the test tag lets UI tests find it and type into it.
    OutlinedTextField(
        value = searchQuery,
        onValueChange = onSearchQueryChange,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("help_search_input"),
        placeholder = {
            Text("Search helplines", color = lightOnSurfaceVariant.copy(alpha = 0.55f))
        },
        leadingIcon = {
            Icon(Icons.Default.Search, contentDescription = null, tint = lightOnSurfaceVariant)
        },
        trailingIcon = {
            if (searchQuery.isNotEmpty()) {
                // The clear button exists only while there is text. It empties the query through
                // the same callback, which brings every resource back into view.
                IconButton(onClick = { onSearchQueryChange("") }) {
                    Icon(Icons.Default.Clear, contentDescription = "Clear search", tint = lightOnSurfaceVariant)
                }
            }
        },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = lightPrimary,
            unfocusedBorderColor = lightOutline,
            unfocusedContainerColor = Color.White,
            unfocusedTextColor = lightPrimary,
            focusedTextColor = lightPrimary,
            focusedContainerColor = Color.White
        )
    )
}

/**
 * Shown only when the view model's resource list itself is empty, as opposed to a search that
 * matches nothing.
 */
@Composable
private fun NoHelpResources(lightSecondary: Color) {
    Text(
        text = "No help resources available.",
        color = lightSecondary,
        fontSize = 13.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        textAlign = TextAlign.Center
    )
}

/**
 * Shown when resources exist but the trimmed query matches none of their names or descriptions.
 */
@Composable
private fun NoSearchResults(
    lightOutline: Color,
    lightSecondary: Color,
    lightPrimary: Color,
    lightOnSurfaceVariant: Color
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        border = BorderStroke(1.dp, lightOutline)
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(Icons.Default.Search, contentDescription = null, tint = lightSecondary)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = "No matching helplines",
                    color = lightPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Try \"police\", \"women\" or \"medical\".",
                    color = lightOnSurfaceVariant,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Draws one helpline row. Like SavedContactItem, it looks up its item by index, here in the
 * filtered list built by ContactsScreen.
 */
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
    val resource = filteredResources[index]
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        border = BorderStroke(1.dp, lightOutline.copy(alpha = 0.6f))
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 10.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = resource.name,
                    color = lightPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = resource.description,
                    color = lightOnSurfaceVariant,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
                Text(
                    text = resource.number,
                    color = lightSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
            // The call button wraps the resource's number, name and description in a
            // RightsHelpline and passes it, with the context, to dialHelpline. Every row's button
            // carries the same test tag.
            IconButton(
                onClick = {
                    dialHelpline(context, RightsHelpline(resource.number, resource.name, resource.description))
                },
                colors = IconButtonDefaults.iconButtonColors(
                    containerColor = lightBackground,
                    contentColor = lightSecondary
                ),
                modifier = Modifier.testTag("call_resource_button")
            ) {
                // CallIconContent returns the icon content for this resource, which is then
                // invoked with no receiver.
                CallIconContent(resource)()
            }
        }
    }
}

/**
 * Draws the fixed last line of the screen. Its text colour is hard-coded here, not taken from the
 * palette that ContactsScreen passes to the other items.
 */
@Composable
private fun ContactsScreenFooter() {
    Text(
        text = "In immediate danger, dial 112.",
        color = Color(0xFF9E8C88),
        fontSize = 11.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 24.dp),
        textAlign = TextAlign.Center
    )
}
