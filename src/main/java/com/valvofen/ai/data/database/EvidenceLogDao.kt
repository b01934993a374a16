/*
 * Room accessor for evidence logs, read per session or all at once, newest first.
 */
package com.valvofen.ai.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface EvidenceLogDao {
    @Query("SELECT * FROM evidence_logs WHERE sessionId = :sessionId ORDER BY timestamp DESC")
    fun getEvidenceForSession(sessionId: Int): Flow<List<EvidenceLog>>

    @Query("SELECT * FROM evidence_logs ORDER BY timestamp DESC")
    fun getAllEvidence(): Flow<List<EvidenceLog>>

    /**
     * REPLACE overwrites a row with the same id, and id 0 inserts a new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEvidence(evidence: EvidenceLog)

    @Delete
    suspend fun deleteEvidence(evidence: EvidenceLog)

    /**
     * Clears rows for all sessions; files named by filePath are not touched here.
     */
    @Query("DELETE FROM evidence_logs")
    suspend fun deleteAllEvidence()
}
