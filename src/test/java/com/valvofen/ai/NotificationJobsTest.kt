/*
 * Robolectric tests drive the standby and emergency services, the notification action receiver,
 * the network monitor and the announcement messaging service directly, with no activity on screen.
 * Each test starts from freshStart and builds the user, permission and session state it needs.
 * Robolectric does not run a started service by itself, so the tests take the intent the app asked
 * to start and feed it to a ServiceController. Every such controller goes into the services list
 * so the @After step can destroy it. Results are read from the notification manager shadow, the
 * started-activity and started-service queues, toasts and the Room database.
 */
package com.valvofen.ai

import android.app.NotificationManager
import android.content.Intent
import android.hardware.Camera
import android.os.Looper
import android.view.Surface
import com.google.firebase.messaging.RemoteMessage
import com.valvofen.ai.AppTestSupport.app
import com.valvofen.ai.AppTestSupport.freshStart
import com.valvofen.ai.AppTestSupport.grantPermissions
import com.valvofen.ai.AppTestSupport.setOnline
import com.valvofen.ai.AppTestSupport.signedInUser
import com.valvofen.ai.data.database.ValvofenDatabase
import com.valvofen.ai.data.preference.SessionManager
import com.valvofen.ai.data.repository.ValvofenRepository
import com.valvofen.ai.notification.AnnouncementMessagingService
import com.valvofen.ai.notification.ValvofenNotificationActionReceiver
import com.valvofen.ai.notification.ValvofenStandbyService
import com.valvofen.ai.util.NetworkMonitor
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
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowToast

