/*
 * Room row for one help resource: a category, a name, a number and a description.
 */
package com.valvofen.ai.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "help_resources")
data class HelpResource(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val category: String,
    val name: String,
    val number: String,
    val description: String
)
