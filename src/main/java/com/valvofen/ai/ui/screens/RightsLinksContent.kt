/*
 * Renders a fixed list of three help portals as tappable rows in a padded column, each row showing
 * a globe icon, the portal name and an open-link icon. A tap first gives haptic feedback through
 * HapticHelper, then starts a view intent for the portal's address through the stored Context. The
 * colours and the Context come in through the constructor. Content is an extension on ColumnScope,
 * so it can only be called from inside a Column.
 */
package com.valvofen.ai.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvofen.ai.ui.theme.HapticHelper

/**
 * The outline colour tints the dividers, the on-surface-variant colour tints the trailing icon,
 * the secondary colour tints the globe icon and the primary colour tints the portal name.
 */
internal class RightsLinksContent(
    private val context: Context,
    private val lightOutline: Color,
    private val lightOnSurfaceVariant: Color,
    private val lightSecondary: Color,
    private val lightPrimary: Color
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(8.dp)) {
            // Each pair maps a display name to its address, and list order is display order.
            val portals = listOf(
                "National Cyber Crime Reporting Portal" to "https://cybercrime.gov.in",
                "National Commission for Women" to "https://ncw.nic.in",
                "NALSA — Free legal aid" to "https://nalsa.gov.in"
            )
            
            portals.forEach { (name, url) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Feedback runs before the intent is built, on every tap.
                            HapticHelper.vibrateCheckIn(context)
                            // Uri.parse takes the address string exactly as written in the list
                            // above.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            context.startActivity(intent)
                        }
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A null content description is used because the name text beside the icon
                        // already labels the row.
                        Icon(Icons.Default.Language, null, modifier = Modifier.size(18.dp), tint = lightSecondary)
                        Text(
                            name,
                            color = lightPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // SpaceBetween on the outer Row pushes this icon to the right edge, away from
                    // the icon-and-name group.
                    Icon(Icons.Default.OpenInNew, "Open Link", modifier = Modifier.size(14.dp), tint = lightOnSurfaceVariant)
                }
                // Separator between entries, none after the last portal
                if (portals.last().first != name) {
                    // The 12dp horizontal inset matches the row padding, and the outline colour is
                    // drawn at half opacity.
                    HorizontalDivider(modifier = Modifier.padding(horizontal = 12.dp), color = lightOutline.copy(alpha = 0.5f))
                }
            }
        }
    }
}
