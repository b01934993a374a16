/*
 * Room access to suspect reports, with newest-first live streams of all reports or of one
 * session's reports, plus insert and deletes.
 */
package com.valvofen.ai.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SuspectReportDao {
    @Query("SELECT * FROM suspect_reports ORDER BY timestamp DESC")
    fun getAllReports(): Flow<List<SuspectReport>>

    @Query("SELECT * FROM suspect_reports WHERE sessionId = :sessionId ORDER BY timestamp DESC")
    fun getReportsForSession(sessionId: Int): Flow<List<SuspectReport>>

    /**
     * REPLACE overwrites a report that has the same id, while id 0 gets a newly generated key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReport(report: SuspectReport)

    /**
     * Matches by primary key, so only the report's id must agree with a stored row.
     */
    @Delete
    suspend fun deleteReport(report: SuspectReport)

    @Query("DELETE FROM suspect_reports")
    suspend fun deleteAllReports()
}
