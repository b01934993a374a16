package com.valvofen.ai

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.valvofen.ai.AppTestSupport.freshStart
import com.valvofen.ai.AppTestSupport.grantPermissions
import com.valvofen.ai.AppTestSupport.signedInUser
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The suspect log (J24), opened from the dashboard. */
@RunWith(RobolectricTestRunner::class)
class SuspectLogTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        freshStart()
        grantPermissions()
        signedInUser()
    }

    @Test
    fun savedObservationIsListed() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Suspect log"))
            rule.onNodeWithText("Suspect log").performClick()
            rule.onNodeWithTag("suspect_name_field").performTextInput("Tall man")
            rule.onNodeWithTag("suspect_description_field").performTextInput("Followed me from the station")
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("btn_save_observation"))
            rule.onNodeWithTag("btn_save_observation").performClick()
            rule.waitUntil(5_000) {
                runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("suspect_report_card")) }.isSuccess
            }
            rule.onNodeWithText("Followed me from the station").assertIsDisplayed()
            rule.onNodeWithText("Tall man").assertIsDisplayed()
        }
    }
}
