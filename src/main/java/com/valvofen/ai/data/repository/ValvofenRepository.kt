/*
 * Stores emergency-safety data in the local database, mirrors selected writes to a cloud backend
 * through a durable outbox, and keeps an on-disk backup of the contact list. Each session,
 * location, evidence, suspect-report or delivery-event write lands locally first where a DAO row
 * exists. When the cloud client is configured and the user is known, the write is also serialized
 * to JSON as an outbox row, and a flush is launched. Flushes run one at a time under a
 * process-wide mutex, upload up to twenty due rows, delete delivered ones and push failed ones
 * back with capped exponential backoff. Contact edits schedule a rewrite of the backup file, which
 * is read back at construction only when the contacts table is empty.
 */
package com.valvofen.ai.data.repository

import android.util.Base64
import com.valvofen.ai.data.api.SupabaseClient
import com.valvofen.ai.data.database.Contact
import com.valvofen.ai.data.database.EmergencySession
import com.valvofen.ai.data.database.EvidenceLog
import com.valvofen.ai.data.database.HelpResource
import com.valvofen.ai.data.database.LocationLog
import com.valvofen.ai.data.database.ValvofenDatabase
import com.valvofen.ai.data.database.SuspectReport
import com.valvofen.ai.data.database.SyncOutbox
import com.valvofen.ai.data.preference.SessionManager
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * With a null sessionManager no write is ever queued for the cloud and no flush gets past its
 * token check, and help resources are reseeded on every call. The default scope uses a
 * SupervisorJob, so one failed launch does not cancel the others.
 */
