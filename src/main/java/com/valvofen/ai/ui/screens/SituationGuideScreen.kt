/*
 * Renders a full-screen guide for one situation from a SituationGuideData: a fixed header with a
 * back button, then a scrolling list with a summary, an SOS card, do and avoid lists, numbered
 * next steps, helpline cards and a footer. SituationGuideScreen defines most colors once and
 * passes them into the smaller section composables. Apart from the guide and those arguments, the
 * sections share no state. Navigation and SOS handling belong to the caller through onBack and
 * onActivateSOS. Each tap first requests a check-in vibration through HapticHelper and then calls
 * the callback. Each helpline entry is wrapped in a RightsHelpline and handed to dialHelpline.
 */
package com.valvofen.ai.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvofen.ai.ui.theme.HapticHelper

/**
 * Top-level screen for one guide. It reads everything from guide and keeps no state of its own, so
 * showing a different guide only needs a new guide argument. The list below uses weight(1f), so it
 * fills the height left under the header and scrolls while the header stays put.
 */
@Composable
fun SituationGuideScreen(
    guide: SituationGuideData,
    onBack: () -> Unit,
    onActivateSOS: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read here because a CompositionLocal can only be read during composition. The click lambdas
    // run later, outside composition, so they reuse this captured value for haptics and dialing.
    val context = LocalContext.current
    // These locals are rebuilt on each recomposition and passed down by value. Changing one here
    // changes every section that receives it, but SituationGuideDos and the footer keep colors of
    // their own.
    val pageBg = Color(0xFFFAF7F2)
    val darkText = Color(0xFF2B1D19)
    val mutedText = Color(0xFF5E504C)
    val guideLabelColor = Color(0xFF8B7369)
    val orangeAccent = Color(0xFFC05E3E)
    val avoidBg = Color(0xFFFBF0E9)
    val avoidBorder = Color(0xFFF4DFD2)
    val avoidText = Color(0xFFBA7658)

    // background comes before the inset padding, so the page color also fills the area behind the
    // status bar while the content starts below it.
    Column(
        modifier = modifier.fillMaxSize()
            .background(pageBg)
            .windowInsetsPadding(WindowInsets.statusBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 1. Header Row
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The vibration is requested before onBack runs. The 44.dp size is the whole touch
            // area of the button, and the test tag lets UI tests find it.
            Surface(
                onClick = {
                    HapticHelper.vibrateCheckIn(context)
                    onBack()
                },
                modifier = Modifier.size(44.dp).testTag("guide_back_button"),
                shape = CircleShape,
                color = Color(0xFFEFECE8)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(20.dp), tint = mutedText)
                }
            }
            Column {
                Text(text = "Situation guide", color = guideLabelColor, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                // The emoji and the title are joined with one space, so an empty emoji leaves the
                // title starting with a space.
                Text(text = "${guide.emoji} ${guide.title}", color = darkText, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
            }
        }

        // 2. LazyColumn
        LazyColumn(
            modifier = Modifier.fillMaxSize().weight(1f).padding(horizontal = 20.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Summary
            item {
                // Each section is a single lazy item and composes as a unit. Only the helplines
                // below get one lazy item per entry.
                SituationGuideSummary(guide, mutedText)
            }

            // SOS Card
            item {
                SituationGuideSosCard(context, onActivateSOS, orangeAccent)
            }

            // DOs
            item {
                SituationGuideDos(guideLabelColor, guide, darkText)
            }

            // AVOIDs
            item {
                SituationGuideAvoid(avoidBorder, avoidBg, avoidText, guide, darkText)
            }

            // Steps
            item {
                SituationGuideSteps(guideLabelColor, guide, mutedText)
            }

            // Helplines section title
            item {
                SituationGuideSectionTitle(guideLabelColor)
            }

            // Individual Helpline Cards
            itemsIndexed(guide.helplines) { index, helpline ->
                // A helpline is a (number, name) pair; tapping the card opens the dialer.
                val rightsHelpline = RightsHelpline(helpline.first, helpline.second, "")
                // The third RightsHelpline field is always empty here. The whole card is the click
                // target, and the click passes the context captured at the top of the screen.
                Card(onClick = { dialHelpline(context, rightsHelpline) }, modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(16.dp)) {
                    HelplineCard(rightsHelpline, darkText, orangeAccent)
                }
            }

            // Footer text
            item {
                SituationGuideFooter()
            }
        }
    }
}

/**
 * The subtitle is shown as-is, with no truncation, so a long subtitle simply makes this item
 * taller.
 */
@Composable
internal fun SituationGuideSummary(guide: SituationGuideData, mutedText: Color) {
    Text(
        text = guide.subtitle,
        color = mutedText,
        fontSize = 15.sp,
        lineHeight = 24.sp,
        fontFamily = FontFamily.Serif
    )
}

@Composable
internal fun SituationGuideSosCard(context: Context, onActivateSOS: () -> Unit, orangeAccent: Color) {
    // The testTag lets UI tests find the SOS card. orangeAccent fills the card and also colors the
    // button text, so the two stay matched.
    Card(
        modifier = Modifier.fillMaxWidth().testTag("guide_sos_card"),
        colors = CardDefaults.cardColors(containerColor = orangeAccent),
        shape = RoundedCornerShape(20.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
        Text(text = "◉ In immediate danger?", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(text = "Alert your trusted contacts and show your real-time location right now.", color = Color.White, fontSize = 14.sp, lineHeight = 22.sp)
            // As with the back button, the vibration comes first and then onActivateSOS. The whole
            // 48.dp-high white bar is clickable, not just its text.
            Surface(
                onClick = {
                    HapticHelper.vibrateCheckIn(context)
                    onActivateSOS()
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(24.dp),
                color = Color.White
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(text = "Activate SOS now", color = orangeAccent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Unlike the other sections, its green colors are fixed inside the function instead of passed in.
 * It takes guideLabelColor first, so its argument order differs from SituationGuideAvoid. An empty
 * doThisNow shows only the label.
 */
@Composable
internal fun SituationGuideDos(guideLabelColor: Color, guide: SituationGuideData, darkText: Color) {
    val greenBg = Color(0xFFEDF5EF)
    val greenBorder = Color(0xFFC0DDD0)
    val greenText = Color(0xFF1A5C35)
    SectionLabel(text = "✓ Do this", color = guideLabelColor)
    guide.doThisNow.forEach { item ->
        GuideItem(emoji = "✓", text = item, accentColor = greenText, bg = greenBg, border = greenBorder, textColor = darkText)
    }
}

@Composable
internal fun SituationGuideAvoid(avoidBorder: Color, avoidBg: Color, avoidText: Color, guide: SituationGuideData, darkText: Color) {
    // The avoid label uses avoidText instead of guideLabelColor, so it matches the red-toned items
    // beneath it. An empty avoid list leaves just this label.
    SectionLabel(text = "✗ Avoid this", color = avoidText)
    guide.avoid.forEach { item ->
        GuideItem(emoji = "✗", text = item, accentColor = avoidText, bg = avoidBg, border = avoidBorder, textColor = darkText)
    }
}

/**
 * For example, an evidenceTip of "Save chats\nNote time" gives step 1 "Save chats" and step 2
 * "Note time". An empty tip still yields one blank step numbered 1, and a trailing newline adds a
 * blank final step.
 */
@Composable
internal fun SituationGuideSteps(guideLabelColor: Color, guide: SituationGuideData, mutedText: Color) {
    SectionLabel(text = "→ What to do next", color = guideLabelColor)
    // The index is zero-based, so adding one numbers the steps 1, 2, 3. Each line of the evidence
    // tip is one step.
    guide.evidenceTip.lines().forEachIndexed { index, step ->
        StepItem(number = index + 1, text = step, textColor = mutedText)
    }
}

@Composable
internal fun SituationGuideSectionTitle(guideLabelColor: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(text = "Free helplines — India", color = guideLabelColor, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        // copy(alpha = 0.6f) keeps the label hue but fades it, so the subtitle reads as secondary
        // to the heading above.
        Text(text = "All numbers are free to call or message", color = guideLabelColor.copy(alpha = 0.6f), fontSize = 13.sp)
    }
}

@Composable
internal fun SituationGuideFooter() {
    // A fixed text, not taken from the guide. The vertical padding adds to the list's 16.dp item
    // spacing.
    Text(
        text = "Valvofen uses this live public data directly. Numbers are verified weekly against official sources. Offline copies are saved on your device.",
        color = Color(0xFF7A7568),
        fontSize = 14.sp,
        lineHeight = 24.sp,
        modifier = Modifier.padding(vertical = 8.dp)
    )
}
