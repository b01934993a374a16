/*
 * Provides a fixed set of safety-situation guides and the screen that lists them, opens one,
 * starts an SOS from it and hosts an AI advisor chat. SituationScreen reads state from
 * SituationViewModel, MainViewModel and the ValvofenEmergencyServiceState object. Tapping a card
 * stores that guide in activeSOSGuide, and the whole list is replaced by SituationGuideScreen
 * until onBack clears it. Activating SOS from a guide writes the guide's title into
 * runningSituationName before calling mainViewModel.triggerSOS(), and an effect clears that name
 * once no session is active. The advisor section sends typed text through sendMessage and shows
 * chatHistory as bubbles, while SectionLabel, GuideItem and StepItem build small label, item and
 * numbered-step rows.
 */
package com.valvofen.ai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvofen.ai.ValvofenEmergencyServiceState
import com.valvofen.ai.ui.viewmodel.MainViewModel
import com.valvofen.ai.ui.viewmodel.SituationViewModel

/** The situations the app has a guide for, in the order the picker lists them. */
internal val situationGuides = listOf(
    SituationGuideData(
        title = "Being followed",
        emoji = "🚶",
        subtitle = "Someone is following you on foot or in a vehicle.",
        doThisNow = listOf(
            "Walk towards a busy, well-lit place: a shop, a petrol pump or a police booth.",
            "Cross the road or change direction to check that you are really being followed.",
            "Call someone you trust and tell them where you are.",
            "Tell a shopkeeper, a guard or the people around you."
        ),
        avoid = listOf(
            "Don't go home or into an empty street while you are followed.",
            "Don't confront or argue with the person.",
            "Don't take shortcuts through lonely lanes."
        ),
        evidenceTip = "Note the time, the place and what the person or vehicle looks like.\n" +
            "If it is safe, photograph the vehicle's number plate.\n" +
            "Report it on 112 or at the nearest police station.",
        helplines = listOf("112" to "National Emergency Number", "1091" to "Women Helpline", "100" to "Police Helpline")
    ),
    SituationGuideData(
        title = "Harassment on public transport",
        emoji = "🚌",
        subtitle = "Someone is touching, staring at or harassing you on a bus, train or metro.",
        doThisNow = listOf(
            "Say loudly and clearly: \"Stop. Move away from me.\"",
            "Move next to the driver, the conductor or other women passengers.",
            "Ask the passengers around you for help.",
            "Get off at a busy stop if you feel unsafe."
        ),
        avoid = listOf(
            "Don't stay silent to avoid a scene; speaking up often stops it.",
            "Don't get off at an empty stop.",
            "Don't follow the person alone."
        ),
        evidenceTip = "Note the bus or train number, the route, the time and the stop.\n" +
            "If it is safe, take a photo of the person.\n" +
            "Report it on 112 or at the police station.",
        helplines = listOf("112" to "National Emergency Number", "1091" to "Women Helpline", "100" to "Police Helpline")
    ),
    SituationGuideData(
        title = "Unsafe cab or auto ride",
        emoji = "🚕",
        subtitle = "The driver takes a wrong route, stops somewhere lonely or behaves badly.",
        doThisNow = listOf(
            "Share your live trip and location with a trusted contact.",
            "Ask the driver firmly to stay on the main road.",
            "Use the ride app's emergency button.",
            "Ask to stop at a busy, lit place and get out."
        ),
        avoid = listOf(
            "Don't fall asleep or put on headphones.",
            "Don't share personal details with the driver.",
            "Don't get out on an empty stretch of road."
        ),
        evidenceTip = "Screenshot the trip details: driver's name, vehicle number and route.\n" +
            "Note the time and where the route changed.\n" +
            "Report it to the ride company and on 112.",
        helplines = listOf("112" to "National Emergency Number", "100" to "Police Helpline", "1091" to "Women Helpline")
    ),
    SituationGuideData(
        title = "Violence at home",
        emoji = "🏠",
        subtitle = "Someone at home is hurting, threatening or controlling you.",
        doThisNow = listOf(
            "Move to a room with a way out, away from the kitchen and anything that can be used as a weapon.",
            "Call 112 if you are in danger right now.",
            "Agree a code word with a neighbour or friend that means 'call for help'.",
            "Keep your phone, ID and some money ready in case you need to leave."
        ),
        avoid = listOf(
            "Don't try to reason with the person while they are violent.",
            "Don't lock yourself into a room with no exit.",
            "Don't delete threatening messages."
        ),
        evidenceTip = "Photograph injuries and damage, with the date.\n" +
            "Keep threatening messages and call logs.\n" +
            "Call 181 for shelter, legal and medical help.",
        helplines = listOf("112" to "National Emergency Number", "181" to "Woman Abuse Support Helpline", "1091" to "Women Helpline")
    ),
    SituationGuideData(
        title = "Stalking or threats",
        emoji = "📱",
        subtitle = "Someone keeps contacting, threatening or tracking you, online or in person.",
        doThisNow = listOf(
            "Block the person on every app.",
            "Tell family or a friend what is happening.",
            "Change your passwords and turn off location sharing.",
            "Vary your daily routes and timings."
        ),
        avoid = listOf(
            "Don't reply to or bargain with the person.",
            "Don't meet them alone to 'sort it out'.",
            "Don't delete the chats or profiles."
        ),
        evidenceTip = "Take screenshots showing the date, the time and the profile.\n" +
            "Keep a diary of each time you were contacted or followed.\n" +
            "Report it at the police station or on 1091.",
        helplines = listOf("112" to "National Emergency Number", "1091" to "Women Helpline", "100" to "Police Helpline")
    ),
    SituationGuideData(
        title = "Medical emergency",
        emoji = "🚑",
        subtitle = "Someone is injured, unconscious or suddenly very ill.",
        doThisNow = listOf(
            "Call 102 or 112 for an ambulance.",
            "Check that the person is breathing; keep them still if they are injured.",
            "Press firmly on heavy bleeding with a clean cloth.",
            "Stay with them and keep them warm until help comes."
        ),
        avoid = listOf(
            "Don't give food or water to someone who is unconscious.",
            "Don't move someone with a head, neck or back injury unless they are in danger.",
            "Don't crowd around them."
        ),
        evidenceTip = "Note when it happened and what you saw.\n" +
            "Tell the ambulance crew about allergies, medicines and blood group.\n" +
            "Keep the ambulance and hospital records.",
        helplines = listOf("102" to "Ambulance Services", "112" to "National Emergency Number")
    )
)

