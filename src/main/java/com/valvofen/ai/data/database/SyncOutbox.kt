/*
 * Room row for one queued sync operation, holding its JSON payload, retry count, earliest next
 * attempt time and last error.
 */
package com.valvofen.ai.data.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexed on nextAttemptAt because ready items are selected by it.
 */
@Entity(tableName = "sync_outbox", indices = [Index("nextAttemptAt")])
data class SyncOutbox(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val operation: String,
    val targetTable: String,
    /** Encoded row payload as JSON */
    val payloadJson: String,
    val attemptCount: Int = 0,
    val nextAttemptAt: Long = 0L,
    val createdAt: Long = System.currentTimeMillis(),
    val lastError: String = ""
)
