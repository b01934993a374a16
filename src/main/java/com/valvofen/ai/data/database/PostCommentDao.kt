/*
 * Room queries for post comments, offering a live oldest-first stream of one post's comments plus
 * inserts, a single-row lookup and deletes.
 */
package com.valvofen.ai.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PostCommentDao {
    /**
     * The Flow emits the whole list again whenever the table changes, and comments with equal
     * timestamps have no defined order.
     */
    @Query("SELECT * FROM post_comments WHERE postId = :postId ORDER BY timestamp ASC")
    fun getCommentsForPost(postId: String): Flow<List<PostComment>>

    /**
     * REPLACE means inserting an existing commentId overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertComment(comment: PostComment)

    @Query("SELECT * FROM post_comments WHERE commentId = :commentId LIMIT 1")
    suspend fun getComment(commentId: String): PostComment?

    @Query("DELETE FROM post_comments WHERE postId = :postId")
    suspend fun deleteCommentsForPost(postId: String)

    @Query("DELETE FROM post_comments")
    suspend fun clearAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertComments(comments: List<PostComment>)
}