/** Standby, the notification actions, the network monitor and announcements (J10, J11, J27, J28). */
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    /**
     * Controllers collected here are destroyed after each test, so a service left running does not
     * carry over into the next test.
     */
    private val services = mutableListOf<ServiceController<*>>()
    private val db get() = ValvofenDatabase.getDatabase(app)
    /**
     * A getter, so each use reads the notification manager shadow afresh; notifications are looked
     * up by id, so the latest posting under an id is the one read.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() = freshStart()

    @After
    fun stopServices() {
        services.forEach { it.destroy() }
        // Camera info added through ShadowCamera is cleared here so the back camera registered in
        // one test does not stay registered for the next.
        ShadowCamera.clearCameraInfo()
    }

    /** An active session with the emergency service running for it. */
    private fun runningSos(): ServiceController<ValvofenEmergencyService> {
        // startSession returns the new row id as a Long, and the emergency service takes it as an
        // Int.
        val id = runBlocking { ValvofenRepository(db, SessionManager(app)).startSession("Test", "") }.toInt()
        assertTrue(ValvofenEmergencyService.startService(app, id, "Test"))
        return startedService(ValvofenEmergencyService::class.java, services)
    }

    /**
     * Titles of the standby notification's actions, in the order they were added; the tests
     * compare them as whole lists.
     */
    private fun standbyActions() =
        notifications.getNotification(ValvofenStandbyService.NOTIFICATION_ID).actions.map { it.title.toString() }

    @Test
    fun standbyStartsOnlyForAnEnabledOnboardedUserAndOffersWhatFits() {
        // No signed-in user yet, so start refuses; the next two calls refuse a user who is not
        // onboarded and then one whose account is disabled.
        assertFalse(ValvofenStandbyService.start(app))
        signedInUser(onboarded = false)
        assertFalse(ValvofenStandbyService.start(app))
        signedInUser(enabled = false)
        assertFalse(ValvofenStandbyService.start(app))

        signedInUser()
        assertTrue(ValvofenStandbyService.start(app))
        val standby = startedService(ValvofenStandbyService::class.java, services)
        // Without location permission the only action offered is Fix.
        assertEquals("blocked without location", listOf("Fix"), standbyActions())
        grantPermissions()
        // Replaying a start command after the grant makes the notification offer SOS and Fake call
        // instead of Fix.
        standby.startCommand(0, 2)
        assertEquals(listOf("SOS", "Fake call"), standbyActions())

        runningSos()
        // A freshly created standby service, given no start command, already offers only Open
        // while an SOS session is running.
        services += Robolectric.buildService(ValvofenStandbyService::class.java).create()
        assertEquals(listOf("Open"), standbyActions())
    }

    @Test
    fun notificationActionsDoTheirWork() {
        val receiver = ValvofenNotificationActionReceiver()
        fun send(action: String) = receiver.onReceive(app, Intent(action))
        fun openedWith(extra: String) = shadowOf(app).nextStartedActivity.let {
            it.component?.className == MainActivity::class.java.name && it.getBooleanExtra(extra, false)
        }
        send(ValvofenNotificationActionReceiver.ACTION_START_SOS)
        assertTrue(openedWith("TRIGGER_SOS_FROM_NOTIFICATION"))
        send(ValvofenNotificationActionReceiver.ACTION_FAKE_CALL)
        assertTrue(openedWith("OPEN_FAKE_CALL"))

        send(ValvofenNotificationActionReceiver.ACTION_SYNC_LOCATION)
        // The toast is posted through the main looper, so the looper has to be idled before the
        // latest toast can be read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Start SOS first", ShadowToast.getTextOfLatestToast())
        // With no active session the sync is refused before any service is started.
        assertNull(shadowOf(app).nextStartedService)

        grantPermissions()
        simulateFix()
        // a back camera whose sensor sits at 90°, on a display turned to landscape
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        val emergency = runningSos()
        val sessionId = runBlocking { db.emergencySessionDao().getActiveSessionOneShot() }!!.id
        val logs = { runBlocking { db.locationLogDao().getLogsForSession(sessionId).first() }.size }
        // The emergency service writes a first location log on its own; the count taken after it
        // is the baseline for the requested sync.
        until("first location log") { logs() >= 1 }
        val before = logs()
        send(ValvofenNotificationActionReceiver.ACTION_SYNC_LOCATION)
        val sync = shadowOf(app).nextStartedService
        assertEquals(ValvofenNotificationActionReceiver.ACTION_SYNC_LOCATION, sync.action)
        // The receiver only asks for the service to start, so the captured intent is handed to the
        // running controller as start id 2.
        emergency.withIntent(sync).startCommand(0, 2)
        until("location synced") { logs() > before }
        send(ValvofenNotificationActionReceiver.ACTION_CAPTURE_PHOTO)
        shadowOf(app).nextStartedService.let {
            assertEquals(ValvofenEmergencyService::class.java.name, it.component?.className)
            assertEquals(ValvofenNotificationActionReceiver.ACTION_CAPTURE_PHOTO, it.action)
            emergency.withIntent(it).startCommand(0, 3)
        }
        val photos = { runBlocking { db.evidenceLogDao().getAllEvidence().first() }.count { it.type == "PHOTO" } }
        until("photo taken on request") { photos() >= 2 }
        // The rotation parameter is a string; a back camera whose sensor sits at 90° on a display
        // turned by 90° gives 90 − 90 = 0.
        assertEquals("landscape needs no turn", "0", Camera.open(0).parameters.get("rotation"))

        send(ValvofenNotificationActionReceiver.ACTION_STOP_SOS)
        until("service stopped") { shadowOf(app).nextStoppedService?.component?.className == ValvofenEmergencyService::class.java.name }
        // Stopping from the notification leaves the session with status INTERRUPTED, and it is the
        // only session in the database.
        assertEquals("INTERRUPTED", runBlocking { db.emergencySessionDao().getAllSessions().first() }.single().status)
    }

    @Test
    fun networkMonitorFollowsTheReportedConnectivity() {
        setOnline(false)
        val monitor = NetworkMonitor(app)
        // Created while offline, the monitor starts false and then follows each later setOnline
        // call.
        assertFalse(monitor.isOnline.value)
        setOnline(true)
        assertTrue(monitor.isOnline.value)
        // A monitor built while the device is online starts true.
        assertTrue(NetworkMonitor(app).isOnline.value)
        setOnline(false)
        assertFalse(monitor.isOnline.value)
    }

    @Test
    fun announcementsShowOnlyWhenOnAndOpenOnlyHttpsLinks() {
        grantPermissions()
        val service = Robolectric.buildService(AnnouncementMessagingService::class.java).create().get()
        fun message(id: String, link: String) = RemoteMessage.Builder("valvofen@fcm.googleapis.com").setData(
            mapOf("announcement_id" to id, "announcement_title" to "Update", "announcement_body" to "New helplines", "target_url" to link)
        ).build()
        // Notifications are posted under the hash code of announcement_id, so each id finds its
        // own notification.
        fun opens(id: String) = shadowOf(notifications.getNotification(id.hashCode()).contentIntent).savedIntent

        SessionManager(app).announcementsEnabled = false
        service.onMessageReceived(message("a0", "https://valvofen.example/news"))
        // With announcements switched off, the message posts nothing.
        assertEquals(0, notifications.size())

        SessionManager(app).announcementsEnabled = true
        service.onMessageReceived(message("a1", "https://valvofen.example/news"))
        service.onMessageReceived(message("a2", "http://valvofen.example/news"))
        assertEquals(2, notifications.size())
        assertEquals(Intent.ACTION_VIEW, opens("a1").action)
        assertEquals("https://valvofen.example/news", opens("a1").dataString)
        // The https link gets an ACTION_VIEW for its URL, while the http one is not opened and
        // that notification opens MainActivity instead.
        assertEquals(MainActivity::class.java.name, opens("a2").component?.className)
    }
}
