package com.valvofen.ai.ui.viewmodel

import com.valvofen.ai.data.database.UserPostReaction

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Maps the stored reactions to a postId -> reaction lookup.
 */
internal fun Flow<List<UserPostReaction>>.toEmojiReactions(): Flow<Map<String, String>> =
    map { reactions -> reactions.toReactionMap() }
