/*
 * Room row for one location fix: coordinates, time and optional address, keyed to a session.
 */
package com.valvofen.ai.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "location_logs")
data class LocationLog(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val sessionId: Int,
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long,
    val address: String = ""
)
