/*
 * Drives the SOS flow, the fake call and the notes disguise through a real MainViewModel under
 * Robolectric, and checks what the app leaves behind: started and stopped services, sent SMS,
 * messages received by TelegramStandIn and rows in the app's database. The top-level helpers are
 * shared by tests in this package: until pumps the main looper while polling a condition,
 * startedService turns the app's recorded start request into a running service, and simulateFix
 * feeds the location manager one GPS reading. Each test starts from freshStart, and each service
 * it launches is kept in a list so the After hook destroys it.
 */
package com.valvofen.ai

import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.telephony.SmsManager
import com.valvofen.ai.AppTestSupport.app
import com.valvofen.ai.AppTestSupport.freshStart
import com.valvofen.ai.AppTestSupport.grantPermissions
import com.valvofen.ai.data.database.ValvofenDatabase
import com.valvofen.ai.data.preference.SessionManager
import com.valvofen.ai.stubs.TelegramStandIn
import com.valvofen.ai.ui.viewmodel.MainViewModel
import com.valvofen.ai.ui.viewmodel.NotesModeActivation
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Runs the main looper until [done] holds; fails after 20 s. */
internal fun until(what: String, done: () -> Boolean) {
    // 20_000_000_000 ns is the 20 s limit; nanoTime is used because it is monotonic and not moved
    // by wall-clock changes.
    val deadline = System.nanoTime() + 20_000_000_000L
    while (System.nanoTime() < deadline) {
        // Idling the main looper first lets posted work and main-dispatcher coroutines run before
        // the condition is read; the 25 ms sleep then gives background threads time between polls.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out: $what")
}

/** Runs the [type] service the app asked to start, as the platform would; [into] destroys it after the test. */
internal fun <T : Service> startedService(type: Class<T>, into: MutableList<ServiceController<*>>): ServiceController<T> {
    var intent: Intent? = null
    until("${type.simpleName} start requested") {
        // nextStartedService removes each recorded start intent as it is read, so the sequence
        // drains the queue until it finds one aimed at type; intents for other services read on
        // the way are dropped.
        intent = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == type.name }
        intent != null
    }
    // Robolectric does not run a requested service by itself, so the found intent is replayed
    // through create and startCommand (flags 0, start id 1), and the controller is added to into
    // so the test's cleanup destroys it.
    return Robolectric.buildService(type, intent).create().startCommand(0, 1).also { into += it }
}

internal fun simulateFix(latitude: Double = 12.97, longitude: Double = 77.59) {
    val manager = shadowOf(app.getSystemService(LocationManager::class.java))
    // The provider is enabled before the fix is pushed so listeners registered on GPS receive it.
    manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; accuracy = 8f
        // Both clocks are set to now so the fix carries a current timestamp on either time base.
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
}

/** SOS, the fake call and the notes disguise through the MainViewModel the app creates (J12, J13, J15, J16, J17). */
@RunWith(RobolectricTestRunner::class)
class SosJobsTest {
    /**
     * Controllers of services started in a test; stopServices destroys each one.
     */
    private val services = mutableListOf<ServiceController<*>>()
    /**
     * A getter, so each use asks getDatabase for the app's database instead of holding one
     * instance.
     */
    private val db get() = ValvofenDatabase.getDatabase(app)

    @Before
    fun setUp() = freshStart()

    @After
    fun stopServices() = services.forEach { it.destroy() }

