/*
 * Runs a safety-advice chat. sendMessage appends the user's text to a StateFlow-backed history,
 * turns on the loading flag and a thinking label, then starts a coroutine that asks a remote model
 * for advice. getSafetyAdviceFromGemini builds one request with a fixed system instruction and
 * tries two model endpoints in turn on the IO dispatcher. If both fail it throws, and sendMessage
 * turns that error text into a fixed offline reply through formulateOfflineSafetyResponse. Loading
 * and thinking state are reset on every outcome, and clearChat restores the opening message.
 */
package com.valvofen.ai.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valvofen.ai.BuildConfig
import com.valvofen.ai.data.api.Content
import com.valvofen.ai.data.api.GenerateContentRequest
import com.valvofen.ai.data.api.GenerationConfig
import com.valvofen.ai.data.api.Part
import com.valvofen.ai.data.api.RetrofitClient
import com.valvofen.ai.data.preference.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SituationViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionManager = SessionManager(application)
    
    // Core Chat State
    private val _chatHistory = MutableStateFlow<List<ChatMessage>>(emptyList())
    /**
     * The UI gets a read-only view, and every update replaces the whole list, so collectors always
     * receive a new value.
     */
    val chatHistory: StateFlow<List<ChatMessage>> = _chatHistory.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Active Reasoning/Thinking state
    private val _thinkingProcess = MutableStateFlow<String?>(null)
    /**
     * Holds the status label shown while a request runs, and is null when idle.
     */
    val thinkingProcess: StateFlow<String?> = _thinkingProcess.asStateFlow()

    // The situation whose guide started the running SOS, so the SOS banner can open it again.
    val runningSituationName = MutableStateFlow<String?>(null)

    /**
     * Seeds the history so the chat never opens empty. clearChat writes the same text back.
     */
    init {
        // Start the chat with the advisor's welcome message
        _chatHistory.value = listOf(
            ChatMessage(
                "Describe what happened. I’ll suggest clear next steps.",
                false
            )
        )
    }

    /**
     * Blank or whitespace-only input is dropped with no state change. Otherwise the trimmed text
     * is both shown and sent, and only this latest message goes to the model, never earlier
     * history.
     */
    fun sendMessage(text: String, onError: ((String, Throwable) -> Unit)? = null) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return

        val newMessage = ChatMessage(trimmed, true)
        // The reply is appended to the live value, so a clear or another message sent while the
        // request runs is kept.
        val historyWithUser = _chatHistory.value + newMessage
        _chatHistory.value = historyWithUser
        _isLoading.value = true
        _thinkingProcess.value = "Checking safety steps..."

        // viewModelScope cancels the request when the view model is cleared.
        viewModelScope.launch {
            try {
                val aiResponseText = getSafetyAdviceFromGemini(trimmed)
                _chatHistory.value = _chatHistory.value + ChatMessage(aiResponseText, false)
            } catch (ex: Exception) {
                Log.e("SituationViewModel", "Gemini Analysis failed: ${ex.message}", ex)
                // The thrown message, or an empty string when there is none, picks the header of
                // the offline reply.
                val errorMessage = formulateOfflineSafetyResponse(ex.message ?: "")
                _chatHistory.value = _chatHistory.value + ChatMessage(errorMessage, false)
            } finally {
                // Runs after success, failure or cancellation, so the loading flag and thinking
                // label are cleared in every case.
                _isLoading.value = false
                _thinkingProcess.value = null
            }
        }
    }

    /**
     * Returns the first part of the first candidate. It throws IllegalStateException when no
     * usable key is set or both models fail, and in the second case the message carries each
     * model's error text joined by "; ".
     */
    private suspend fun getSafetyAdviceFromGemini(userPrompt: String): String {
        return withContext(Dispatchers.IO) {
            // A JVM system property named valvofen.gemini.key overrides the build-time key, and
            // surrounding whitespace is trimmed before the checks below.
            val chainConfiguredKey = System.getProperty("valvofen.gemini.key", BuildConfig.GEMINI_API_KEY).trim()

            // Fails before any network call, so the caller still shows the offline reply.
            if (chainConfiguredKey.isBlank() || chainConfiguredKey == "MY_GEMINI_API_KEY") {
                throw IllegalStateException("AI advisor is unavailable in this app build.")
            }

            val systemInstruction = """
                You are Valvofen Safety Advisor — an elite personal safety & crisis response AI. Your primary objective is to protect the user in real-world dangerous, tense, or emergency situations.

                CRITICAL RESPONSE RULES:
                1. FAST-READING PRIORITY: Put the MOST URGENT 2-3 ACTIONABLE STEPS right at the top under "⚡ IMMEDIATE TACTICAL ACTIONS" using concise, bold bullet points so the user can read them in 5 seconds.
                2. STRUCTURED FORMAT:
                   - ⚡ IMMEDIATE TACTICAL ACTIONS (Immediate physical/positional steps to take right now)
                   - 🛡️ TACTICAL SAFETY PLAN (Navigation, body language, communication strategy, de-escalation)
                   - 📞 EMERGENCY HELPLINES (Relevant emergency phone numbers like 112, 1091, 100)
                   - 💡 REAL-WORLD PRECAUTION (Critical awareness advice to prevent escalation)
                3. TONALITY: Calm, authoritative, realistic, zero fluff. Focus purely on actionable self-defense, positioning, communication, and emergency escalation.
                4. ADAPTIVITY:
                   - For fast help / urgent danger queries: Be concise, direct, and fast-to-read.
                   - For complex safety questions: Provide thorough, structured, highly practical advice.
            """.trimIndent()

            // The same request, one user turn plus the system instruction at temperature 0.3, goes
            // to both models.
            val request = GenerateContentRequest(
                contents = listOf(
                    Content(
                        parts = listOf(Part(text = userPrompt))
                    )
                ),
                generationConfig = GenerationConfig(temperature = 0.3f),
                systemInstruction = Content(
                    parts = listOf(Part(text = systemInstruction))
                )
            )

            // The primary model is tried first. A thrown error or a blank reply both fall through
            // to the secondary model. Their errors are kept for the offline header.
            val modelErrors = mutableListOf<String>()
            try {
                val responsePrimary = RetrofitClient.service.generateContentGemma31b(chainConfiguredKey, request)
                // A missing candidate, content or part gives null, which is handled the same as a
                // blank reply.
                val text = responsePrimary.candidates?.firstOrNull()?.content?.parts?.firstOrNull()?.text
                if (!text.isNullOrBlank()) {
                    return@withContext text
                }
            } catch (e: Exception) {
                // A blank reply records no error, so the final message can list fewer entries than
                // there were attempts.
                modelErrors += e.message.orEmpty()
                Log.w("SituationViewModel", "Primary advisor model failed: ${e.message}. Trying the secondary model.")
            }

            try {
                val responseSecondary = RetrofitClient.service.generateContentGemma26b(chainConfiguredKey, request)
                val text = responseSecondary.candidates?.firstOrNull()?.content?.parts?.firstOrNull()?.text
                if (!text.isNullOrBlank()) {
                    return@withContext text
                }
            } catch (e: Exception) {
                modelErrors += e.message.orEmpty()
                Log.w("SituationViewModel", "Secondary advisor model failed: ${e.message}")
            }

            // Reached only when neither model returned non-blank text. Two failures with messages
            // "A" and "B" give "AI advisor is unavailable. Try again later. A; B".
            throw IllegalStateException("AI advisor is unavailable. Try again later. ${modelErrors.joinToString("; ")}")
        }
    }

    private fun formulateOfflineSafetyResponse(rawError: String): String {
        // These are plain substring checks over the whole message, so "400" or "403" anywhere in
        // it counts as an auth error.
        val isAuthErr = rawError.contains("API_KEY_INVALID") || rawError.contains("400") || rawError.contains("403")
        val isQuotaErr = rawError.contains("429") || rawError.contains("RESOURCE_EXHAUSTED")

        // Auth is tested before quota, so a message containing both "403" and "429" gets the
        // unavailable header. Anything else, including an empty message, falls through to offline.
        val statusHeader = when {
            isAuthErr -> "**AI advisor unavailable**\n\nUse SOS or call 112 if needed."
            isQuotaErr -> "**AI advisor busy**\n\nUse SOS or call 112 if needed."
            else -> "**AI advisor offline**\n\nUse SOS or call 112 if needed."
        }

        // The header is unindented, so the steps are trimmed on their own
        return statusHeader + "\n\n" + """
            **Immediate steps**

            1. Move to a bright, public place.
            2. Start SOS to share location.
            3. Call **112** or **1091**.
            4. Stay near other people.
        """.trimIndent()
    }

    /**
     * This replaces the history rather than appending to it, so a reply that arrives later lands
     * after the welcome message alone.
     */
    fun clearChat() {
        _chatHistory.value = listOf(
            ChatMessage("Describe what happened. I’ll suggest clear next steps.", false)
        )
    }
}
