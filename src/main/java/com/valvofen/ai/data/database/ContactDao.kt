/*
 * Room accessor for contacts: a live newest-first list, suspend writes and a count.
 */
package com.valvofen.ai.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    @Query("SELECT * FROM contacts ORDER BY dateAdded DESC")
    fun getAllContacts(): Flow<List<Contact>>

    /**
     * With REPLACE, inserting a contact whose id already exists overwrites that row, and id 0 gets
     * a newly generated id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContact(contact: Contact)

    @Update
    suspend fun updateContact(contact: Contact)

    @Delete
    suspend fun deleteContact(contact: Contact)

    @Query("SELECT COUNT(*) FROM contacts")
    suspend fun getContactsCount(): Int
}
