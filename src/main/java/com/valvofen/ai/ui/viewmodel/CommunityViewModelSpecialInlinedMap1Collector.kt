package com.valvofen.ai.ui.viewmodel

import com.valvofen.ai.data.database.UserPostReaction

/**
 * Associates each reaction with its post; later entries for the same post win.
 */
internal fun List<UserPostReaction>.toReactionMap(): Map<String, String> =
    associate { it.postId to it.reaction }
