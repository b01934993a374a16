/*
 * Holds hand-written Room migrations; the 5 to 6 step adds the sync_outbox table and its index and
 * leaves existing tables untouched.
 */
package com.valvofen.ai.data.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object ValvofenDatabaseMigrations {
    /**
     * Columns, types and NOT NULL must match the SyncOutbox entity, or Room's schema check
     * fails on open.
     */
    val MIGRATION_5_6 = object : Migration(5, 6) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // IF NOT EXISTS stops this statement from failing when the table is already present.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `sync_outbox` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `operation` TEXT NOT NULL,
                    `targetTable` TEXT NOT NULL,
                    `payloadJson` TEXT NOT NULL,
                    `attemptCount` INTEGER NOT NULL,
                    `nextAttemptAt` INTEGER NOT NULL,
                    `createdAt` INTEGER NOT NULL,
                    `lastError` TEXT NOT NULL
                )
                """.trimIndent()
            )
            // The name follows Room's default index_table_column pattern, and Room's schema check
            // on open compares indices as well as columns.
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_sync_outbox_nextAttemptAt` ON `sync_outbox` (`nextAttemptAt`)"
            )
        }
    }
}