    @Test
    fun sosWithTelegramAlertsTheContactAndForceCloseEndsIt() {
        // With a bot token and chat id stored, triggerSOS goes straight to the alert instead of
        // asking for Telegram setup (see the second test); registerBot makes TelegramStandIn
        // accept that token.
        SessionManager(app).apply { telegramBotToken = "123:abc"; telegramChatId = "42" }
        TelegramStandIn.registerBot("123:abc")
        grantPermissions()
        val vm = MainViewModel(app)
        assertTrue(vm.addContact("Asha", "98765 43210", "", "", true, false))
        vm.onLocationPermissionGranted()
        simulateFix()
        // Both a listed contact and a positive accuracy must be seen before SOS, so the alert has
        // a recipient and a position to send.
        until("contact and fix") { vm.contacts.value.isNotEmpty() && vm.locationAccuracyMeters.value > 0.0 }

        vm.triggerSOS()
        // The service is started by hand here; without it no session would become active.
        startedService(ValvofenEmergencyService::class.java, services)
        assertTrue(ValvofenEmergencyServiceState.isRunning.value)
        until("session active") { vm.activeSession.value != null }
        val sessionId = vm.activeSession.value!!.id
        @Suppress("DEPRECATION") val sms = shadowOf(SmsManager.getDefault())
        // Checks both single and multipart sends, since a long alert may be split into parts; the
        // contact's number, entered with a space, is expected in international form without it.
        val smsTo = { sms.lastSentTextMessageParams?.destinationAddress ?: sms.lastSentMultipartTextMessageParams?.destinationAddress }
        until("SMS, Telegram alert and pin, location log") {
            smsTo() == "+919876543210" &&
                TelegramStandIn.received("42").map { it.kind }.containsAll(listOf("message", "location")) &&
                runBlocking { db.locationLogDao().getLogsForSession(sessionId).first() }.isNotEmpty()
        }
        // The message text must carry a map link built from the simulated coordinates 12.97,
        // 77.59, and the pin must carry the same latitude.
        assertTrue(TelegramStandIn.received("42").first { it.kind == "message" }.text!!.contains("maps.google.com/?q=12.97,77.59"))
        assertEquals(12.97, TelegramStandIn.received("42").first { it.kind == "location" }.latitude!!, 1e-6)

        vm.forceCloseSession()
        // forceCloseSession must stop the service; nextStoppedService reports the stop request the
        // app made.
        until("service stopped") { shadowOf(app).nextStoppedService?.component?.className == ValvofenEmergencyService::class.java.name }
        // single also proves exactly one session row exists, now marked RESOLVED.
        assertEquals("RESOLVED", runBlocking { db.emergencySessionDao().getAllSessions().first() }.single().status)
    }

    @Test
    fun sosWithoutTelegramAsksForItUnlessTheUserGoesOn() {
        // No Telegram settings are stored after freshStart, so the first triggerSOS only raises
        // telegramSetupRequired.
        val vm = MainViewModel(app)
        vm.triggerSOS()
        assertTrue(vm.telegramSetupRequired.value)
        // Idling first lets any posted work run, so the null checks prove no service start or
        // session was queued.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        assertNull(runBlocking { db.emergencySessionDao().getActiveSessionOneShot() })

        vm.dismissTelegramSetupRequirement()
        // skipTelegramCheck bypasses the check and also leaves the flag false.
        vm.triggerSOS(skipTelegramCheck = true)
        assertFalse(vm.telegramSetupRequired.value)
        startedService(ValvofenEmergencyService::class.java, services)
        until("session active") { vm.activeSession.value != null }
    }

    @Test
    fun fakeCallRingsAfterTheDelayUntilDeclined() {
        val looper = shadowOf(Looper.getMainLooper())
        val vm = MainViewModel(app)
        // With a 5 s delay, 4 s of looper time leaves the call pending and 2 more (6 s in all)
        // make it ring.
        vm.setFakeCallDelay(5)
        assertTrue(vm.scheduleFakeCall("Mom", "9876543210"))
        looper.idleFor(Duration.ofSeconds(4))
        assertFalse(vm.fakeCallActive.value)
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(vm.fakeCallActive.value)
        vm.declineFakeCall()
        assertFalse(vm.fakeCallActive.value)

        // A five-digit number is refused by scheduleFakeCall, and 6 s later nothing rings.
        assertFalse(vm.scheduleFakeCall("Mom", "12345"))
        looper.idleFor(Duration.ofSeconds(6))
        assertFalse(vm.fakeCallActive.value)
    }

    @Test
    fun notesModeNeedsASafeWordThenCoversTheAppUntilDismissed() {
        val vm = MainViewModel(app)
        // Without a safe word NOTES is not activated: the call reports SAFE_WORD_REQUIRED and
        // raises the setup flag.
        assertEquals(NotesModeActivation.SAFE_WORD_REQUIRED, vm.setDisguiseMode("NOTES"))
        assertTrue(vm.safeWordSetupRequired.value)
        assertFalse(vm.isNotesDisguiseVisible.value)

        vm.setSafeWord("banana")
        assertEquals(NotesModeActivation.ACTIVATED, vm.setDisguiseMode("NOTES"))
        assertTrue(vm.isNotesDisguiseVisible.value)
        // A fresh MainViewModel reads the stored mode, so the disguise is already showing when it
        // is created.
        assertTrue("the decoy is up at the next launch", MainViewModel(app).isNotesDisguiseVisible.value)
        vm.dismissNotesDisguise()
        assertFalse(vm.isNotesDisguiseVisible.value)
    }
}
