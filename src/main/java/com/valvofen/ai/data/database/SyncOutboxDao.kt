/*
 * Outbox items are enqueued, fetched oldest first once nextAttemptAt has passed, then deleted or
 * rescheduled with caller-supplied retry values.
 */
package com.valvofen.ai.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SyncOutboxDao {

    /**
     * With REPLACE, an existing id overwrites its row; id 0 lets Room generate one, returned here.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun enqueue(item: SyncOutbox): Long

    /** Returns pending items that are ready to attempt (nextAttemptAt <= now). */
    @Query("SELECT * FROM sync_outbox WHERE nextAttemptAt <= :now ORDER BY createdAt ASC LIMIT :limit")
    suspend fun nextReady(now: Long, limit: Int): List<SyncOutbox>

    @Query("DELETE FROM sync_outbox WHERE id = :id")
    suspend fun delete(id: Long)

    /**
     * Overwrites the retry fields exactly as passed in.
     */
    @Query("UPDATE sync_outbox SET attemptCount = :attemptCount, nextAttemptAt = :nextAttemptAt, lastError = :lastError WHERE id = :id")
    suspend fun scheduleRetry(id: Long, attemptCount: Int, nextAttemptAt: Long, lastError: String)

    /**
     * Counts every row, ready or not.
     */
    @Query("SELECT COUNT(*) FROM sync_outbox")
    suspend fun count(): Int
}
