package com.valvofen.ai.ui.viewmodel

/** How Notes Mode was entered. */
enum class NotesModeActivation {
    /** No safe word required. */
    ACTIVATED,

    /** Safe word required. */
    SAFE_WORD_REQUIRED
}
