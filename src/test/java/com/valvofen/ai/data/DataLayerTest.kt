/*
 * Tests the data layer directly: ValvofenRepository over fresh in-memory Room databases, the 5 to
 * 6 schema migration, SessionManager's stored and normalised settings, and the SMS interval rules
 * of SosDeliveryPolicy. Every database a test opens is recorded and closed after it. eventually
 * polls a suspend read for results the repository produces in the background, such as the contact
 * backup file and the contacts restored from it.
 */
package com.valvofen.ai.data

import android.content.Context
import android.os.Environment
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.valvofen.ai.SosDeliveryPolicy
import com.valvofen.ai.data.database.Contact
import com.valvofen.ai.data.database.EvidenceLog
import com.valvofen.ai.data.database.LocationLog
import com.valvofen.ai.data.database.SuspectReport
import com.valvofen.ai.data.database.ValvofenDatabase
import com.valvofen.ai.data.database.ValvofenDatabaseMigrations
import com.valvofen.ai.data.preference.SessionManager
import com.valvofen.ai.data.repository.ValvofenRepository
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val databases = mutableListOf<ValvofenDatabase>()

    /**
     * Main-thread queries are allowed because the tests call DAOs from runBlocking on the test
     * thread.
     */
    private fun newDatabase() = Room.inMemoryDatabaseBuilder(context, ValvofenDatabase::class.java)
        .allowMainThreadQueries().build().also { databases += it }

    private fun <T> eventually(read: suspend () -> T, done: (T) -> Boolean): T = runBlocking {
        var value = read()
        // Up to 101 reads 50 ms apart, about 5 s; if the condition never holds, the last value is
        // returned so the caller's assertion fails on it.
        repeat(100) { if (done(value)) return@runBlocking value; Thread.sleep(50); value = read() }
        value
    }

    @After
    fun close() {
        databases.forEach { it.close() }
    }

    @Test
    fun contactIsListedBackedUpAndRestoredIntoAnEmptyTable() = runBlocking {
        val repository = ValvofenRepository(newDatabase(), backupDir = context.filesDir)
        repository.insertContact(Contact(name = "Asha", phone = "9876543210", email = "asha@example.com"))
        assertEquals(listOf("Asha"), repository.allContacts.first().map { it.name })
        val backup = File(context.filesDir, ".valvofen_contacts.bin")
        // The backup is written in the background, so its appearance is polled.
        assertTrue(eventually({ backup.exists() }) { it })
        assertTrue("the backup is not plain text", !backup.readText().contains("Asha"))
        assertTrue("no copy in shared storage", !File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".valvofen_contacts.bin").exists())

        // A second repository over an empty database and the same backupDir must fill its table
        // from the backup file written above.
        val restored = ValvofenRepository(newDatabase(), backupDir = context.filesDir)
        val names = eventually({ restored.allContacts.first().map { it.name } }) { it.isNotEmpty() }
        assertEquals(listOf("Asha"), names)
    }

    @Test
    fun helplinesAreSeededOncePerSeedVersion() = runBlocking {
        val session = SessionManager(context)
        session.helpResourcesSeedVersion = 0
        val database = newDatabase()
        val repository = ValvofenRepository(database, session)
        // With stored seed version 0, the first call seeds the 11 helplines.
        repository.ensureResourcesPopulated()
        val seeded = repository.allHelpResources.first()
        assertEquals(11, seeded.size)
        assertTrue(seeded.any { it.name == "National Emergency Number" && it.number == "112" })

        database.helpResourceDao().clearAllResources()
        // The seed version stored by the first call now matches, so an emptied table stays empty.
        repository.ensureResourcesPopulated()
        assertTrue("same version: not seeded again", repository.allHelpResources.first().isEmpty())

        // 3 differs from the version written by the seeding, so the next call treats the seed as
        // outdated and inserts all 11 again.
        session.helpResourcesSeedVersion = 3
        repository.ensureResourcesPopulated()
        assertEquals(11, repository.allHelpResources.first().size)
    }

    @Test
    fun sessionStartsActiveAndEndsClosedOrInterrupted() = runBlocking {
        val repository = ValvofenRepository(newDatabase())
        // startSession returns the new row id as a Long; the test compares it as an Int.
        val first = repository.startSession("Followed", "CANCEL").toInt()
        assertEquals(first, repository.activeSession.first()?.id)
        repository.closeSession(first)
        assertNull(repository.getActiveSessionOneShot())
        val second = repository.startSession("Harassment", "CANCEL").toInt()
        repository.markSessionInterrupted(second)
        // closeSession stores RESOLVED and markSessionInterrupted stores INTERRUPTED, each only
        // for its own id.
        assertEquals(mapOf(first to "RESOLVED", second to "INTERRUPTED"), repository.allSessions.first().associate { it.id to it.status })
    }

    @Test
    fun suspectReportsAreListedAndTheVaultClears() = runBlocking {
        val repository = ValvofenRepository(newDatabase())
        val sessionId = repository.startSession("Followed", "CANCEL").toInt()
        repository.insertSuspectReport(SuspectReport(sessionId = sessionId, suspectName = "Tall man", description = "Red jacket"))
        repository.insertEvidence(EvidenceLog(sessionId = sessionId, type = "AUDIO", filePath = "a.m4a", timestamp = 1L))
        repository.insertLocationLog(LocationLog(sessionId = sessionId, latitude = 12.9, longitude = 77.6, timestamp = 2L))
        assertEquals(listOf("Tall man"), repository.allSuspectReports.first().map { it.suspectName })
        assertEquals(1, repository.getReportsForSession(sessionId).first().size)

        // One call empties suspect reports, evidence and the session's location logs together.
        repository.clearAllVaultDataAndEvidences()
        assertTrue(repository.allSuspectReports.first().isEmpty())
        assertTrue(repository.allEvidence.first().isEmpty())
        assertTrue(repository.getLogsForSession(sessionId).first().isEmpty())
    }

    @Test
    fun versionFiveDatabaseUpgradesAndPassesRoomsCheck() {
        val name = "upgrade_test.db"
        // A database file left by an earlier run would already be at the current version and hide
        // the migration.
        context.deleteDatabase(name)
        Room.databaseBuilder(context, ValvofenDatabase::class.java, name).allowMainThreadQueries().build().apply {
            runBlocking { contactDao().insertContact(Contact(name = "Asha", phone = "9876543210", email = "")) }
            // Dropping sync_outbox and setting user_version to 5 makes the file look like a
            // version-5 database while keeping the contact row.
            openHelper.writableDatabase.apply {
                execSQL("DROP TABLE sync_outbox")
                version = 5
            }
            close()
        }
        // Room applies MIGRATION_5_6 on open and then checks the resulting schema against the
        // entities, so a migration that did not recreate sync_outbox exactly would fail here.
        val upgraded = Room.databaseBuilder(context, ValvofenDatabase::class.java, name)
            .addMigrations(ValvofenDatabaseMigrations.MIGRATION_5_6).allowMainThreadQueries().build()
        databases += upgraded
        // count returning 0 shows the table exists again and is empty.
        assertEquals(0, runBlocking { upgraded.syncOutboxDao().count() })
        assertEquals(6, upgraded.openHelper.readableDatabase.version)
        assertEquals(listOf("Asha"), runBlocking { upgraded.contactDao().getAllContacts().first() }.map { it.name })
    }

    @Test
    fun sessionManagerKeepsAndNormalisesItsValues() {
        SessionManager(context).apply {
            saveAuthSession("user-1", " Asha@Example.com ", "Asha", "access", "refresh")
            // 52 is read back as 45.
            smsRepeatIntervalSeconds = 52
            disguiseMode = " notes "
            // Only the photo token is set separately: effectivePhotoBotToken returns it, while the
            // audio token and the photo chat id fall back to the shared values.
            telegramBotToken = "shared-token"
            telegramChatId = "42"
            telegramBotTokenPhoto = "photo-token"
        }
        val reopened = SessionManager(context)
        assertTrue(reopened.isLoggedIn)
        assertEquals("asha@example.com", reopened.userEmail)
        assertEquals("Bearer access", reopened.getAuthHeader())
        assertEquals(45, reopened.smsRepeatIntervalSeconds)
        // Trimmed and upper-cased; an unknown mode such as calculator reads back as NONE.
        assertEquals("NOTES", reopened.disguiseMode)
        assertEquals("photo-token", reopened.effectivePhotoBotToken)
        assertEquals("shared-token", reopened.effectiveAudioBotToken)
        assertEquals("42", reopened.effectivePhotoChatId)
        reopened.disguiseMode = "calculator"
        assertEquals("NONE", reopened.disguiseMode)
        reopened.logout()
        // A new instance reads the same preferences, so logout is checked as persisted.
        assertTrue(!SessionManager(context).isLoggedIn)
    }

    @Test
    fun smsIntervalRules() {
        // 0 is raised to 30 and 10_000 capped at 600; 53 comes back as 60, while 52 became 45 in
        // the SessionManager test.
        assertEquals(30, SosDeliveryPolicy.normalizeSmsIntervalSeconds(0))
        assertEquals(60, SosDeliveryPolicy.normalizeSmsIntervalSeconds(53))
        assertEquals(600, SosDeliveryPolicy.normalizeSmsIntervalSeconds(10_000))
        assertEquals(90_000L, SosDeliveryPolicy.smsIntervalMillis(90))
        // Whole minutes drop the seconds part, and values under a minute show seconds only.
        assertEquals("1 min 30 sec", SosDeliveryPolicy.formatSmsInterval(90))
        assertEquals("2 min", SosDeliveryPolicy.formatSmsInterval(120))
        assertEquals("30 sec", SosDeliveryPolicy.formatSmsInterval(30))
    }
}
