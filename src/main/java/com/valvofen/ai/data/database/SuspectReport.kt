/*
 * Room entity holding one suspect description; the optional detail fields default to empty strings
 * rather than null.
 */
package com.valvofen.ai.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "suspect_reports")
data class SuspectReport(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val sessionId: Int = -1,
    val suspectName: String,
    val description: String,
    val clothing: String = "",
    val distinctFeatures: String = "",
    val approxAge: String = "",
    val height: String = "",
    val skinTone: String = "",
    val vehicle: String = "",
    val location: String = "",
    val photosCount: Int = 0,
    val hasVoiceNote: Boolean = false,
    val shareOnSos: Boolean = true,
    val timestamp: Long = System.currentTimeMillis(),
    val photoPaths: String = "",
    val voiceNotePath: String = ""
)
