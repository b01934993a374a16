/*
 * Exercises the suspect log screen through the real MainActivity: a typed observation must appear
 * as a report card, and stored audio evidence must play and vanish when the vault is cleared. Each
 * test starts from a fresh, permitted, signed-in state, launches the activity with
 * ActivityScenario and drives its Compose tree, reaching off-screen nodes by scrolling the
 * scrollable container first.
 */
package com.valvofen.ai

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.valvofen.ai.AppTestSupport.freshStart
import com.valvofen.ai.AppTestSupport.grantPermissions
import com.valvofen.ai.AppTestSupport.signedInUser
import com.valvofen.ai.data.database.EmergencySession
import com.valvofen.ai.data.database.EvidenceLog
import com.valvofen.ai.data.database.ValvofenDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The suspect log (J24) and the evidence listed with it (J25), opened from the dashboard. */
@RunWith(RobolectricTestRunner::class)
class SuspectLogTest {
    /**
     * An empty rule because ActivityScenario, not the rule, launches the activity; the rule only
     * finds and acts on its nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        freshStart()
        grantPermissions()
        signedInUser()
    }

    @Test
    fun savedObservationIsListed() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The dashboard entry may lie below the visible area, so the scrollable node is
            // scrolled to it before the click.
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Suspect log"))
            rule.onNodeWithText("Suspect log").performClick()
            rule.onNodeWithTag("suspect_name_field").performTextInput("Tall man")
            rule.onNodeWithTag("suspect_description_field").performTextInput("Followed me from the station")
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("btn_save_observation"))
            rule.onNodeWithTag("btn_save_observation").performClick()
            // performScrollToNode throws while no report card exists, so runCatching turns each
            // attempt into a yes or no for waitUntil, which retries for up to 5 000 ms.
            rule.waitUntil(5_000) {
                runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("suspect_report_card")) }.isSuccess
            }
            rule.onNodeWithText("Followed me from the station").assertIsDisplayed()
            rule.onNodeWithText("Tall man").assertIsDisplayed()
        }
    }

    @Test
    fun audioEvidencePlaysAndClearingTheVaultEmptiesIt() {
        val clip = java.io.File(AppTestSupport.app.filesDir, "chunk.m4a").apply { writeBytes(ByteArray(64)) }
        // Registers a 2 000 ms duration with no preparation delay for this path, so
        // ShadowMediaPlayer can prepare and play the 64-byte file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.absolutePath), ShadowMediaPlayer.MediaInfo(2_000, 0))
        val database = ValvofenDatabase.getDatabase(AppTestSupport.app)
        // The session and its AUDIO evidence are written before launch, so the screen finds them
        // on its first read.
        runBlocking(Dispatchers.IO) {
            val sessionId = database.emergencySessionDao().insertSession(EmergencySession(title = "SOS", startTime = 1L, status = "RESOLVED")).toInt()
            database.evidenceLogDao().insertEvidence(EvidenceLog(sessionId = sessionId, type = "AUDIO", filePath = clip.absolutePath, timestamp = 2L))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Suspect log"))
            rule.onNodeWithText("Suspect log").performClick()
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("evidence_card"))
            rule.onNodeWithContentDescription("Play").performClick()
            // The Play button turning into Stop shows that playback started.
            rule.onNodeWithContentDescription("Stop").assertIsDisplayed()
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("btn_clear_vault"))
            rule.onNodeWithTag("btn_clear_vault").performClick()
            // Clearing asks for confirmation; this presses the dialog's Clear.
            rule.onNodeWithText("Clear").performClick()
            rule.waitUntil(5_000) { rule.onAllNodes(hasTestTag("evidence_card")).fetchSemanticsNodes().isEmpty() }
            // The card disappearing is not enough; the evidence table itself must also be empty.
            assertTrue(runBlocking(Dispatchers.IO) { database.evidenceLogDao().getAllEvidence().first() }.isEmpty())
        }
    }
}
