/*
 * Room accessor for sessions: the active one is found by its literal ACTIVE status, and
 * closeSession or markSessionInterrupted end it by id, setting status and endTime.
 */
package com.valvofen.ai.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface EmergencySessionDao {
    @Query("SELECT * FROM sessions ORDER BY startTime DESC")
    fun getAllSessions(): Flow<List<EmergencySession>>

    /**
     * If several rows are ACTIVE, LIMIT 1 without ORDER BY returns any one of them; it emits null
     * when none are.
     */
    @Query("SELECT * FROM sessions WHERE status = 'ACTIVE' LIMIT 1")
    fun getActiveSession(): Flow<EmergencySession?>

    /**
     * Same query as getActiveSession but read once, for suspend callers that need no updates.
     */
    @Query("SELECT * FROM sessions WHERE status = 'ACTIVE' LIMIT 1")
    suspend fun getActiveSessionOneShot(): EmergencySession?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSession(session: EmergencySession): Long

    @Update
    suspend fun updateSession(session: EmergencySession)

    @Query("UPDATE sessions SET status = 'RESOLVED', endTime = :endTime WHERE id = :sessionId")
    suspend fun closeSession(sessionId: Int, endTime: Long)

    @Query("UPDATE sessions SET status = 'INTERRUPTED', endTime = :endTime WHERE id = :sessionId")
    suspend fun markSessionInterrupted(sessionId: Int, endTime: Long)
}