class ValvofenRepository(
    private val database: ValvofenDatabase,
    private val sessionManager: SessionManager? = null,
    private val externalScope: kotlinx.coroutines.CoroutineScope = kotlinx.coroutines.CoroutineScope(Dispatchers.IO + kotlinx.coroutines.SupervisorJob()),
    // Folder for the contact backup; without one no backup is written or restored.
    private val backupDir: File? = null
) {
    /**
     * Unlike the other DAOs this one is visible to the rest of the module, so contacts can be
     * changed there without triggering a backup.
     */
    internal val contactDao = database.contactDao()
    private val sessionDao = database.emergencySessionDao()
    private val locationLogDao = database.locationLogDao()
    private val evidenceLogDao = database.evidenceLogDao()
    private val suspectReportDao = database.suspectReportDao()
    private val helpResourceDao = database.helpResourceDao()
    private val syncOutboxDao = database.syncOutboxDao()
    /**
     * These values are shared by every repository instance in the process.
     */
    companion object {
        // Compared with the version saved in sessionManager; raising it makes the next
        // ensureResourcesPopulated call wipe and reseed the table.
        private const val HELP_RESOURCES_VERSION = 11
        private const val OUTBOX_BATCH_SIZE = 20
        // First retry delay; it doubles per failed attempt until OUTBOX_MAX_BACKOFF_MS, 15
        // minutes, caps it.
        private const val OUTBOX_BASE_BACKOFF_MS = 15_000L
        private const val OUTBOX_MAX_BACKOFF_MS = 15L * 60L * 1000L
        // Lives in the companion so that two repository instances still cannot flush concurrently.
        private val outboxFlushLock = Mutex()
    }

    /**
     * Runs in the background at construction. Because any restore error is caught and logged, the
     * flush of rows left from an earlier run still happens.
     */
    init {
        externalScope.launch(Dispatchers.IO) {
            try {
                val count = contactDao.getContactsCount()
                // A backup is applied only to an empty table, so it never duplicates or overwrites
                // contacts that are already stored.
                if (count == 0) {
                    restoreContactsFromBackup()
                }
            } catch (e: Exception) {
                android.util.Log.e("ValvofenRepository", "Error on init: ${e.message}")
            }
            flushPendingSync()
        }
    }

    /**
     * backupContacts reads just the first emission of this flow as a snapshot of the table.
     */
    val allContacts: Flow<List<Contact>> = contactDao.getAllContacts()

    /**
     * The backup is launched, not awaited, so this returns before the file is written; the same
     * holds for update and delete.
     */
    suspend fun insertContact(contact: Contact) {
        contactDao.insertContact(contact)
        backupContacts()
    }

    suspend fun updateContact(contact: Contact) {
        contactDao.updateContact(contact)
        backupContacts()
    }

    suspend fun deleteContact(contact: Contact) {
        contactDao.deleteContact(contact)
        backupContacts()
    }

    suspend fun getContactsCount(): Int = contactDao.getContactsCount()

    val allSessions: Flow<List<EmergencySession>> = sessionDao.getAllSessions()
    val activeSession: Flow<EmergencySession?> = sessionDao.getActiveSession()

    suspend fun getActiveSessionOneShot(): EmergencySession? = sessionDao.getActiveSessionOneShot()

    /**
     * Returns the new local row id, which also becomes the cloud row's client_session_id as a
     * string. A cloud row is queued only when the auth header, user id and email are all
     * non-blank, so a user without an email gets a local-only session.
     */
    suspend fun startSession(title: String, safeWord: String, fakeCallScheduled: Boolean = false, fakeCallTime: Long = 0L): Long {
        val newSession = EmergencySession(
            title = title,
            startTime = System.currentTimeMillis(),
            status = "ACTIVE",
            safeWord = safeWord,
            fakeCallScheduled = fakeCallScheduled,
            fakeCallTime = fakeCallTime
        )
        val id = sessionDao.insertSession(newSession)
        
        // Queue cloud sync if configured and user is logged in
        val token = sessionManager?.getAuthHeader()
        val authUserId = sessionManager?.userId
        val authEmail = sessionManager?.userEmail
        if (SupabaseClient.isConfigured() && !token.isNullOrBlank() && !authUserId.isNullOrBlank() && !authEmail.isNullOrBlank()) {
            val logData = mapOf(
                "client_session_id" to id.toString(),
                "auth_user_id" to authUserId,
                "email" to authEmail,
                "title" to title,
                "start_time" to newSession.startTime,
                "status" to "ACTIVE"
            )
            // The session number is sent as text here; later updates refer to it by the same
            // client_session_id.
            enqueueInsert("valvofen_emergency_sessions", logData)
        }
        return id
    }

    /**
     * Only status and endTime reach the cloud. An id of 0 or less marks a session that was never
     * stored, so it is skipped.
     */
    suspend fun updateSession(session: EmergencySession) {
        sessionDao.updateSession(session)
        
        // Queue cloud sync if configured and user is logged in
        val token = sessionManager?.getAuthHeader()
        if (SupabaseClient.isConfigured() && !token.isNullOrBlank() && session.id > 0) {
            enqueueSessionUpdate(session.id.toLong(), session.status, session.endTime)
        }
    }

    /**
     * The cloud copy always receives the status STOPPED; the local status is whatever the DAO's
     * closeSession sets.
     */
    suspend fun closeSession(sessionId: Int) {
        sessionDao.closeSession(sessionId, System.currentTimeMillis())
        
        // Queue cloud sync if configured and user is logged in
        val token = sessionManager?.getAuthHeader()
        if (SupabaseClient.isConfigured() && !token.isNullOrBlank() && sessionId > 0) {
            enqueueSessionUpdate(sessionId.toLong(), "STOPPED", System.currentTimeMillis())
        }
    }

    suspend fun markSessionInterrupted(sessionId: Int) {
        // Returns before any local or cloud write, so an unsaved session is left untouched in both
        // places.
        if (sessionId <= 0) return
        val now = System.currentTimeMillis()
        sessionDao.markSessionInterrupted(sessionId, now)
        val token = sessionManager?.getAuthHeader()
        if (SupabaseClient.isConfigured() && !token.isNullOrBlank()) {
            enqueueSessionUpdate(sessionId.toLong(), "INTERRUPTED", now)
        }
    }

    // Location logs
    fun getLogsForSession(sessionId: Int): Flow<List<LocationLog>> = locationLogDao.getLogsForSession(sessionId)
    val latestLocation: Flow<LocationLog?> = locationLogDao.getLatestLocation()

    /**
     * The cloud gate checks only the user id, not the auth header; the queued row waits until a
     * flush finds a token.
     */
    suspend fun insertLocationLog(log: LocationLog) {
        locationLogDao.insertLog(log)
        
        // Queue cloud sync if configured and user is logged in
        if (SupabaseClient.isConfigured() && !sessionManager?.userId.isNullOrBlank()) {
            // session_id and client_session_id carry the same local number, as an integer and as
            // text.
            val logData = mapOf(
                "session_id" to log.sessionId,
                "client_session_id" to log.sessionId.toString(),
                "latitude" to log.latitude,
                "longitude" to log.longitude,
                "timestamp" to log.timestamp,
                "address" to log.address,
                "user_id" to (sessionManager?.userId ?: ""),
                "auth_user_id" to (sessionManager?.userId ?: "")
            )
            enqueueInsert("valvofen_location_logs", logData)
        }
    }

    // Evidence logs
    val allEvidence: Flow<List<EvidenceLog>> = evidenceLogDao.getAllEvidence()
    fun getEvidenceForSession(sessionId: Int): Flow<List<EvidenceLog>> = evidenceLogDao.getEvidenceForSession(sessionId)

    /**
     * Evidence reaches the cloud as metadata; the payload holds the file path, not file content.
     */
    suspend fun insertEvidence(evidence: EvidenceLog) {
        evidenceLogDao.insertEvidence(evidence)
        
        // Queue cloud sync if configured and user is logged in
        if (SupabaseClient.isConfigured() && !sessionManager?.userId.isNullOrBlank()) {
            val evidenceData = mapOf(
                "session_id" to evidence.sessionId,
                "client_session_id" to evidence.sessionId.toString(),
                "type" to evidence.type,
                "file_path" to evidence.filePath,
                "timestamp" to evidence.timestamp,
                "note_content" to evidence.noteContent,
                "user_id" to (sessionManager?.userId ?: ""),
                "auth_user_id" to (sessionManager?.userId ?: "")
            )
            enqueueInsert("valvofen_evidence_logs", evidenceData)
        }
    }

    /**
     * Writes nothing locally; the event exists only as an outbox row, so it is dropped when the
     * cloud is off, no user is known, or sessionId is 0 or less.
     */
    suspend fun recordDeliveryEvent(sessionId: Int, channel: String, status: String, eventType: String) {
        val authUserId = sessionManager?.userId
        if (SupabaseClient.isConfigured() && !authUserId.isNullOrBlank() && sessionId > 0) {
            enqueueInsert(
                "valvofen_delivery_events",
                mapOf(
                    "auth_user_id" to authUserId,
                    "client_session_id" to sessionId.toString(),
                    "channel" to channel,
                    "status" to status,
                    "event_type" to eventType,
                    "event_time" to System.currentTimeMillis()
                )
            )
        }
    }

    /**
     * Local delete only; any row already queued or uploaded for this evidence stays.
     */
    suspend fun deleteEvidence(evidence: EvidenceLog) {
        evidenceLogDao.deleteEvidence(evidence)
    }

    /**
     * Clears evidence, locations and suspect reports; contacts, sessions, help resources and
     * queued outbox rows remain.
     */
    suspend fun clearAllVaultDataAndEvidences() {
        evidenceLogDao.deleteAllEvidence()
        locationLogDao.deleteAllLocationLogs()
        suspectReportDao.deleteAllReports()
    }

    // Suspect reports
    val allSuspectReports: Flow<List<SuspectReport>> = suspectReportDao.getAllReports()
    fun getReportsForSession(sessionId: Int): Flow<List<SuspectReport>> = suspectReportDao.getReportsForSession(sessionId)

    suspend fun insertSuspectReport(report: SuspectReport) {
        suspectReportDao.insertReport(report)
        
        // Queue suspect profile metadata for cloud sync if configured and user is logged in
        if (SupabaseClient.isConfigured() && !sessionManager?.userId.isNullOrBlank()) {
            // photo_paths and voice_note_path go up as stored strings, alongside counts and flags
            // describing them.
            val suspectData = mapOf(
                "session_id" to report.sessionId,
                "client_session_id" to report.sessionId.toString(),
                "suspect_name" to report.suspectName,
                "description" to report.description,
                "clothing" to report.clothing,
                "distinct_features" to report.distinctFeatures,
                "approx_age" to report.approxAge,
                "height" to report.height,
                "skin_tone" to report.skinTone,
                "vehicle" to report.vehicle,
                "location" to report.location,
                "photos_count" to report.photosCount,
                "has_voice_note" to report.hasVoiceNote,
                "share_on_sos" to report.shareOnSos,
                "timestamp" to report.timestamp,
                "photo_paths" to report.photoPaths,
                "voice_note_path" to report.voiceNotePath,
                "user_id" to (sessionManager?.userId ?: ""),
                "auth_user_id" to (sessionManager?.userId ?: "")
            )
            enqueueInsert("valvofen_suspect_reports", suspectData)
        }
    }

    suspend fun deleteSuspectReport(report: SuspectReport) {
        suspectReportDao.deleteReport(report)
    }

    /**
     * Counts every outbox row, including rows still waiting out a backoff delay.
     */
    suspend fun pendingSyncCount(): Int = syncOutboxDao.count()

    private suspend fun enqueueInsert(table: String, data: Map<String, Any?>) {
        enqueueOutbox(operation = "INSERT", targetTable = table, data = data)
    }

    private suspend fun enqueueSessionUpdate(sessionId: Long, status: String, endTime: Long) {
        enqueueOutbox(
            operation = "UPDATE_SESSION",
            targetTable = "valvofen_emergency_sessions",
            data = mapOf("client_session_id" to sessionId, "status" to status, "end_time" to endTime)
        )
    }

    /**
     * The row is saved before the flush is launched, so a payload survives a crash or an offline
     * period and is retried by a later flush or at the next construction.
     */
    private suspend fun enqueueOutbox(operation: String, targetTable: String, data: Map<String, Any?>) {
        val item = SyncOutbox(
            operation = operation,
            targetTable = targetTable,
            payloadJson = JSONObject(data).toString(),
            createdAt = System.currentTimeMillis()
        )
        syncOutboxDao.enqueue(item)
        externalScope.launch { flushPendingSync() }
    }

    // One flush at a time across the app, so no two read the same ready rows and upload them twice.
    suspend fun flushPendingSync(): Unit = outboxFlushLock.withLock {
        // Read once, so all rows in this batch are sent with the same header.
        val token = sessionManager?.getAuthHeader().orEmpty()
        // Returning here leaves every row queued unchanged, with no attempt counted.
        if (!SupabaseClient.isConfigured() || token.isBlank()) return

        // Only rows whose retry time has passed, at most twenty; anything beyond waits for the
        // next flush, which comes with the next enqueue or construction.
        val items = syncOutboxDao.nextReady(System.currentTimeMillis(), OUTBOX_BATCH_SIZE)
        for (item in items) {
            // A row whose JSON cannot be parsed is backed off like a failed delivery rather than
            // deleted.
            val payload = try {
                jsonToMap(JSONObject(item.payloadJson))
            } catch (e: Exception) {
                scheduleOutboxRetry(item, "Invalid queued payload")
                continue
            }

            // An unknown operation yields false and is therefore retried with backoff
            // indefinitely.
            val delivered = when (item.operation) {
                "INSERT" -> SupabaseClient.insertLogSafe(item.targetTable, payload, token)
                "UPDATE_SESSION" -> {
                    // A missing key gives "null", which does not parse, so the id becomes -1 and
                    // the end time 0.
                    val clientSessionId = payload["client_session_id"].toString().toLongOrNull() ?: -1L
                    SupabaseClient.updateEmergencySession(
                        clientSessionId,
                        payload["status"].toString(),
                        payload["end_time"].toString().toLongOrNull() ?: 0L,
                        token
                    )
                }
                else -> false
            }

            // Rows are deleted one by one after each success, so a failure midway keeps only the
            // undelivered rows.
            if (delivered) {
                syncOutboxDao.delete(item.id)
            } else {
                scheduleOutboxRetry(item, "Cloud delivery unavailable")
            }
        }
    }

    /**
     * Worked delays: attemptCount 0 waits 15 s, 1 waits 30 s, 2 waits 60 s, 5 waits 480 s. From 6
     * on, the shift stays at 6 and gives 960000 ms, which the cap lowers to 900000 ms.
     */
    private suspend fun scheduleOutboxRetry(item: SyncOutbox, error: String) {
        val nextAttempt = item.attemptCount + 1
        // Exponential backoff, capped at OUTBOX_MAX_BACKOFF_MS
        val delayMs = (OUTBOX_BASE_BACKOFF_MS * (1L shl min(nextAttempt - 1, 6))).coerceAtMost(OUTBOX_MAX_BACKOFF_MS)
        syncOutboxDao.scheduleRetry(
            id = item.id,
            attemptCount = nextAttempt,
            nextAttemptAt = System.currentTimeMillis() + delayMs,
            lastError = error
        )
    }

    /**
     * Payloads are rebuilt into plain maps so that nested JSON reaches the client as Kotlin maps
     * and lists.
     */
    private fun jsonToMap(json: JSONObject): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            map[key] = jsonValue(json.get(key))
        }
        return map
    }

    /**
     * Recurses into arrays and objects; other values such as strings, numbers and booleans are
     * returned as parsed.
     */
    private fun jsonValue(value: Any): Any? {
        return when (value) {
            is JSONArray -> List(value.length()) { index -> jsonValue(value.get(index)) }
            is JSONObject -> jsonToMap(value)
            else -> value
        }
    }

    // Help resources
    val allHelpResources: Flow<List<HelpResource>> = helpResourceDao.getAllResources()

    /**
     * Runs the full reseed whenever the stored version differs, whether it is older or newer.
     */
    suspend fun ensureResourcesPopulated() {
        val currentVersion = sessionManager?.helpResourcesSeedVersion ?: 0
        if (currentVersion == HELP_RESOURCES_VERSION) return

        // Wiping first keeps resources from an older seed from surviving next to the new list.
        helpResourceDao.clearAllResources()

        val initialResources = listOf(
            HelpResource(category = "POLICE", name = "National Emergency Number", number = "112", description = "All-in-one emergency response service - Active All India"),
            HelpResource(category = "WOMEN_HELPLINE", name = "Women Helpline (General)", number = "1091", description = "24/7 support for women in distress - Active All India"),
            HelpResource(category = "WOMEN_HELPLINE", name = "Woman Abuse Support Helpline", number = "181", description = "Socio-legal & psycho-social abuse support - Active All India"),
            HelpResource(category = "WOMEN_HELPLINE", name = "Woman Crisis Helpline", number = "112", description = "Immediate crisis intervention for women - Active All India"),
            HelpResource(category = "WOMEN_HELPLINE", name = "Women Support Helpline", number = "1091", description = "National women protection and guidance cell - Active All India"),
            HelpResource(category = "WOMEN_HELPLINE", name = "Woman Abuse & Distress Helpline", number = "181", description = "National cell for domestic abuse assistance - Active All India"),
            HelpResource(category = "WOMEN_HELPLINE", name = "Woman Support and Welfare Helpline", number = "1098", description = "National child and woman safety line - Active All India"),
            HelpResource(category = "MEDICAL", name = "Ambulance Services", number = "102", description = "National medical emergency transportation - Active All India"),
            HelpResource(category = "POLICE", name = "Police Helpline", number = "100", description = "Direct connection to police control room - Active All India"),
            HelpResource(category = "FIRE", name = "Fire Department Helpline", number = "101", description = "Direct connection to nearby fire stations - Active All India"),
            HelpResource(category = "MEDICAL", name = "Mental Health Support", number = "14416", description = "Psychological support and crisis counseling - Active All India")
        )
        helpResourceDao.insertResources(initialResources)
        // The version is saved only after the insert, so an interrupted seed is redone on the next
        // call.
        sessionManager?.helpResourcesSeedVersion = HELP_RESOURCES_VERSION
    }

    // Contact backup/restore methods. The backup stays in the app's own folder, where no other app
    // can read it or put a file of its own.
    private fun getBackupFiles(): List<File> {
        // Yields at most one file, or an empty list without backupDir, which turns restore and
        // backup into no-ops.
        return listOfNotNull(backupDir?.let { File(it, ".valvofen_contacts.bin") })
    }

    // Symmetric XOR with a fixed key; applying it twice restores the input
    private fun xorCipher(input: String): String {
        val key = "ValvofenSecureContactBackupSaltKey"
        val sb = StringBuilder()
        for (i in input.indices) {
            sb.append((input[i].code xor key[i % key.length].code).toChar())
        }
        return sb.toString()
    }

    /**
     * An empty result means failure; backupContacts then writes nothing.
     */
    private fun encrypt(input: String): String {
        return try {
            val xor = xorCipher(input)
            Base64.encodeToString(xor.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Failure yields an empty string, which restore then rejects with its "[" check.
     */
    private fun decrypt(input: String): String {
        return try {
            val bytes = Base64.decode(input, Base64.NO_WRAP)
            val xor = String(bytes)
            xorCipher(xor)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Called from the init coroutine, already on the IO dispatcher.
     */
    private fun restoreContactsFromBackup() {
        for (file in getBackupFiles()) {
            if (file.exists()) {
                try {
                    val encryptedContent = file.readText().trim()
                    if (encryptedContent.isNotEmpty()) {
                        val jsonString = decrypt(encryptedContent)
                        // The decrypted text must begin with "[" to be read as a contact array;
                        // anything else is ignored.
                        if (jsonString.startsWith("[")) {
                            val jsonArray = JSONArray(jsonString)
                            val contactsList = mutableListOf<Contact>()
                            for (i in 0 until jsonArray.length()) {
                                val obj = jsonArray.getJSONObject(i)
                                // The backup holds no contact id. Missing fields fall back to
                                // empty text, SMS alerts on, Telegram alerts off and the current
                                // time.
                                contactsList.add(
                                    Contact(
                                        name = obj.optString("name", ""),
                                        phone = obj.optString("phone", ""),
                                        email = obj.optString("email", ""),
                                        telegramHandle = obj.optString("telegramHandle", ""),
                                        isSmsAlert = obj.optBoolean("isSmsAlert", true),
                                        isTelegramAlert = obj.optBoolean("isTelegramAlert", false),
                                        dateAdded = obj.optLong("dateAdded", System.currentTimeMillis())
                                    )
                                )
                            }
                            if (contactsList.isNotEmpty()) {
                                // The inserts run in a separate coroutine, so restore returns
                                // before the rows are stored.
                                externalScope.launch(Dispatchers.IO) {
                                    for (c in contactsList) {
                                        contactDao.insertContact(c)
                                    }
                                }
                                // Stops after the first file that yields at least one contact.
                                return
                            }
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.e("ValvofenRepository", "Error reading contacts backup file ${file.absolutePath}: ${e.message}")
                }
            }
        }
    }

    /**
     * Each call starts its own coroutine, and each one writes the full current list, so
     * overlapping edits end with whichever write finishes last.
     */
    private fun backupContacts() {
        externalScope.launch(Dispatchers.IO) {
            try {
                // Waits half a second before taking the snapshot of the contact table.
                kotlinx.coroutines.delay(500)
                val allContactsList = try {
                    allContacts.first()
                } catch (e: Exception) {
                    // Leaves the existing file untouched when the table cannot be read.
                    return@launch
                }
                val jsonArray = JSONArray()
                for (c in allContactsList) {
                    val obj = JSONObject()
                    obj.put("name", c.name)
                    obj.put("phone", c.phone)
                    obj.put("email", c.email)
                    obj.put("telegramHandle", c.telegramHandle)
                    obj.put("isSmsAlert", c.isSmsAlert)
                    obj.put("isTelegramAlert", c.isTelegramAlert)
                    obj.put("dateAdded", c.dateAdded)
                    jsonArray.put(obj)
                }
                val encryptedPayload = encrypt(jsonArray.toString())
                if (encryptedPayload.isNotEmpty()) {
                    for (file in getBackupFiles()) {
                        try {
                            file.parentFile?.let {
                                if (!it.exists()) it.mkdirs()
                            }
                            // writeText replaces the whole file, so it always holds exactly the
                            // latest snapshot.
                            if (!file.exists()) file.createNewFile()
                            file.writeText(encryptedPayload)
                            android.util.Log.d("ValvofenRepository", "Successfully backed up contacts to ${file.absolutePath}")
                        } catch (e: Exception) {
                            android.util.Log.e("ValvofenRepository", "Error writing contacts backup to ${file.absolutePath}: ${e.message}")
                        }
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("ValvofenRepository", "Failed to backup contacts: ${e.message}")
            }
        }
    }
}