/** The guide whose title is [name], or null when no guide has that name. */
fun getSituationGuide(name: String?): SituationGuideData? = situationGuides.firstOrNull { it.title == name }

/** The card colours, taken in turn for each situation in the picker. */
private val situationCardStyles = listOf(
    SituationCardStyle(Color(0xFFFBF0E9), Color(0xFFF4DFD2), Color(0xFFF4DFD2), Color(0xFF8A3B22)),
    SituationCardStyle(Color(0xFFEDF5EF), Color(0xFFC0DDD0), Color(0xFFC0DDD0), Color(0xFF1A5C35)),
    SituationCardStyle(Color(0xFFFFF6E0), Color(0xFFF1DDA8), Color(0xFFF1DDA8), Color(0xFF7A5A10)),
    SituationCardStyle(Color(0xFFF6EDF3), Color(0xFFE4CCDB), Color(0xFFE4CCDB), Color(0xFF6B2450))
)

/**
 * Draws either one open guide or the full picker, never both: when activeSOSGuide holds a guide
 * the function returns right after SituationGuideScreen, so nothing of the list is composed. The
 * list is one LazyColumn with a header, an SOS banner present only during an active session, one
 * card per entry of situationGuides, and the advisor chat with its input row. Every flow is
 * collected here with collectAsState, so a change in any value recomposes the parts that read it.
 */
