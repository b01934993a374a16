/*
 * Room row for one piece of evidence, linked to its session by sessionId.
 */
package com.valvofen.ai.data.database

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * The foreign key requires sessionId to match an existing session row, and deleting that session
 * deletes its evidence rows.
 */
@Entity(
    tableName = "evidence_logs",
    foreignKeys = [
        ForeignKey(
            entity = EmergencySession::class,
            parentColumns = ["id"],
            childColumns = ["sessionId"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
data class EvidenceLog(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val sessionId: Int,
    val type: String,
    val filePath: String,
    val timestamp: Long,
    val noteContent: String = "" // Any text note recorded
)
