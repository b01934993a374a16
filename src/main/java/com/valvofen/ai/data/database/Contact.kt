/*
 * Room row for one contact; two boolean flags choose SMS or Telegram alerts for that contact.
 */
package com.valvofen.ai.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * dateAdded defaults to the time the object is constructed.
 */
@Entity(tableName = "contacts")
data class Contact(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,
    val phone: String,
    val email: String,
    val telegramHandle: String = "",
    val isSmsAlert: Boolean = true,
    val isTelegramAlert: Boolean = false,
    val dateAdded: Long = System.currentTimeMillis()
)
