/*
 * Declares the app's Room database over ten entity tables at schema version 6 and hands out one
 * shared instance per process. getDatabase builds it lazily under double-checked locking, and each
 * abstract accessor returns the generated DAO for its table.
 */
package com.valvofen.ai.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [Contact::class, LocationLog::class, EvidenceLog::class, SuspectReport::class, EmergencySession::class, HelpResource::class, CommunityPost::class, UserPostReaction::class, PostComment::class, SyncOutbox::class],
    version = 6,
    exportSchema = true
)
abstract class ValvofenDatabase : RoomDatabase() {
    abstract fun contactDao(): ContactDao
    abstract fun locationLogDao(): LocationLogDao
    abstract fun evidenceLogDao(): EvidenceLogDao
    abstract fun suspectReportDao(): SuspectReportDao
    abstract fun emergencySessionDao(): EmergencySessionDao
    abstract fun helpResourceDao(): HelpResourceDao
    abstract fun communityPostDao(): CommunityPostDao
    abstract fun userPostReactionDao(): UserPostReactionDao
    abstract fun postCommentDao(): PostCommentDao
    abstract fun syncOutboxDao(): SyncOutboxDao

    companion object {
        @Volatile
        private var INSTANCE: ValvofenDatabase? = null

        fun getDatabase(context: Context): ValvofenDatabase {
            // The fast path reads the volatile field without locking, so only callers arriving
            // before the first build contend for the lock.
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    ValvofenDatabase::class.java,
                    "valvofen_database"
                )
                .addMigrations(ValvofenDatabaseMigrations.MIGRATION_5_6)
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
