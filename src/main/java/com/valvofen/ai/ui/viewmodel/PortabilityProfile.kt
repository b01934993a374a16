package com.valvofen.ai.ui.viewmodel

/**
 * The medical details the user keeps in Settings, read from the encrypted session store. The
 * blood group is the first "A+", "AB-", "O positive" style group found in the text.
 */
data class PortabilityProfile(val medicalInfo: String) {
    fun getDecryptedBloodGroup(): String? {
        val match = BLOOD_GROUP.find(medicalInfo) ?: return null
        val sign = match.groupValues[2].let { if (it == "+" || it.startsWith("pos", ignoreCase = true)) "+" else "-" }
        return match.groupValues[1].uppercase() + sign
    }

    private companion object {
        val BLOOD_GROUP = Regex("""(?<![A-Za-z])(AB|A|B|O)\s*(\+|-|positive|negative|pos|neg)""", RegexOption.IGNORE_CASE)
    }
}
