package com.valvofen.ai

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.valvofen.ai.AppTestSupport.freshStart
import com.valvofen.ai.AppTestSupport.grantPermissions
import com.valvofen.ai.AppTestSupport.signedInUser
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start (J1) through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        freshStart()
        grantPermissions()
    }

    @Test
    fun loggedOutOpensOnboarding() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("New here? Create account").assertIsDisplayed()
        }
    }

    @Test
    fun enabledUserOpensTheDashboardWithTheBottomBar() {
        signedInUser()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Start here").assertIsDisplayed()
            rule.onNodeWithContentDescription("Contacts").assertIsDisplayed()
        }
    }

    @Test
    fun disabledUserSeesTheLockBanner() {
        signedInUser(enabled = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasTestTag("app_access_lock_banner")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("app_access_lock_banner").assertIsDisplayed()
        }
    }
}
