/*
 * Robolectric Compose tests check what MainActivity shows at launch for each kind of user, walk
 * the guided tour, and start and end SOS from the home-screen widget, the standby notification and
 * the SOS button. Every test starts from freshStart with permissions granted. Widget and
 * notification clicks only queue intents, so each test takes the started activity or service from
 * the application shadow and runs it itself: the activity through ActivityScenario, the emergency
 * service through a ServiceController. activeSession reads Room to tell whether SOS is running.
 */
package com.valvofen.ai

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.valvofen.ai.AppTestSupport.app
import com.valvofen.ai.AppTestSupport.eventually
import com.valvofen.ai.AppTestSupport.freshStart
import com.valvofen.ai.AppTestSupport.grantPermissions
import com.valvofen.ai.AppTestSupport.setOnline
import com.valvofen.ai.AppTestSupport.signedInUser
import com.valvofen.ai.data.database.Contact
import com.valvofen.ai.data.database.ValvofenDatabase
import com.valvofen.ai.data.preference.SessionManager
import com.valvofen.ai.notification.ValvofenNotificationActionReceiver
import com.valvofen.ai.notification.ValvofenStandbyService
import com.valvofen.ai.stubs.TelegramStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The app's start (J1), guided tour (J26), widget SOS (J31), standby SOS action (J11), offline banner (J27). */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        freshStart()
        grantPermissions()
    }

    @Test
    fun loggedOutOpensOnboarding() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("New here? Create account").assertIsDisplayed()
        }
    }

    @Test
    fun enabledUserOpensTheDashboardWithTheBottomBar() {
        signedInUser()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Start here").assertIsDisplayed()
            rule.onNodeWithContentDescription("Contacts").assertIsDisplayed()
        }
    }

    @Test
    fun disabledUserSeesTheLockBanner() {
        signedInUser(enabled = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The lock banner can appear after the first frame, so the test waits up to five
            // seconds before asserting.
            rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasTestTag("app_access_lock_banner")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("app_access_lock_banner").assertIsDisplayed()
        }
    }

    @Test
    fun guidedTourWalksEveryStepOnItsTargetAndStaysFinished() {
        signedInUser(tourDone = false)
        // Targets are listed in tour order; the tour labels its steps 1 of 8 through 8 of 8, one
        // per entry.
        val targets = listOf(
            hasText("Start here") and hasAnyAncestor(hasTestTag("dashboard_screen")),
            hasTestTag("permissions_guide_header"), hasTestTag("contact_guide_header"),
            hasTestTag("settings_safe_word_card"), hasTestTag("settings_telegram_card"), hasTestTag("sos_button"),
            hasTestTag("settings_fake_call_card"), hasTestTag("primary_bottom_navigation"),
        )
        fun showsStep(index: Int) {
            // Index 0 waits for 1 of 8, and index 7 waits for 8 of 8.
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("${index + 1} of 8")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(targets[index]).assertIsDisplayed()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            targets.indices.forEach { i ->
                showsStep(i)
                // From the second step on, Back must return to the previous step's target and Next
                // must come back to this one before moving on.
                if (i > 0) {
                    rule.onNodeWithTag("guided_tour_back").performClick(); showsStep(i - 1)
                    rule.onNodeWithTag("guided_tour_next").performClick(); showsStep(i)
                }
                rule.onNodeWithTag("guided_tour_next").performClick()
            }
            // Next on the last step ends the tour.
            rule.onNodeWithTag("guided_tour_next").assertDoesNotExist()
        }
        // A second launch opens straight on the dashboard, so the finished tour is remembered
        // across launches.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithTag("dashboard_screen").assertIsDisplayed()
            rule.onNodeWithTag("guided_tour_next").assertDoesNotExist()
        }
    }

    @Test
    fun widgetSosButtonStartsSosAndItsStopButtonEndsIt() {
        sosReadyUser()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = widgets.createWidget(ValvofenSosWidgetProvider::class.java, R.layout.widget_valvofen_sos)
        // Reads the widget's view again on each call, so polling it sees later updates.
        fun actionButton() = widgets.getViewFor(widgetId).findViewById<Button>(R.id.btn_widget_action)
        // Holds the running service between the two halves of the test; it is cleared after
        // destroy so the finally block does not destroy it twice.
        var emergency: ServiceController<ValvofenEmergencyService>? = null
        // Taps the widget's SOS button and runs the emergency service the app starts; returns the widget's action button.
        fun startFromWidget() = ActivityScenario.launch<MainActivity>(clicked(widgets.getViewFor(widgetId).findViewById<View>(R.id.btn_widget_sos))).use {
            assertNotNull(eventually({ activeSession() }) { it != null })
            val start = eventually({ shadowOf(app).nextStartedService }) { it?.component?.className == ValvofenEmergencyService::class.java.name }
            emergency = Robolectric.buildService(ValvofenEmergencyService::class.java, start).create().startCommand(0, 1)
            // Waits for the widget's action button to read Stop SOS, and that button is what the
            // function returns.
            eventually({ actionButton() }) { it?.text == "Stop SOS" }
        }
        fun serviceStopped() = mutableListOf<Intent>().let { stopped ->
            eventually({ stopped += generateSequence { shadowOf(app).nextStoppedService }; stopped.any { it.component?.className == ValvofenEmergencyService::class.java.name } }) { it }
        }
        try {
            // Stopped from the notification with no activity up: the service's end redraws the widget.
            assertEquals("Stop SOS", startFromWidget()?.text)
            // The Stop SOS action comes from the service's foreground notification, and its saved
            // intent is delivered to the receiver directly.
            val stopAction = shadowOf(emergency!!.get()).lastForegroundNotification.actions.single { it.title == "Stop SOS" }.actionIntent
            ValvofenNotificationActionReceiver().onReceive(app, shadowOf(stopAction).savedIntent)
            assertTrue(serviceStopped())
            emergency!!.destroy().also { emergency = null }
            // With SOS over, the widget shows Open app again and its SOS button is visible.
            assertEquals("Open app", actionButton()?.text)
            assertEquals(View.VISIBLE, widgets.getViewFor(widgetId).findViewById<View>(R.id.btn_widget_sos)?.visibility)

            val stopButton = startFromWidget()
            assertEquals("Stop SOS", stopButton?.text)
            // The second round stops SOS from the widget's own stop button, which opens
            // MainActivity; the session ends and the service stops.
            ActivityScenario.launch<MainActivity>(clicked(stopButton)).use {
                assertNull(eventually({ activeSession() }) { it == null })
                assertTrue(serviceStopped())
            }
        } finally {
            // Destroys a service that is still running when an assertion failed.
            emergency?.destroy()
        }
    }

    @Test
    fun sosWithoutTelegramAsksFirstThenOpensItsSettingsOrGoesOnWithoutIt() {
        signedInUser()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Without Telegram configured, the SOS button first asks whether to set it up.
            rule.onNodeWithTag("sos_button").performClick()
            rule.onNodeWithTag("telegram_configure_full_delivery_button").performClick()
            rule.onNodeWithTag("settings_telegram_card").assertIsDisplayed()
            // Choosing to open the settings starts no session.
            assertNull(activeSession())

            rule.onNodeWithContentDescription("Home").performClick()
            rule.onNodeWithTag("sos_button").performClick()
            rule.onNodeWithTag("telegram_continue_without_config_button").performClick()
            // Continuing without Telegram does start one.
            assertNotNull(eventually({ activeSession() }) { it != null })
        }
    }

    @Test
    fun standbyNotificationSosActionStartsSos() {
        sosReadyUser()
        val standby = Robolectric.buildService(ValvofenStandbyService::class.java).create()
        // Permissions granted in setUp make the standby notification offer its SOS action.
        val sos = shadowOf(standby.get()).lastForegroundNotification.actions.single { it.title == "SOS" }.actionIntent
        ValvofenNotificationActionReceiver().onReceive(app, shadowOf(sos).savedIntent)
        standby.destroy()
        // The session is checked only after MainActivity is launched from the intent the receiver
        // queued.
        ActivityScenario.launch<MainActivity>(shadowOf(app).nextStartedActivity).use {
            assertNotNull(eventually({ activeSession() }) { it != null })
        }
    }

    @Test
    fun losingTheNetworkShowsTheOfflineBannerOverTheDashboard() {
        signedInUser()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithTag("dashboard_screen").assertIsDisplayed()
            rule.onNodeWithTag("offline_warning_banner").assertDoesNotExist()
            // Turning the reported connectivity off while the activity runs must bring up the
            // banner within five seconds, over the dashboard rather than in place of it.
            setOnline(false)
            rule.waitUntil(5_000) { rule.onAllNodes(hasTestTag("offline_warning_banner")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("offline_warning_banner").assertIsDisplayed()
            rule.onNodeWithTag("dashboard_screen").assertIsDisplayed()
        }
    }

    /** Telegram configured on a bot the stand-in knows, and one SMS contact, so SOS goes straight through. */
    private fun sosReadyUser() {
        signedInUser()
        TelegramStandIn.registerBot("shell-bot")
        SessionManager(app).apply { telegramBotToken = "shell-bot"; telegramChatId = "4242" }
        runBlocking(Dispatchers.IO) {
            ValvofenDatabase.getDatabase(app).contactDao().insertContact(Contact(name = "Ravi", phone = "+919876543210", email = ""))
        }
    }

    private fun activeSession() = runBlocking(Dispatchers.IO) { ValvofenDatabase.getDatabase(app).emergencySessionDao().getActiveSessionOneShot() }

    /** Clicks a widget button and returns the activity intent its PendingIntent started. */
    private fun clicked(button: View?): Intent {
        button!!.performClick()
        return shadowOf(app).nextStartedActivity
    }
}