@Composable
fun SituationScreen(
    situationViewModel: SituationViewModel,
    mainViewModel: MainViewModel
) {
    // The context is only handed on to SosGuideItem for the banner.
    val context = LocalContext.current
    // These colours are fixed values rather than MaterialTheme colours, so the screen keeps this
    // palette whatever theme is active.
    val pageBg = Color(0xFFFAF7F2)
    val darkText = Color(0xFF2B1D19)
    val mutedText = Color(0xFF5E504C)
    val guideLabelColor = Color(0xFF8B7369)
    val orangeAccent = Color(0xFFC05E3E)

    // Each collectAsState returns a State, and reading its value during composition subscribes
    // this screen to that flow.
    val activeSession = mainViewModel.activeSession.collectAsState()
    val chatHistory = situationViewModel.chatHistory.collectAsState()
    val isLoading = situationViewModel.isLoading.collectAsState()
    val thinkingProcess = situationViewModel.thinkingProcess.collectAsState()
    // This is set by onActivateSOS below and cleared by the session effect; when non-null it wins
    // over the service's own situation name.
    val chosenSituation = situationViewModel.runningSituationName.collectAsState()
    // The service state is a top-level object, so its flows are collected directly rather than
    // through a ViewModel.
    val serviceSituation = ValvofenEmergencyServiceState.situationName.collectAsState()
    val currentLocation = ValvofenEmergencyServiceState.currentLocation.collectAsState()
    // The guide picked when SOS was activated here; otherwise the name the service runs under.
    val runningSituationName = remember { derivedStateOf { chosenSituation.value ?: serviceSituation.value } }
    // With no location yet, both coordinates read 0.0. Because of derivedStateOf, readers
    // recompose only when the number itself changes, not whenever a new location object arrives
    // with the same latitude or longitude.
    val lat = remember { derivedStateOf { currentLocation.value?.latitude ?: 0.0 } }
    val lon = remember { derivedStateOf { currentLocation.value?.longitude ?: 0.0 } }
    // This uses plain remember, so an open guide is lost if the activity is recreated, while
    // messageInput uses rememberSaveable and keeps a half-typed question across recreation.
    val activeSOSGuide = remember { mutableStateOf<SituationGuideData?>(null) }
    var messageInput by rememberSaveable { mutableStateOf("") }

    // Once no session runs, the remembered situation is dropped, so a later SOS started elsewhere
    // does not show it.
    LaunchedEffect(activeSession.value == null) {
        // The effect is keyed on the Boolean, so it reruns only when a session starts or ends.
        // When a session starts, or at first composition with one running, the check fails and
        // nothing is cleared.
        if (activeSession.value == null) situationViewModel.runningSituationName.value = null
    }

    // Reading the state into a local val lets the null check smart-cast, and the onActivateSOS
    // lambda captures this exact guide's title.
    val openGuide = activeSOSGuide.value
    if (openGuide != null) {
        // In onActivateSOS the title is stored before triggerSOS(), so runningSituationName
        // already names this guide, instead of the service's name, by the time the session begins.
        SituationGuideScreen(
            guide = openGuide,
            onBack = { activeSOSGuide.value = null },
            onActivateSOS = {
                situationViewModel.runningSituationName.value = openGuide.title
                mainViewModel.triggerSOS()
            }
        )
        // Returning here keeps the picker out of composition while a guide is open. When onBack
        // sets the state to null, the next composition draws the list again.
        return
    }

    // The header, banner, cards and chat all sit in one LazyColumn so they scroll together, and
    // spacedBy(12.dp) puts the same gap between every item.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(pageBg).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Column(modifier = Modifier.padding(top = 20.dp)) {
                // This is a small, bold, letter-spaced label over the serif page title, in the
                // same text style that SectionLabel uses.
                Text(text = "Situations", color = guideLabelColor, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                Text(text = "What is happening?", color = darkText, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
                Text(text = "Pick a situation for clear steps and helplines.", color = mutedText, fontSize = 14.sp)
            }
        }

        // The banner shows only while a session runs.
        if (activeSession.value != null) {
            item {
                // SosGuideItem returns a function of the item scope, which is called here with
                // this. It receives the State holders and activeSOSGuide themselves rather than
                // their current values.
                SosGuideItem(runningSituationName, activeSOSGuide, mainViewModel, context, lat, lon)(this)
            }
        }

        // Styles cycle by index modulo the 4 styles. With 6 guides, index 4 takes style 0 and
        // index 5 takes style 1 (5 % 4 = 1).
        itemsIndexed(situationGuides) { index, guide ->
            val style = situationCardStyles[index % situationCardStyles.size]
            // Tapping a card stores its guide, and on the next composition the list is swapped for
            // SituationGuideScreen. The test tag uses the list index, so the third card is
            // situation_card_2.
            Surface(
                onClick = { activeSOSGuide.value = guide },
                modifier = Modifier.fillMaxWidth().testTag("situation_card_$index"),
                shape = RoundedCornerShape(20.dp),
                color = style.backgroundColor,
                border = BorderStroke(1.dp, style.borderColor)
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // This is a 44 dp circular badge in the style's badge colour, with the guide's
                    // emoji centred by the Box.
                    Surface(modifier = Modifier.size(44.dp), shape = CircleShape, color = style.badgeBgColor) {
                        Box(contentAlignment = Alignment.Center) { Text(text = guide.emoji, fontSize = 20.sp) }
                    }
                    // weight(1f) gives the text column all the width left after the badge, so a
                    // long subtitle wraps instead of widening the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = guide.title, color = style.titleColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // The fixed 18 sp line height keeps wrapped subtitle lines evenly spaced
                        // at 13 sp text.
                        Text(text = guide.subtitle, color = mutedText, fontSize = 13.sp, lineHeight = 18.sp)
                    }
                }
            }
        }

        // ── AI safety advisor ────────────────────────────────────────────────
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "AI safety advisor", color = guideLabelColor, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    Text(text = "Ask what to do", color = darkText, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
                }
                // Clearing is left entirely to clearChat(). The screen keeps no copy of the
                // history, so the list empties when chatHistory does.
                TextButton(onClick = { situationViewModel.clearChat() }, modifier = Modifier.testTag("advisor_clear")) {
                    Text(text = "Clear", color = orangeAccent)
                }
            }
        }

        // Each message is one full-width row. User messages align to the end in the accent colour,
        // and advisor messages align to the start on white with a thin border.
        items(chatHistory.value) { message ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = if (message.isUser) Arrangement.End else Arrangement.Start
            ) {
                // widthIn(max = 300.dp) caps a bubble at 300 dp, so long answers wrap while short
                // ones stay only as wide as their text.
                Surface(
                    modifier = Modifier.widthIn(max = 300.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = if (message.isUser) orangeAccent else Color.White,
                    border = if (message.isUser) null else BorderStroke(1.dp, Color(0xFFEFE6DE))
                ) {
                    // The advisor marks bold text with **; the markers are dropped in plain text.
                    Text(
                        text = message.text.replace("**", ""),
                        color = if (message.isUser) Color.White else darkText,
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
                    )
                }
            }
        }

        // The spinner row is an extra item only while isLoading is true. Without a thinkingProcess
        // text it falls back to "Thinking...".
        if (isLoading.value) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = orangeAccent)
                    // thinkingProcess is shown as it arrives, so its text replaces the fallback as
                    // soon as it is non-null.
                    Text(text = thinkingProcess.value ?: "Thinking...", color = mutedText, fontSize = 13.sp)
                }
            }
        }

        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The field is bound to messageInput, so every keystroke updates the saveable
                // state and recomposes the send button's enabled check.
                OutlinedTextField(
                    value = messageInput,
                    onValueChange = { messageInput = it },
                    modifier = Modifier.weight(1f).testTag("advisor_input"),
                    placeholder = { Text("Describe what happened") },
                    shape = RoundedCornerShape(16.dp)
                )
                // The button is disabled for blank input and while a reply is loading, so text
                // such as "   ", or a second question mid-request, is never sent. The text is
                // passed to sendMessage before the field is cleared, so the ViewModel receives the
                // full message.
                IconButton(
                    onClick = {
                        situationViewModel.sendMessage(messageInput)
                        messageInput = ""
                    },
                    enabled = messageInput.isNotBlank() && !isLoading.value,
                    modifier = Modifier.testTag("advisor_send")
                ) {
                    // The icon is auto-mirrored, so it points the other way in right-to-left
                    // layouts, and its "Send" description is what accessibility services read.
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = orangeAccent)
                }
            }
        }
    }
}

