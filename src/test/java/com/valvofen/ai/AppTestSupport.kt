package com.valvofen.ai

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.valvofen.ai.data.api.AuthOutcome
import com.valvofen.ai.data.api.SupabaseClient
import com.valvofen.ai.data.database.ValvofenDatabase
import com.valvofen.ai.data.preference.SessionManager
import com.valvofen.ai.stubs.GeminiStandIn
import com.valvofen.ai.stubs.SupabaseStandIn
import com.valvofen.ai.stubs.TelegramStandIn
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Set-up shared by the tests that start the app: the stand-ins, a clean database, a signed-in user. */
object AppTestSupport {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Starts the stand-ins (the settings point at them), empties them and the app's database, and reports a validated network. */
    fun freshStart() {
        SupabaseStandIn.start(); SupabaseStandIn.reset()
        TelegramStandIn.start(); TelegramStandIn.reset()
        GeminiStandIn.start(); GeminiStandIn.reset()
        runBlocking(Dispatchers.IO) { ValvofenDatabase.getDatabase(app).clearAllTables() }
        setOnline(true)
        // The shared AndroidViewModelFactory keeps the first test's Application; each test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    fun setOnline(online: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach {
            if (online) it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) else it.onLost(connectivity.activeNetwork!!)
        }
    }

    fun grantPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.SEND_SMS,
    )

    /**
     * Signs a new user up on the Supabase stand-in and stores the session as sign-in does; [enabled]
     * is the admin's call on the stand-in. Returns the user id.
     */
    fun signedInUser(enabled: Boolean = true, onboarded: Boolean = true, tourDone: Boolean = true): String {
        val email = "user-${UUID.randomUUID()}@example.com"
        val response = (runBlocking { SupabaseClient.registerUser("Asha", email, "s3cret-pass") } as AuthOutcome.Session).response
        val userId = response.user!!.id!!
        if (enabled) SupabaseStandIn.enableAccount(userId)
        SessionManager(app).apply {
            saveAuthSession(userId, email, "Asha", response.accessToken!!, response.refreshToken)
            accountAccessState = if (enabled) "ENABLED" else "DISABLED"
            isOnboardingCompleted = onboarded
            isGuidedTourCompleted = tourDone
        }
        return userId
    }

    /** Runs the main looper until [done] holds (or about five seconds pass); returns the last value. */
    fun <T> eventually(read: () -> T, done: (T) -> Boolean): T {
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); read().let { if (done(it)) return it }; Thread.sleep(25) }
        return read()
    }
}
