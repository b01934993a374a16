/*
 * Stores one community post as a row of community_posts, with vote and comment counters and
 * moderation flags.
 */
package com.valvofen.ai.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * timestamp defaults to when the object is built, and postId alone identifies the row.
 */
@Entity(tableName = "community_posts")
data class CommunityPost(
    @PrimaryKey val postId: String,
    val authorId: String,
    val authorName: String,
    val isAnonymous: Boolean = false,
    val category: String = "TIP",
    val caption: String = "",
    val photoUrl: String = "",
    
    val likesCount: Int = 0,
    val dislikesCount: Int = 0,
    val commentCount: Int = 0,
    
    val isFlaggedForReview: Boolean = false,
    val isDeletedByAdmin: Boolean = false,
    
    val timestamp: Long = System.currentTimeMillis()
)
