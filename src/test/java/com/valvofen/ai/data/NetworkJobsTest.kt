package com.valvofen.ai.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.valvofen.ai.data.access.AccountAccessGate
import com.valvofen.ai.data.access.AccountAccessStatus
import com.valvofen.ai.data.api.AuthOutcome
import com.valvofen.ai.data.api.ProfileSetupOutcome
import com.valvofen.ai.data.api.SupabaseClient
import com.valvofen.ai.data.api.TelegramBotSender
import com.valvofen.ai.data.database.LocationLog
import com.valvofen.ai.data.database.ValvofenDatabase
import com.valvofen.ai.data.preference.SessionManager
import com.valvofen.ai.data.repository.ValvofenRepository
import com.valvofen.ai.stubs.SupabaseStandIn
import com.valvofen.ai.stubs.TelegramStandIn
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs that cross the network, run through the stand-ins of stubs/ as the app's data layer calls them. */
@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val session = SessionManager(context)
    /**
     * SupervisorJob keeps one failed flush from cancelling the scope and its other children; IO
     * keeps network and database work off the test thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var database: ValvofenDatabase

    @Before
    fun startStandIns() {
        // start then reset, so rows, users and failure switches from earlier tests are gone.
        SupabaseStandIn.start(); SupabaseStandIn.reset()
        TelegramStandIn.start(); TelegramStandIn.reset()
        database = Room.inMemoryDatabaseBuilder(context, ValvofenDatabase::class.java).allowMainThreadQueries().build()
    }

    @After
    fun close() = database.close()

    /** Signs up through SupabaseClient and keeps the session as the app does; returns the user id. */
    private fun signUp(email: String = "asha@example.com"): String = runBlocking {
        val response = (SupabaseClient.registerUser("Asha", email, "s3cret-pass") as AuthOutcome.Session).response
        // The user id and access token must be present for later calls; the !! makes a missing one
        // fail the test at once.
        session.saveAuthSession(response.user!!.id!!, response.user!!.email, "Asha", response.accessToken!!, response.refreshToken)
        response.user!!.id!!
    }

    /** Waits for the repository's background flushes. */
    private fun settle() = runBlocking { scope.coroutineContext.job.children.forEach { it.join() } }

    @Test
    fun authCallsGetSessionsAndTheirErrors() = runBlocking {
        val userId = signUp()
        assertEquals(AuthOutcome.EmailAlreadyRegistered, SupabaseClient.registerUser("Asha", "asha@example.com", "s3cret-pass"))
        // abc12 has five characters, too short for sign-up.
        assertEquals(AuthOutcome.WeakPassword, SupabaseClient.registerUser("Ravi", "ravi@example.com", "abc12"))
        assertEquals(AuthOutcome.InvalidCredentials, SupabaseClient.loginUser("asha@example.com", "wrong-pass"))
        val login = (SupabaseClient.loginUser("asha@example.com", "s3cret-pass") as AuthOutcome.Session).response
        assertEquals("Asha", login.user?.userMetadata?.name)

        val refreshed = SupabaseClient.refreshSession(login.refreshToken!!)!!
        // A refresh must hand out a new access token, not the old one.
        assertNotEquals(login.accessToken, refreshed.accessToken)

        // The email is stored lower-cased, and a token the server did not issue gives Unauthorized
        // without adding a row.
        assertEquals(ProfileSetupOutcome.Complete, SupabaseClient.ensureProfile(userId, "Asha@example.com", "Asha", "Bearer ${refreshed.accessToken}"))
        assertEquals(ProfileSetupOutcome.Unauthorized, SupabaseClient.ensureProfile(userId, "asha@example.com", "Asha", "Bearer forged"))
        assertEquals(listOf("asha@example.com"), SupabaseStandIn.rows("valvofen_users").map { it["email"] })
    }

    @Test
    fun accountIsDisabledUntilTheAdminEnablesIt() = runBlocking {
        val userId = signUp()
        val gate = AccountAccessGate(context)
        // A newly signed-up account reads as DISABLED until SupabaseStandIn.enableAccount turns it
        // on.
        assertEquals(AccountAccessStatus.DISABLED, gate.refresh())
        SupabaseStandIn.enableAccount(userId)
        assertEquals(AccountAccessStatus.ENABLED, gate.refresh())
        assertTrue(gate.isKnownEnabled())
    }

    @Test
    fun unreachableServerGivesUnavailableButKeepsAStoredDisabled() = runBlocking {
        signUp()
        val gate = AccountAccessGate(context)
        SupabaseStandIn.unreachable = true
        // With nothing stored yet and the server down, the gate can only answer UNAVAILABLE.
        assertEquals(AccountAccessStatus.UNAVAILABLE, gate.refresh())
        SupabaseStandIn.unreachable = false
        assertEquals(AccountAccessStatus.DISABLED, gate.refresh())
        SupabaseStandIn.unreachable = true
        // Once DISABLED has been read from the server, an outage returns that stored answer
        // instead of UNAVAILABLE, and a new gate starts from it.
        assertEquals(AccountAccessStatus.DISABLED, gate.refresh())
        assertEquals(AccountAccessStatus.DISABLED, AccountAccessGate(context).status.value)
    }

    @Test
    fun queuedRowsReachTheServerAndLeaveTheQueue() = runBlocking {
        val userId = signUp()
        val repository = ValvofenRepository(database, session, scope)
        // settle after each step so each queued write is flushed before the next one is queued.
        settle()
        val id = repository.startSession("Followed", "CANCEL").toInt()
        settle()
        repository.closeSession(id)
        settle()
        repeat(5) { repository.insertLocationLog(LocationLog(sessionId = id, latitude = 12.9, longitude = 77.6, timestamp = 2L + it)) }
        settle()

        assertEquals(0, repository.pendingSyncCount())
        val row = SupabaseStandIn.rows("valvofen_emergency_sessions").single()
        // The locally closed session reaches the server with status STOPPED and a positive
        // end_time, keyed by the local id as client_session_id and by the signed-in user.
        assertEquals(listOf(id.toString(), userId, "Followed", "STOPPED"), listOf(row["client_session_id"], row["auth_user_id"], row["title"], row["status"]))
        assertTrue((row["end_time"] as Long) > 0)
        val logs = SupabaseStandIn.rows("valvofen_location_logs")
        assertEquals("each queued row is sent once", 5, logs.size)
        val log = logs.first()
        // Each location row carries the user id from the stored session.
        assertEquals(listOf(12.9, 77.6, userId), listOf(log["latitude"], log["longitude"], log["auth_user_id"]))
    }

    @Test
    fun refusedRowIsKeptAndRetriedAfterItsBackoff() = runBlocking {
        signUp()
        val repository = ValvofenRepository(database, session, scope)
        settle()
        SupabaseStandIn.failWrites("valvofen_location_logs")
        val before = System.currentTimeMillis()
        repository.insertLocationLog(LocationLog(sessionId = 1, latitude = 12.9, longitude = 77.6, timestamp = 2L))
        settle()

        // Long.MAX_VALUE as the current time makes any row ready whatever its backoff; single
        // asserts the refused write is the only queued row.
        val queued = database.syncOutboxDao().nextReady(Long.MAX_VALUE, 10).single()
        assertEquals(1, queued.attemptCount)
        // The first refusal records one attempt and puts the next one at least 15 000 ms after the
        // time taken before the insert.
        assertTrue(queued.nextAttemptAt >= before + 15_000)
        SupabaseStandIn.failWrites("valvofen_location_logs", on = false)
        repository.flushPendingSync()
        // flushPendingSync skips rows whose nextAttemptAt is still ahead, even though the server
        // accepts writes again.
        assertEquals("not sent again before its time", 1, repository.pendingSyncCount())

        // Keeps the attempt count and last error and only moves nextAttemptAt to 0.
        database.syncOutboxDao().scheduleRetry(queued.id, queued.attemptCount, 0L, queued.lastError) // its time has come
        repository.flushPendingSync()
        assertEquals(0, repository.pendingSyncCount())
        assertEquals(1, SupabaseStandIn.rows("valvofen_location_logs").size)
    }

    @Test
    fun telegramDeliversMessagesPinsAndFiles() {
        TelegramStandIn.registerBot("123:abc")
        assertTrue(TelegramBotSender.sendMessage("123:abc", "42", "*SOS* Asha needs help"))
        assertTrue(TelegramBotSender.sendLocationPin("123:abc", "42", 12.9, 77.6, 25f))
        val photo = File(context.cacheDir, "front.jpg").apply { writeBytes(ByteArray(2048)) }
        assertTrue(TelegramBotSender.sendPhoto("123:abc", "42", photo, "SOS front camera"))
        val audio = File(context.cacheDir, "chunk.m4a").apply { writeBytes(ByteArray(4096)) }
        assertTrue(TelegramBotSender.sendAudio("123:abc", "42", audio, "SOS audio"))

        val got = TelegramStandIn.received("42")
        // Deliveries arrive in call order, each tagged with its kind.
        assertEquals(listOf("message", "location", "photo", "audio"), got.map { it.kind })
        assertEquals("*SOS* Asha needs help", got[0].text)
        // The 25f accuracy is expected back as the Double 25.0.
        assertEquals(listOf(12.9, 77.6, 25.0), listOf(got[1].latitude, got[1].longitude, got[1].accuracy))
        // The photo and audio arrive with the byte counts written: 2 048 and 4 096.
        assertEquals(listOf(2048L, 4096L), got.drop(2).map { it.fileSize })
    }

    @Test
    fun telegramRefusesAnUnknownToken() {
        assertFalse(TelegramBotSender.sendMessage("999:unknown", "42", "hello"))
        assertFalse(TelegramBotSender.sendLocationPin("999:unknown", "42", 12.9, 77.6, 25f))
        // An unregistered token makes each send return false, and nothing reaches the chat.
        assertTrue(TelegramStandIn.received("42").isEmpty())
    }
}
