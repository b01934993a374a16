package com.valvofen.ai.ui.viewmodel

import android.util.Log

import com.valvofen.ai.data.api.SupabaseClient
import com.valvofen.ai.data.database.PostComment

private suspend fun CommunityViewModel.loadCommentsFromSupabase(postId: String) {
    if (!SupabaseClient.isConfigured()) return
    try {
        val rows = SupabaseClient.fetchCommentsForPost(postId, getAuthHeader())
        rows.forEach { map ->
            val commentId = map["comment_id"]?.toString() ?: return@forEach
            commentDao.insertComment(
                PostComment(
                    commentId = commentId,
                    postId = postId,
                    authorId = map["author_id"]?.toString() ?: "unknown",
                    authorName = map["author_name"]?.toString() ?: "Valvofen User",
                    isAnonymous = map["is_anonymous"]?.toString()?.toBoolean() ?: false,
                    text = map["text"]?.toString() ?: "",
                    timestamp = (map["timestamp"] as? Number)?.toLong() ?: System.currentTimeMillis()
                )
            )
        }
        Log.i(TAG, "Loaded ${rows.size} comments from Supabase for post $postId")
    } catch (e: Exception) {
        // Comments inserted before a failure stay stored, and the error is only logged.
        Log.e(TAG, "Error loading comments from Supabase: ${e.message}")
    }
}
