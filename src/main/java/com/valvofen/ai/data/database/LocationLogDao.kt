/*
 * Room accessor for location logs: inserts, per-session history newest first, and a live latest
 * fix.
 */
package com.valvofen.ai.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LocationLogDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLog(log: LocationLog)

    @Query("SELECT * FROM location_logs WHERE sessionId = :sessionId ORDER BY timestamp DESC")
    fun getLogsForSession(sessionId: Int): Flow<List<LocationLog>>

    /**
     * Takes the newest row across all sessions, not just one, and emits null when the table is
     * empty.
     */
    @Query("SELECT * FROM location_logs ORDER BY timestamp DESC LIMIT 1")
    fun getLatestLocation(): Flow<LocationLog?>

    @Query("DELETE FROM location_logs")
    suspend fun deleteAllLocationLogs()
}
