/*
 * Renders a contact card for the settings list with three full-width actions, Telegram, email and
 * portfolio, stacked under a heading. Each button's click handler plays a haptic cue through
 * HapticHelper and builds an implicit intent. It then passes the intent to openExternalContact
 * along with a fallback string and a toast message. openExternalContact tries to start the intent
 * and, if that throws, copies the fallback string to the clipboard and shows the message, so the
 * user still gets the contact detail when no app can handle it.
 */
package com.valvofen.ai.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvofen.ai.ui.theme.HapticHelper

// Contact card shown as an item of the settings list: Telegram, e-mail and portfolio links.
@Composable
internal fun LazyItemScope.SettingsContactItem(
    context: Context
) {
    // The test tag lets UI tests find the card, and the surface color and border come from the
    // current Material color scheme, so they follow theme changes.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("settings_contact_card"),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // Children are centered and separated by a fixed 14 dp gap, so no spacers are needed
        // between the texts and buttons.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = "CONTACT",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 3.sp,
                ),
            )
            Text(
                text = "Need help or feedback?",
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontFamily = FontFamily.Serif,
                    fontWeight = FontWeight.Medium,
                ),
            )
            Text(
                text = "Contact the developer.",
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // Keying remember on context keeps the same lambda across recompositions and rebuilds
            // it only when a different context is passed, so the Button gets a stable onClick.
            val onTelegram = remember(context) {
                {
                    HapticHelper.vibrateCheckIn(context)
                    // ACTION_VIEW with CATEGORY_BROWSABLE only matches activities that declare
                    // they can be opened from a link.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_developer"))
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                    // The fallback string is the same URL as the intent, so the copied text can be
                    // pasted straight into a browser.
                    openExternalContact(context, intent, "https://t.me/example_developer", "No app can open this link. Telegram link copied.")
                }
            }
            Button(
                onClick = onTelegram,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .testTag("contact_telegram_button"),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF229ED9),
                    contentColor = Color.White,
                ),
            ) { Text("Telegram") }

            val onEmail = remember(context) {
                {
                    HapticHelper.vibrateCheckIn(context)
                    // ACTION_SENDTO with a bare mailto: URI limits resolution to email apps, and
                    // EXTRA_EMAIL must hold a String array rather than a single String.
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
                        putExtra(Intent.EXTRA_EMAIL, arrayOf("support@contact.example"))
                        putExtra(Intent.EXTRA_SUBJECT, "VALVOFEN support")
                    }
                    // Here the fallback copies the bare address, not a mailto URI.
                    openExternalContact(context, intent, "support@contact.example", "No email app is installed. Email address copied.")
                }
            }
            OutlinedButton(
                onClick = onEmail,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .testTag("contact_email_button"),
                shape = RoundedCornerShape(24.dp),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary),
            ) { Text("Email") }

            val onPortfolio = remember(context) {
                {
                    HapticHelper.vibrateCheckIn(context)
                    // Uses the same browsable view intent as the Telegram handler, differing only
                    // in URL and message.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://portfolio.example/"))
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                    openExternalContact(context, intent, "https://portfolio.example/", "No app can open this link. Portfolio link copied.")
                }
            }
            // The outline color here is the scheme's outline rather than primary, so this button
            // looks less prominent than Email.
            OutlinedButton(
                onClick = onPortfolio,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .testTag("contact_portfolio_button"),
                shape = RoundedCornerShape(24.dp),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) { Text("Portfolio") }
        }
    }
}

/**
 * Opens the contact intent; when no app handles it, the plain link or address is copied to the
 * clipboard and message is shown.
 */
internal fun openExternalContact(context: Context, intent: Intent, fallbackText: String, message: String) {
    // startActivity throws ActivityNotFoundException when no installed app matches. The catch
    // takes any Exception, so other launch failures also fall through to the clipboard path.
    try {
        context.startActivity(intent)
    } catch (_: Exception) {
        // The fallback replaces whatever the user already had on the clipboard.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("VALVOFEN contact", fallbackText))
        // LENGTH_LONG gives the user time to read that the detail was copied.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
