/*
 * Keeps the signed-in session, the user's profile and the app's safety and messaging settings in
 * one encrypted preference file, with each property reading or writing its own key directly. A
 * session is written as a whole by saveAuthSession, its tokens are replaced by updateAccessToken,
 * and logout clears it while leaving the settings in place. isLoggedIn is derived from both the
 * stored flag and the stored access token. Per-channel Telegram settings fall back to the general
 * bot token and chat id when blank. Every write uses apply(), so the in-memory value changes at
 * once and the disk write finishes later.
 */
package com.valvofen.ai.data.preference

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.valvofen.ai.SosDeliveryPolicy

class SessionManager(context: Context) {

    /**
     * The AES256_GCM master key is held by the Android keystore, and it encrypts the keys that
     * protect the preference file below.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Preference names are encrypted deterministically with AES256_SIV, so the same name always
     * maps to the same stored entry, and values use AES256_GCM. Changing the file name or either
     * scheme leaves previously saved data unreadable under the new settings.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "valvofen_secure_prefs",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * These strings are the stored entry names, so renaming one makes any value already saved
     * under the old name unreachable.
     */
    companion object {
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_ACCOUNT_ACCESS_STATE = "account_access_state"
        private const val KEY_ONBOARDING_COMPLETED = "onboarding_completed"
        private const val KEY_GUIDED_TOUR_COMPLETED = "guided_tour_completed"
        private const val KEY_ANNOUNCEMENTS_ENABLED = "announcements_enabled"
        private const val KEY_SAFE_WORD = "safe_word"
        private const val KEY_TELEGRAM_BOT_TOKEN = "telegram_bot_token"
        private const val KEY_TELEGRAM_CHAT_ID = "telegram_chat_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_MEDICAL_INFO = "medical_info"
        private const val KEY_GEMINI_API_KEY = "gemini_api_key"
        private const val KEY_TELEGRAM_BOT_TOKEN_PHOTO = "telegram_bot_token_photo"
        private const val KEY_TELEGRAM_CHAT_ID_PHOTO = "telegram_chat_id_photo"
        private const val KEY_TELEGRAM_BOT_TOKEN_AUDIO = "telegram_bot_token_audio"
        private const val KEY_TELEGRAM_CHAT_ID_AUDIO = "telegram_chat_id_audio"
        private const val KEY_TELEGRAM_BOT_TOKEN_REPORT = "telegram_bot_token_report"
        private const val KEY_TELEGRAM_CHAT_ID_REPORT = "telegram_chat_id_report"
        private const val KEY_DISGUISE_MODE = "disguise_mode"
        private const val KEY_FAKE_CALL_DELAY = "fake_call_delay"
        private const val KEY_FAKE_CALLER_NAME = "fake_caller_name"
        private const val KEY_FAKE_CALLER_PHONE = "fake_caller_phone"
        private const val KEY_SMS_REPEAT_INTERVAL_SECONDS = "sms_repeat_interval_seconds"
        private const val KEY_HELP_RESOURCES_VERSION = "help_resources_seeded_version"
    }

    /**
     * The flag alone is not enough: a true flag with a blank access token still reads as false.
     * saveAuthSession, updateAccessToken and logout write this flag inside their own batched
     * edits.
     */
    var isLoggedIn: Boolean
        get() = prefs.getBoolean(KEY_IS_LOGGED_IN, false) && accessToken.isNotBlank()
        private set(value) = prefs.edit().putBoolean(KEY_IS_LOGGED_IN, value).apply()

    /**
     * A stored blank id is read back as null, just like a missing one.
     */
    var userId: String?
        get() = prefs.getString(KEY_USER_ID, null)?.takeIf { it.isNotBlank() }
        private set(value) = prefs.edit().putString(KEY_USER_ID, value).apply()

