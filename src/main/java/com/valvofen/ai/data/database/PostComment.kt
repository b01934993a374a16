/*
 * Room entity storing one comment on a post, keyed by its commentId and linked to its post only
 * through postId.
 */
package com.valvofen.ai.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "post_comments")
data class PostComment(
    @PrimaryKey val commentId: String,
    val postId: String,
    val authorId: String,
    val authorName: String,
    val isAnonymous: Boolean = false,
    val text: String,
    val timestamp: Long = System.currentTimeMillis()
)
