/*
 * Draws the inner content of the rights screen's cards: an expandable list of complainant rights
 * and three small "nearby" tiles. RightsCardContent gets the expanded flag from its caller and
 * only decides what to show. It holds no state and handles no clicks. The police, hospital and
 * women's centre functions differ only in the icon and title they pass to the private
 * NearbyCardBody. NearbyCardBody colours its status chip from the permission state and prints
 * whatever distance text the caller supplies.
 */
package com.valvofen.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.LocalPolice
import androidx.compose.material.icons.filled.Woman
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Card body listing the complainant's basic rights; only the first two are shown while collapsed. */
@Composable
internal fun ColumnScope.RightsCardContent(
    isExpanded: Boolean,
    lightSecondary: Color,
    lightPrimary: Color,
    lightOnSurfaceVariant: Color
) {
    // The 16.dp padding and 10.dp gaps match the column in RightsFirGuideItem, so both expandable
    // cards are laid out alike.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1.0f) gives the title all the width left after the arrow icon, so a long
            // title wraps instead of pushing the icon off the card.
            Text(
                text = "Your basic rights as a complainant",
                modifier = Modifier.weight(1.0f),
                color = lightPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif
            )
            // The arrow and its content description both follow isExpanded, but this icon takes no
            // taps; the enclosing card's clickable does the toggling.
            Icon(
                imageVector = if (isExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                contentDescription = if (isExpanded) "Collapse" else "Expand",
                tint = lightSecondary
            )
        }

        // Each entry carries its own number prefix, so reordering or inserting entries also means
        // editing those prefixes by hand.
        val rightsSteps = listOf(
            "1. Free legal aid unconditionally for women under \u00a712(c) Legal Services Authorities Act, 1987 (NALSA).",
            "2. Zero FIR \u2014 right to register FIR at ANY police station under \u00a7173(1) BNSS.",
            "3. Female officer/doctor must record statements and perform medical tests (\u00a7176 BNSS).",
            "4. Right to in-camera proceedings in court for sexual offenses.",
            "5. Absolute confidentiality \u2014 your identity must be protected from disclosure under \u00a772 BNS."
        )
        // With the five entries here, the collapsed view's take(2) yields items 1 and 2; take
        // returns the whole list without failing if it ever has fewer than two entries.
        val visibleSteps = if (isExpanded) rightsSteps else rightsSteps.take(2)

        // Each step becomes its own Text, so the column's 10.dp spacing separates the steps as
        // well as the header and footer.
        for (step in visibleSteps) {
            Text(
                text = step,
                color = lightOnSurfaceVariant,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }

        // This label only mirrors the state and has no click handler, so tapping it works through
        // the card that wraps this content.
        Text(
            text = if (isExpanded) "See less" else "See more...",
            modifier = Modifier.align(Alignment.End),
            color = lightSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/** Body of the "Police Station" nearby card (RightsScreenItem). */
@Composable
internal fun ColumnScope.PoliceCardContent(
    lightPrimary: Color,
    highlightGreen: Color,
    lightSecondary: Color,
    isPermissionGranted: MutableState<Boolean>,
    distanceText: String,
    highlightGreenText: Color,
    lightOnSurfaceVariant: Color
) {
    // Forwards every argument unchanged; only the icon and title are fixed here, and the same
    // holds for the hospital and centre variants.
    NearbyCardBody(Icons.Default.LocalPolice, "Police Station", lightPrimary, highlightGreen, lightSecondary, isPermissionGranted, distanceText, highlightGreenText, lightOnSurfaceVariant)
}

/** Body of the "Emergency Hospital" nearby card (RightsScreenItem). */
@Composable
internal fun ColumnScope.HospitalCardContent(
    lightPrimary: Color,
    highlightGreen: Color,
    lightSecondary: Color,
    isPermissionGranted: MutableState<Boolean>,
    distanceText: String,
    highlightGreenText: Color,
    lightOnSurfaceVariant: Color
) {
    NearbyCardBody(Icons.Default.LocalHospital, "Emergency Hospital", lightPrimary, highlightGreen, lightSecondary, isPermissionGranted, distanceText, highlightGreenText, lightOnSurfaceVariant)
}

/** Body of the Sakhi one-stop / women helpline centre nearby card (RightsScreenItem). */
@Composable
internal fun ColumnScope.WomenCentreCardContent(
    lightPrimary: Color,
    highlightGreen: Color,
    lightSecondary: Color,
    isPermissionGranted: MutableState<Boolean>,
    distanceText: String,
    highlightGreenText: Color,
    lightOnSurfaceVariant: Color
) {
    NearbyCardBody(Icons.Default.Woman, "Sakhi Centre", lightPrimary, highlightGreen, lightSecondary, isPermissionGranted, distanceText, highlightGreenText, lightOnSurfaceVariant)
}

/** Icon, two-line title and the status label ("Locked", "Locating…", "Find Nearby"). */
@Composable
private fun NearbyCardBody(
    icon: ImageVector,
    title: String,
    lightPrimary: Color,
    highlightGreen: Color,
    lightSecondary: Color,
    isPermissionGranted: MutableState<Boolean>,
    distanceText: String,
    highlightGreenText: Color,
    lightOnSurfaceVariant: Color
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The icon is decorative, with a null contentDescription, because the title Text below
        // already names the place.
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = lightSecondary)
        // minLines = 2 reserves two lines of height even when the title fits on one, so tiles with
        // short and long titles keep the same height.
        Text(
            text = title,
            color = lightPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 16.sp,
            minLines = 2
        )
        // Reading isPermissionGranted.value here subscribes this composable to the state, so a
        // change in permission recolours the chip. The chip is green when permission is granted
        // and onSurfaceVariant at 8% alpha otherwise.
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = if (isPermissionGranted.value) highlightGreen else lightOnSurfaceVariant.copy(alpha = 0.08f)
        ) {
            // distanceText is shown exactly as given. Its colour switches on the same flag as the
            // background, so the text and the chip colours always change together.
            Text(
                text = distanceText,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                color = if (isPermissionGranted.value) highlightGreenText else lightOnSurfaceVariant,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
