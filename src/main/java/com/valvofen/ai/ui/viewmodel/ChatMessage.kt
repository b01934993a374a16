package com.valvofen.ai.ui.viewmodel

/**
 * UI State for Chat
 */
data class ChatMessage(
    val text: String,
    val isUser: Boolean,
    val timestamp: Long = System.currentTimeMillis()
)
