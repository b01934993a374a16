/*
 * Room accessor for help resources, read unordered, with bulk insert, clear and count.
 */
package com.valvofen.ai.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HelpResourceDao {
    @Query("SELECT * FROM help_resources")
    fun getAllResources(): Flow<List<HelpResource>>

    /**
     * IGNORE skips rows whose id already exists, and rows with id 0 get new ids.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertResources(resources: List<HelpResource>)

    @Query("DELETE FROM help_resources")
    suspend fun clearAllResources()

    @Query("SELECT COUNT(*) FROM help_resources")
    suspend fun getResourcesCount(): Int
}
