/*
 * Reads and updates community_posts through Room. Both list queries return Flows of posts, newest
 * first. They leave out rows whose isDeletedByAdmin is set, so an admin deletion hides a post
 * without removing its row.
 */
package com.valvofen.ai.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CommunityPostDao {
    @Query("SELECT * FROM community_posts WHERE isDeletedByAdmin = 0 ORDER BY timestamp DESC")
    fun getAllPosts(): Flow<List<CommunityPost>>

    /**
     * A flagged post still appears in getAllPosts, and flagging only adds it to this list.
     */
    @Query("SELECT * FROM community_posts WHERE isFlaggedForReview = 1 AND isDeletedByAdmin = 0 ORDER BY timestamp DESC")
    fun getFlaggedPosts(): Flow<List<CommunityPost>>

    /**
     * REPLACE overwrites the whole stored row, including counters and flags, with the given
     * object. The IGNORE variant below keeps the existing row instead.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPost(post: CommunityPost)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertPostIgnoreConflict(post: CommunityPost)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPosts(posts: List<CommunityPost>)

    /**
     * Counters change inside one SQL statement, so no read of the row is needed. An unknown postId
     * matches no row and changes nothing.
     */
    @Query("UPDATE community_posts SET likesCount = likesCount + 1 WHERE postId = :postId")
    suspend fun incrementLike(postId: String)

    @Query("UPDATE community_posts SET dislikesCount = dislikesCount + 1 WHERE postId = :postId")
    suspend fun incrementDislike(postId: String)

    @Query("UPDATE community_posts SET likesCount = likesCount - 1 WHERE postId = :postId")
    suspend fun decrementLike(postId: String)

    @Query("UPDATE community_posts SET dislikesCount = dislikesCount - 1 WHERE postId = :postId")
    suspend fun decrementDislike(postId: String)

    @Query("UPDATE community_posts SET commentCount = commentCount + 1 WHERE postId = :postId")
    suspend fun incrementCommentCount(postId: String)

    @Query("UPDATE community_posts SET isFlaggedForReview = 1 WHERE postId = :postId")
    suspend fun flagPost(postId: String)

    @Query("UPDATE community_posts SET isDeletedByAdmin = 1 WHERE postId = :postId")
    suspend fun adminDeletePost(postId: String)

    @Query("DELETE FROM community_posts")
    suspend fun clearAll()
}
