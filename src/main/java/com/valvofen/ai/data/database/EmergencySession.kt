/*
 * Room row for one emergency session; endTime and fakeCallTime hold 0 until set, and the DAO
 * queries compare status literally.
 */
package com.valvofen.ai.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sessions")
data class EmergencySession(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val title: String,
    val startTime: Long, // Epoch time
    val endTime: Long = 0, // Epoch time
    val status: String, // e.g. "ACTIVE", "RESOLVED", "INTERRUPTED"
    val safeWord: String = "CANCEL",
    val fakeCallScheduled: Boolean = false,
    val fakeCallTime: Long = 0
)