    var userEmail: String?
        get() = prefs.getString(KEY_USER_EMAIL, null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString(KEY_USER_EMAIL, value?.lowercase()?.trim()).apply()

    /**
     * Reads fall back to "User", the same name saveAuthSession stores when it is given no usable
     * name.
     */
    var userName: String
        get() = prefs.getString(KEY_USER_NAME, "User") ?: "User"
        set(value) = prefs.edit().putString(KEY_USER_NAME, value).apply()

    var accessToken: String
        get() = prefs.getString(KEY_ACCESS_TOKEN, "") ?: ""
        private set(value) = prefs.edit().putString(KEY_ACCESS_TOKEN, value).apply()

    /**
     * Reads "UNKNOWN" when absent. That happens after logout removes the key or after
     * saveAuthSession resets it.
     */
    var accountAccessState: String
        get() = prefs.getString(KEY_ACCOUNT_ACCESS_STATE, "UNKNOWN") ?: "UNKNOWN"
        set(value) = prefs.edit().putString(KEY_ACCOUNT_ACCESS_STATE, value).apply()

    var refreshToken: String
        get() = prefs.getString(KEY_REFRESH_TOKEN, "") ?: ""
        private set(value) = prefs.edit().putString(KEY_REFRESH_TOKEN, value).apply()

    /**
     * Builds the header from the stored access token. It returns an empty string rather than
     * "Bearer " when no token is stored, so callers must handle the empty case.
     */
    fun getAuthHeader(anonKey: String = ""): String {
        return if (accessToken.isNotBlank()) {
            "Bearer $accessToken"
        } else {
            ""
        }
    }

    fun saveAuthSession(
        userId: String,
        email: String?,
        name: String?,
        accessToken: String,
        refreshToken: String?,
    ) {
        // A blank user id or access token writes nothing at all, so whatever session was stored
        // before stays in place.
        if (userId.isBlank() || accessToken.isBlank()) {
            return
        }

        // One editor batches every field so they are applied together. A blank name becomes
        // "User", a null refresh token becomes "", and the access state goes back to "UNKNOWN" for
        // the new account.
        prefs.edit()
            .putString(KEY_USER_ID, userId)
            .putString(KEY_USER_EMAIL, email?.lowercase()?.trim())
            .putString(KEY_USER_NAME, name?.takeIf { it.isNotBlank() } ?: "User")
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken ?: "")
            .putBoolean(KEY_IS_LOGGED_IN, true)
            .putString(KEY_ACCOUNT_ACCESS_STATE, "UNKNOWN")
            .apply()
    }

