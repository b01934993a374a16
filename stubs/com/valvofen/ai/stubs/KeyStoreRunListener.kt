package com.valvofen.ai.stubs

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Test-run hook (surefire's listener): installs the Android keystore stand-in before the first
 * test starts the app, whose Application builds a SessionManager at once.
 */
class KeyStoreRunListener : RunListener() {
    override fun testRunStarted(description: Description?) = FakeAndroidKeyStore.install()
}