/**
 * This is a small, bold, letter-spaced label with an 8 dp gap below it; its colour comes from the
 * caller.
 */
@Composable
internal fun SectionLabel(text: String, color: Color) {
    Text(
        text = text,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
        modifier = Modifier.padding(bottom = 8.dp)
    )
}

/**
 * This draws one bordered, rounded row with the emoji in accentColor as a marker and the text
 * beside it. The 8 dp bottom padding spaces stacked items apart.
 */
@Composable
internal fun GuideItem(emoji: String, text: String, accentColor: Color, bg: Color, border: Color, textColor: Color) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        shape = RoundedCornerShape(14.dp),
        color = bg,
        border = BorderStroke(1.dp, border)
    ) {
        // The Row keeps its default top alignment, so the marker stays level with the first line
        // when the text wraps.
        Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(text = emoji, color = accentColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(text = text, color = textColor, fontSize = 14.sp, lineHeight = 20.sp)
        }
    }
}

/**
 * This draws one numbered step: number 3 renders as a bold "3." before the step text, both in
 * textColor, with 8 dp below each step.
 */
@Composable
internal fun StepItem(number: Int, text: String, textColor: Color) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(text = "$number.", color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(text = text, color = textColor, fontSize = 14.sp, lineHeight = 20.sp)
    }
}