    /**
     * A blank access token is ignored and leaves the stored tokens untouched.
     */
    fun updateAccessToken(accessToken: String, refreshedToken: String?) {
        if (accessToken.isBlank()) {
            return
        }
        // A null refreshedToken keeps the current refreshToken, which is read before the edit is
        // applied. This call also sets the logged-in flag to true again.
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshedToken ?: refreshToken)
            .putBoolean(KEY_IS_LOGGED_IN, true)
            .apply()
    }

    var isOnboardingCompleted: Boolean
        get() = prefs.getBoolean(KEY_ONBOARDING_COMPLETED, false)
        set(value) = prefs.edit().putBoolean(KEY_ONBOARDING_COMPLETED, value).apply()

    var isGuidedTourCompleted: Boolean
        get() = prefs.getBoolean(KEY_GUIDED_TOUR_COMPLETED, false)
        set(value) = prefs.edit().putBoolean(KEY_GUIDED_TOUR_COMPLETED, value).apply()

    /**
     * Unlike the other flags, this one defaults to true when it has never been set.
     */
    var announcementsEnabled: Boolean
        get() = prefs.getBoolean(KEY_ANNOUNCEMENTS_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_ANNOUNCEMENTS_ENABLED, value).apply()

    var safeWord: String
        get() = prefs.getString(KEY_SAFE_WORD, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SAFE_WORD, value).apply()

    var medicalInfo: String
        get() = prefs.getString(KEY_MEDICAL_INFO, "") ?: ""
        set(value) = prefs.edit().putString(KEY_MEDICAL_INFO, value).apply()

    var geminiApiKey: String
        get() = prefs.getString(KEY_GEMINI_API_KEY, "") ?: ""
        set(value) = prefs.edit().putString(KEY_GEMINI_API_KEY, value).apply()

    var telegramBotToken: String
        get() = prefs.getString(KEY_TELEGRAM_BOT_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TELEGRAM_BOT_TOKEN, value).apply()

    var telegramChatId: String
        get() = prefs.getString(KEY_TELEGRAM_CHAT_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TELEGRAM_CHAT_ID, value).apply()

    var telegramBotTokenPhoto: String
        get() = prefs.getString(KEY_TELEGRAM_BOT_TOKEN_PHOTO, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TELEGRAM_BOT_TOKEN_PHOTO, value).apply()

    var telegramChatIdPhoto: String
        get() = prefs.getString(KEY_TELEGRAM_CHAT_ID_PHOTO, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TELEGRAM_CHAT_ID_PHOTO, value).apply()

    var telegramBotTokenAudio: String
        get() = prefs.getString(KEY_TELEGRAM_BOT_TOKEN_AUDIO, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TELEGRAM_BOT_TOKEN_AUDIO, value).apply()

    var telegramChatIdAudio: String
        get() = prefs.getString(KEY_TELEGRAM_CHAT_ID_AUDIO, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TELEGRAM_CHAT_ID_AUDIO, value).apply()

    var telegramBotTokenReport: String
        get() = prefs.getString(KEY_TELEGRAM_BOT_TOKEN_REPORT, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TELEGRAM_BOT_TOKEN_REPORT, value).apply()

    var telegramChatIdReport: String
        get() = prefs.getString(KEY_TELEGRAM_CHAT_ID_REPORT, "") ?: ""
        set(value) = prefs.edit().putString(KEY_TELEGRAM_CHAT_ID_REPORT, value).apply()

    /**
     * Each effective value is the channel-specific setting unless it is blank, in which case the
     * general one is used. For example, a blank photo token with a general token "T" yields "T".
     */
    val effectivePhotoBotToken: String
        get() = telegramBotTokenPhoto.ifBlank { telegramBotToken }
    val effectivePhotoChatId: String
        get() = telegramChatIdPhoto.ifBlank { telegramChatId }
    val effectiveAudioBotToken: String
        get() = telegramBotTokenAudio.ifBlank { telegramBotToken }
    val effectiveAudioChatId: String
        get() = telegramChatIdAudio.ifBlank { telegramChatId }
    val effectiveReportBotToken: String
        get() = telegramBotTokenReport.ifBlank { telegramBotToken }
    val effectiveReportChatId: String
        get() = telegramChatIdReport.ifBlank { telegramChatId }

    /**
     * Normalised on both read and write, so an unexpected stored value still reads as a known
     * mode.
     */
    var disguiseMode: String
        get() = normalizeDisguiseMode(prefs.getString(KEY_DISGUISE_MODE, "NONE"))
        set(value) = prefs.edit().putString(KEY_DISGUISE_MODE, normalizeDisguiseMode(value)).apply()

    /**
     * Trims and uppercases the value first, so " notes " becomes "NOTES". Any other value, or
     * null, becomes "NONE".
     */
    private fun normalizeDisguiseMode(value: String?): String = when (value?.trim()?.uppercase()) {
        "NOTES" -> "NOTES"
        else -> "NONE"
    }

    /**
     * Defaults to 10 when unset. The setter stores any Int as given, with no range check.
     */
    var fakeCallDelay: Int
        get() = prefs.getInt(KEY_FAKE_CALL_DELAY, 10)
        set(value) = prefs.edit().putInt(KEY_FAKE_CALL_DELAY, value).apply()

    var fakeCallerName: String
        get() = prefs.getString(KEY_FAKE_CALLER_NAME, "") ?: ""
        set(value) = prefs.edit().putString(KEY_FAKE_CALLER_NAME, value).apply()

    var fakeCallerPhone: String
        get() = prefs.getString(KEY_FAKE_CALLER_PHONE, "") ?: ""
        set(value) = prefs.edit().putString(KEY_FAKE_CALLER_PHONE, value).apply()

    /**
     * Both the default and the clamping come from SosDeliveryPolicy. The value is normalised on
     * read as well as on write, so a value stored outside the policy's range is still returned
     * normalised.
     */
    var smsRepeatIntervalSeconds: Int
        get() = SosDeliveryPolicy.normalizeSmsIntervalSeconds(
            prefs.getInt(
                KEY_SMS_REPEAT_INTERVAL_SECONDS,
                SosDeliveryPolicy.SMS_DEFAULT_INTERVAL_SECONDS,
            ),
        )
        set(value) = prefs.edit()
            .putInt(KEY_SMS_REPEAT_INTERVAL_SECONDS, SosDeliveryPolicy.normalizeSmsIntervalSeconds(value))
            .apply()

    /**
     * Reads 0 when no seeding has been recorded.
     */
    var helpResourcesSeedVersion: Int
        get() = prefs.getInt(KEY_HELP_RESOURCES_VERSION, 0)
        set(value) = prefs.edit().putInt(KEY_HELP_RESOURCES_VERSION, value).apply()

    /**
     * Removes only the session keys and sets the flag to false. Name, email, onboarding, safe
     * word, Telegram and fake-call settings all survive a logout.
     */
    fun logout() {
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_ACCOUNT_ACCESS_STATE)
            .putBoolean(KEY_IS_LOGGED_IN, false)
            .apply()
    }
}
