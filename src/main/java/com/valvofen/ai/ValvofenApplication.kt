package com.valvofen.ai

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.valvofen.ai.notification.ValvofenStandbyService
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ValvofenApplication : MultiDexApplication() {
    
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    companion object {
        // Runtime flags read by the crash handler
        @Volatile var wasSOSActive: Boolean = false
        /**
         * Volatile because the crash handler may run on any thread and must see the latest values
         * written elsewhere.
         */
        @Volatile var lastActiveScreen: String = "Launch"
    }

    override fun onCreate() {
        super.onCreate()
        // Installed before the service starts, so a crash while starting it is still recorded.
        installCrashLogger()
        // Start the standby service
        ValvofenStandbyService.start(this)
    }

    /**
     * Installs a global uncaught-exception handler.
     *
     * When the app crashes, the full stack trace is:
     *  1. Written to logcat with tag "ValvofenCrash"
     *  2. Saved to last_crash.txt in the app's internal files directory.
     */
    private fun installCrashLogger() {
        // Captured before being replaced so each crash is still handed on to the previous handler
        // afterwards.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // 1. Format the crash report
                val stackTrace = StringWriter().also { sw ->
                    throwable.printStackTrace(PrintWriter(sw))
                }.toString()

                // A new formatter per crash; Locale.US keeps the digits ASCII whatever the device
                // locale.
                val timestamp = SimpleDateFormat(
                    "yyyy-MM-dd_HH-mm-ss", Locale.US
                ).format(Date())

                val crashReport = buildString {
                    appendLine("=== VALVOFEN CRASH REPORT ===")
                    appendLine("Time      : $timestamp")
                    appendLine("Thread    : ${thread.name}")
                    appendLine("Device    : ${Build.MANUFACTURER} ${Build.MODEL}")
                    appendLine("Android   : ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                    appendLine("App Build : ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                    appendLine("Screen    : $lastActiveScreen")
                    appendLine("SOS Active: $wasSOSActive")
                    appendLine()
                    appendLine("=== EXCEPTION ===")
                    appendLine(stackTrace)
                    appendLine()
                    appendLine("=== CAUSE ===")
                    appendLine(throwable.cause?.toString() ?: "None")
                }

                // 2. Always write to logcat
                Log.e("ValvofenCrash", "CRASH in $lastActiveScreen:\n$crashReport")

                // 3. Write to app-scoped storage only (no MANAGE_EXTERNAL_STORAGE needed)
                try {
                    // filesDir is app-private, so no storage permission is needed; each crash
                    // overwrites the previous report.
                    val crashFile = File(filesDir, "last_crash.txt")
                    crashFile.writeText(crashReport)
                } catch (e: Exception) {
                    Log.e("ValvofenCrash", "Internal write failed: ${e.message}")
                }
            } catch (e: Exception) {
                // Any failure while building or logging the report is swallowed here so the
                // finally block still delegates.
                Log.e("ValvofenCrash", "Error in crash handler: ${e.message}")
            } finally {
                // 4. Always delegate to the default handler so the OS records the crash normally
                defaultHandler?.uncaughtException(thread, throwable)
            }
        }
    }
}
