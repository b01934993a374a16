/*
 * Reads, observes, sets and removes a user's single reaction to a post; because writes replace the
 * prior row, observers of that pair receive the new value.
 */
package com.valvofen.ai.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UserPostReactionDao {

    /**
     * Returns null when the user has no reaction to the post.
     */
    @Query("SELECT reaction FROM user_post_reactions WHERE userId = :userId AND postId = :postId LIMIT 1")
    suspend fun getReaction(userId: String, postId: String): String?

    @Query("SELECT reaction FROM user_post_reactions WHERE userId = :userId AND postId = :postId LIMIT 1")
    fun observeReaction(userId: String, postId: String): Flow<String?>

    /**
     * REPLACE overwrites any existing reaction for the same user and post.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setReaction(reaction: UserPostReaction)

    @Query("DELETE FROM user_post_reactions WHERE userId = :userId AND postId = :postId")
    suspend fun removeReaction(userId: String, postId: String)

    @Query("SELECT * FROM user_post_reactions WHERE userId = :userId")
    fun observeAllReactionsForUser(userId: String): Flow<List<UserPostReaction>>

    /**
     * Deletes the reactions of every user.
     */
    @Query("DELETE FROM user_post_reactions")
    suspend fun clearAll()
}
