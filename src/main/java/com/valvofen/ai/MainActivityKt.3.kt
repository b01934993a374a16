package com.valvofen.ai

import androidx.compose.runtime.MutableState

private fun decoyNoteText(noteText: MutableState<String>): String {
    return noteText.value
}

private fun setDecoyNoteText(noteText: MutableState<String>, s: String) {
    noteText.value = s
}

// Typing the safe word into the decoy note unlocks the real app.
private fun onDecoyInput(cleanSafeWord: String, onUnlock: () -> Unit, noteText: MutableState<String>, input: String) {
    // Stored before the check, so the typed safe word also stays in the note.
    setDecoyNoteText(noteText, input)
    // An empty safe word never unlocks; surrounding spaces and letter case are ignored when
    // matching.
    if (cleanSafeWord.length > 0 && input.trim().toString().equals(cleanSafeWord, ignoreCase = true)) {
        onUnlock.invoke()
    }
}
