package com.valvofen.ai.ui.viewmodel

import android.util.Log

import com.valvofen.ai.data.api.SupabaseClient
import com.valvofen.ai.data.database.CommunityPost

/**
 *      Non-critical path: failures are only logged.
 */
private suspend fun CommunityViewModel.syncPostToSupabase(post: CommunityPost) {
    try {
        // Keys are community_posts column names. auth_user_id carries currentUserId, separately
        // from the post's own authorId.
        val rowData = mapOf<String, Any?>(
            "post_id"      to post.postId,
            "author_id"    to post.authorId,
            "author_name"  to post.authorName,
            "is_anonymous" to post.isAnonymous,
            "category"     to post.category,
            "caption"      to post.caption,
            "photo_url"    to post.photoUrl,
            "timestamp"    to post.timestamp,
            "auth_user_id" to getCurrentUserId()
        )
        SupabaseClient.insertLogSafe("community_posts", rowData, getAuthHeader())
    } catch (e: Exception) {
        // Nothing here retries the sync or undoes the local post when this fails.
        Log.w(TAG, "Supabase sync failed (non-critical): ${e.message}")
    }
}
