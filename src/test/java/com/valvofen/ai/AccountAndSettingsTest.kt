package com.valvofen.ai

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.valvofen.ai.AppTestSupport.freshStart
import com.valvofen.ai.AppTestSupport.grantPermissions
import com.valvofen.ai.AppTestSupport.signedInUser
import com.valvofen.ai.data.api.SupabaseClient
import com.valvofen.ai.stubs.SupabaseStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import androidx.lifecycle.ViewModelProvider
import com.valvofen.ai.ui.viewmodel.MainViewModel
import com.valvofen.ai.data.preference.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Account (J2, J3, J5, J7) and the Setup tab's fake call (J16) and notes disguise (J17), through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AccountAndSettingsTest {
    /**
     * An empty rule starts no activity; it finds the Compose content of whatever MainActivity each
     * test launches with ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        freshStart()
        // Marks location, audio, camera, notification and SMS permissions as granted on the shadow
        // application.
        grantPermissions()
    }

    /**
     * Polls for up to 5000 ms until a matching node exists when present is true, or until none
     * does when present is false, and fails with a timeout otherwise.
     */
    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
        rule.waitUntil(5_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

    /**
     * Replacement rather than input, so a second submit overwrites the earlier email and password
     * instead of appending to them.
     */
    private fun submit(email: String, password: String) {
        rule.onNodeWithTag("onboarding_email_field").performTextReplacement(email)
        rule.onNodeWithTag("onboarding_password_field").performTextReplacement(password)
        // Scrolls before clicking because the button may sit below the visible part of the form.
        rule.onNodeWithTag("onboarding_submit_button").performScrollTo().performClick()
    }

    private fun openSetup() {
        rule.onNodeWithContentDescription("Setup").performClick()
        // Waits for the Setup tab to compose before the next lookup.
        rule.waitForIdle()
    }

    /**
     * onNode needs exactly one scrollable node on screen; it scrolls that container until a node
     * matching matcher is shown.
     */
    private fun scrollTo(matcher: SemanticsMatcher) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)

    @Test
    fun createAccountFinishesOnboardingIntoALockedDashboard() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("New here? Create account").performClick()
            rule.onNodeWithTag("onboarding_name_field").performTextInput("Asha")
            submit("asha@example.com", "s3cret-pass")
            waitFor(hasTestTag("dashboard_screen"))
            assertNotNull(SupabaseStandIn.userIdOf("asha@example.com"))
            // A new account waits for the admin to enable it.
            waitFor(hasTestTag("app_access_lock_banner"))
        }
    }

    @Test
    fun signInShowsAWrongPasswordThenOpensTheEnabledDashboard() {
        // Registers and enables the account before launch, so only the password decides the
        // outcome.
        runBlocking { SupabaseClient.registerUser("Asha", "asha@example.com", "s3cret-pass") }
        SupabaseStandIn.enableAccount(SupabaseStandIn.userIdOf("asha@example.com")!!)
        ActivityScenario.launch(MainActivity::class.java).use {
            submit("asha@example.com", "wrong-pass")
            waitFor(hasText("Email or password is incorrect."))
            submit("asha@example.com", "s3cret-pass")
            waitFor(hasTestTag("dashboard_screen"))
            // The account was enabled, so the lock banner must never appear.
            waitFor(hasTestTag("app_access_lock_banner"), present = false)
        }
    }

    @Test
    fun logOutFromSetupReturnsToOnboarding() {
        signedInUser()
        ActivityScenario.launch(MainActivity::class.java).use {
            openSetup()
            scrollTo(hasTestTag("settings_logout_button"))
            rule.onNodeWithTag("settings_logout_button").performClick()
            // After logout the onboarding screen shows its create-account link again.
            rule.onNodeWithText("New here? Create account").assertIsDisplayed()
        }
    }

    @Test
    fun setupSavesTelegramMedicalInfoAndAnnouncements() {
        signedInUser()
        ActivityScenario.launch(MainActivity::class.java).use {
            openSetup()
            scrollTo(hasTestTag("settings_telegram_save"))
            // Fields start empty, so appended input is the whole stored value.
            rule.onNodeWithTag("settings_telegram_token_field").performTextInput("123:abc")
            rule.onNodeWithTag("settings_telegram_chat_field").performTextInput("42")
            rule.onNodeWithTag("settings_telegram_save").performClick()
            scrollTo(hasTestTag("settings_medical_save"))
            rule.onNodeWithTag("settings_medical_field").performTextInput("Blood group O+")
            rule.onNodeWithTag("settings_medical_save").performClick()
            scrollTo(hasTestTag("settings_announcements_switch"))
            // One click leaves announcementsEnabled false, so the switch starts on.
            rule.onNodeWithTag("settings_announcements_switch").performClick()
            rule.waitForIdle()
            // A new SessionManager reads back what the screen persisted.
            val session = SessionManager(AppTestSupport.app)
            assertEquals(listOf("123:abc", "42", "Blood group O+"), listOf(session.telegramBotToken, session.telegramChatId, session.medicalInfo))
            assertFalse(session.announcementsEnabled)
        }
    }

    @Test
    fun aCrashIsSavedToLastCrashAndAppErrorsShowOnSetupUntilCleared() {
        signedInUser()
        ValvofenApplication.lastActiveScreen = "Dashboard"
        // Calls the installed default handler directly; it writes last_crash.txt in filesDir,
        // taking the Screen line from lastActiveScreen.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val report = java.io.File(AppTestSupport.app.filesDir, "last_crash.txt").readText()
        assertTrue(report.contains("Screen    : Dashboard") && report.contains("IllegalStateException: boom"))

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { ViewModelProvider(it)[MainViewModel::class.java].logError("Failed to send Telegram alert", RuntimeException("401")) }
            openSetup()
            scrollTo(hasText("Issue detected"))
            rule.onNodeWithText("Failed to send Telegram alert: 401", substring = true).assertIsDisplayed()
            // Clearing removes the whole issue card, not just the message.
            rule.onNodeWithText("Clear").performClick()
            rule.onNodeWithText("Issue detected").assertDoesNotExist()
        }
    }

    @Test
    fun fakeCallRejectsABadPhoneThenRingsAfterTheDelayAndDeclineEndsIt() {
        signedInUser()
        ActivityScenario.launch(MainActivity::class.java).use {
            openSetup()
            scrollTo(hasText("Caller name"))
            rule.onNodeWithText("Caller name").performTextInput("Mom")
            // Five digits, so scheduling must be refused.
            rule.onNodeWithText("Caller phone").performTextInput("98765")
            scrollTo(hasText("Schedule fake call"))
            rule.onNodeWithText("Schedule fake call").performClick()
            rule.onNodeWithText("Enter a valid 10-digit phone number.").assertIsDisplayed()

            // Appends to "98765", giving the ten digits "9876543210" that the call screen later
            // shows.
            rule.onNodeWithText("Caller phone").performTextInput("43210")
            rule.onNodeWithText("5s").performClick()
            rule.onNodeWithText("Schedule fake call").performClick()
            // After 4 s of the 5 s delay the call screen must not exist yet.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            rule.onNodeWithTag("incoming_fake_call_screen").assertDoesNotExist()
            // One more second reaches the 5 s chosen by the chip, so the call screen appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            waitFor(hasTestTag("incoming_fake_call_screen"))
            // Scoped to the call screen, because "Mom" also remains in the Setup field.
            rule.onNode(hasText("Mom") and hasAnyAncestor(hasTestTag("incoming_fake_call_screen"))).assertIsDisplayed()
            rule.onNodeWithText("Mobile 9876543210").assertIsDisplayed()

            rule.onNodeWithTag("decline_fake_call_button").performClick()
            waitFor(hasTestTag("incoming_fake_call_screen"), present = false)
        }
    }

    @Test
    fun notesModeShowsTheDecoyUntilTheSafeWordIsTyped() {
        signedInUser()
        ActivityScenario.launch(MainActivity::class.java).use {
            openSetup()
            // Saves the safe word before the notes chip turns the disguise on.
            rule.onNodeWithTag("settings_safe_word_field").performTextInput("banana")
            rule.onNodeWithTag("settings_safe_word_save").performClick()
            rule.onNodeWithTag("disguise_notes_chip").performClick()
            rule.onNodeWithText("Quick Notes").assertIsDisplayed()
            // Text without the safe word leaves the decoy in place.
            rule.onNode(hasSetTextAction()).performTextInput("shopping list ")
            rule.onNodeWithText("Quick Notes").assertIsDisplayed()
            // The note now reads "shopping list Banana"; the decoy closes although the case
            // differs from the saved "banana" and other words come before it.
            rule.onNode(hasSetTextAction()).performTextInput("Banana")
            waitFor(hasText("Quick Notes"), present = false)
            rule.onNodeWithContentDescription("Setup").assertIsDisplayed()
        }
        // Unlocking lasts for this run only: the next start opens on the decoy again.
        ActivityScenario.launch(MainActivity::class.java).use {
            // A new launch shows the decoy again, so unlocking is not persisted.
            rule.onNodeWithText("Quick Notes").assertIsDisplayed()
        }
    }
}
