/*
 * Stores at most one reaction per user and post, enforced by the composite key.
 */
package com.valvofen.ai.data.database

import androidx.room.Entity

@Entity(
    tableName = "user_post_reactions",
    primaryKeys = ["userId", "postId"]
)
data class UserPostReaction(
    val userId: String,
    val postId: String,
    val reaction: String,
    val timestamp: Long = System.currentTimeMillis()
)
