/*
 * Compose UI tests launch MainActivity with ActivityScenario and drive its screens the way a user
 * would: tabs by content description, inputs and buttons by test tag, and text by its shown
 * wording. The compose rule is created empty because the activity comes from the scenario, not
 * from the rule. Long pages are reached with scrollTo, which keeps retrying a scroll of the page's
 * scrollable node until the wanted node exists. Side effects are checked outside the UI: dial
 * intents drained from the started-activity queue, sessions and contacts read from Room, toasts,
 * and messages held by TelegramStandIn. When SOS starts, runEmergencyService runs the service from
 * the intent the app issued.
 */
package com.valvofen.ai

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.valvofen.ai.AppTestSupport.app
import com.valvofen.ai.AppTestSupport.eventually
import com.valvofen.ai.AppTestSupport.freshStart
import com.valvofen.ai.AppTestSupport.grantPermissions
import com.valvofen.ai.AppTestSupport.signedInUser
import com.valvofen.ai.data.api.AuthOutcome
import com.valvofen.ai.data.api.SupabaseClient
import com.valvofen.ai.data.database.Contact
import com.valvofen.ai.data.database.ValvofenDatabase
import com.valvofen.ai.data.preference.SessionManager
import com.valvofen.ai.stubs.TelegramStandIn
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/** The screens (J9, J14, J15, J18-J23) through MainActivity, from the tab or entry a user takes. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val database get() = ValvofenDatabase.getDatabase(app)
    /**
     * Set only by runEmergencyService, and destroyed after each test so the running service does
     * not outlive it.
     */
    private var emergencyService: ServiceController<ValvofenEmergencyService>? = null

    @Before
    fun setUp() {
        freshStart()
    }

    @After
    fun stopEmergencyService() {
        emergencyService?.destroy()
    }

    private fun launch(steps: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use(steps)

    private fun tab(name: String) = rule.onNodeWithContentDescription(name).performClick()

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the page's list to [matcher], waiting for it to appear. */
    private fun scrollTo(matcher: SemanticsMatcher) = rule.waitUntil(10_000) {
        // performScrollToNode throws while the node is not yet in the list, and onNode throws
        // unless exactly one scrollable node exists; runCatching turns either failure into false
        // so waitUntil keeps retrying for up to ten seconds.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isSuccess
    }

    private fun telegramReady() {
        SessionManager(app).apply { telegramBotToken = "123:abc"; telegramChatId = "42" }
        TelegramStandIn.registerBot("123:abc")
    }

    /**
     * One-shot read of the active session, which is null once SOS has ended.
     */
    private fun activeSession() = runBlocking { database.emergencySessionDao().getActiveSessionOneShot() }

    /**
     * Drains the whole started-activity queue and keeps only the data URIs of dial intents, so
     * each call sees just the dials made since the previous drain.
     */
    private fun dialled(): List<String> = generateSequence { shadowOf(app).nextStartedActivity }
        .filter { it.action == Intent.ACTION_DIAL }.map { it.data.toString() }.toList()

    private fun isEmergencyService(intent: Intent) = intent.component?.className == ValvofenEmergencyService::class.java.name

    /** Runs the emergency service from the intent the app started it with (Robolectric runs none by itself). */
    private fun runEmergencyService() {
        // Started services other than the emergency service are taken off the queue and dropped
        // while searching, and eventually retries until one is found.
        val intent = eventually({ generateSequence { shadowOf(app).nextStartedService }.firstOrNull(::isEmergencyService) }) { it != null }
        // Start id 1 marks the first command the service receives.
        emergencyService = Robolectric.buildService(ValvofenEmergencyService::class.java, intent!!).create().startCommand(0, 1)
    }

    @Test
    fun permissionsCardShowsAllowedAndMissingAndReadsThemAgainOnResume() {
        signedInUser()
        // Two of the four permissions are granted and two denied, so the card shows 2 pending.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        launch { scenario ->
            rule.onNodeWithText("2 pending").assertIsDisplayed()
            rule.onNode(hasText("Location") and hasText("Allowed")).assertIsDisplayed()
            rule.onNode(hasText("Mic") and hasText("Allowed")).assertIsDisplayed()
            rule.onNode(hasText("Camera") and hasText("Not Allowed")).assertIsDisplayed()
            rule.onNode(hasText("Alerts") and hasText("Not Allowed")).assertIsDisplayed()

            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            // Going down to STARTED pauses the activity and returning to RESUMED resumes it, which
            // is when the card reads the permissions again; with camera now allowed, 1 remains
            // pending.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            rule.onNodeWithText("1 pending").assertIsDisplayed()
            rule.onNode(hasText("Camera") and hasText("Allowed")).assertIsDisplayed()
        }
    }

    @Test
    fun sosOverlayShowsTheSessionAndEndSosClosesIt() {
        signedInUser(); grantPermissions(); telegramReady()
        // 90 seconds is shown on the overlay as 1 min 30 sec.
        SessionManager(app).smsRepeatIntervalSeconds = 90
        runBlocking { database.contactDao().insertContact(Contact(name = "Meera", phone = "+919876543210", email = "")) }
        launch {
            rule.onNodeWithTag("sos_button").performScrollTo().performClick()
            waitFor(hasTestTag("active_sos_overlay"))
            runEmergencyService()
            // The overlay shows the session's start time as hh:mm a in the default locale, so the
            // expected text is built the same way from the stored startTime.
            val startedAt = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(activeSession()!!.startTime))
            rule.onNodeWithText(startedAt).performScrollTo().assertIsDisplayed()
            scrollTo(hasText("1 min 30 sec"))
            // With the one inserted contact, the message reads 1 contacts.
            rule.onNodeWithText("SMS alerts started for 1 contacts. Call or send another alert below.").performScrollTo().assertIsDisplayed()
            scrollTo(hasText("Meera"))
            rule.onNodeWithText("Meera").performScrollTo().performClick()
            // Tapping the contact opens the dialler with its stored number, and no other dial
            // intent is made.
            assertEquals(listOf("tel:+919876543210"), dialled())

            scrollTo(hasTestTag("end_sos_button"))
            rule.onNodeWithTag("end_sos_button").performScrollTo().performClick()
            waitFor(hasText("Tap to alert your contacts."))
            assertNull(eventually({ activeSession() }) { it == null })
            // Ending SOS both clears the active session and stops the emergency service; the stop
            // is looked for among all stopped services.
            assertEquals(true, eventually({ generateSequence { shadowOf(app).nextStoppedService }.any(::isEmergencyService) }) { it })
        }
    }

    @Test
    fun contactIsAddedFromTheFormListedAndDeleted() {
        signedInUser()
        launch {
            tab("Contacts")
            scrollTo(hasTestTag("contact_name_input"))
            rule.onNodeWithTag("contact_name_input").performTextInput("Zoya")
            // Eleven digits are not taken, so the phone stays empty and the button disabled.
            rule.onNodeWithTag("contact_phone_input").performScrollTo().performTextInput("98765432101")
            rule.onNodeWithText("Enter 10 digits.").assertExists()
            rule.onNodeWithTag("add_contact_button").performScrollTo().assertIsNotEnabled()
            // Typed into the still-empty field, ten digits are accepted and shown with the +91
            // prefix they are saved with.
            rule.onNodeWithTag("contact_phone_input").performScrollTo().performTextInput("9876543210")
            rule.onNodeWithText("Valid. Saves as +919876543210.").assertExists()
            rule.onNodeWithTag("add_contact_button").performScrollTo().assertIsEnabled().performClick()
            scrollTo(hasContentDescription("Delete Zoya"))
            // The toast is read only once the new contact's delete button exists, so the add has
            // finished by then.
            assertEquals("Contact added.", ShadowToast.getTextOfLatestToast())
            rule.onNodeWithText("+919876543210").assertIsDisplayed()

            rule.onNodeWithContentDescription("Delete Zoya").performScrollTo().performClick()
            // Deleting the only contact brings back the empty-list text.
            scrollTo(hasText("No emergency contacts yet"))
        }
    }

    @Test
    fun atFiveContactsTheFormShowsTheLimitAndAddsNothing() {
        signedInUser()
        // Five contacts with numbers ending 0 to 4 fill the list up to its limit.
        runBlocking { repeat(5) { database.contactDao().insertContact(Contact(name = "C$it", phone = "+91987654321$it", email = "")) } }
        launch {
            tab("Contacts")
            scrollTo(hasText("Limit reached. Remove a contact."))
            rule.onNodeWithTag("contact_name_input").performScrollTo().performTextInput("Zoya")
            rule.onNodeWithTag("contact_phone_input").performScrollTo().performTextInput("9876543210")
            rule.onNodeWithTag("add_contact_button").performScrollTo().performClick()
            rule.waitForIdle()
            // A refused add shows no toast and writes no row, so the count stays at 5.
            assertNull(ShadowToast.getTextOfLatestToast())
            assertEquals(5, runBlocking { database.contactDao().getContactsCount() })
        }
    }

    @Test
    fun helplinesAreSearchedAndDialled() {
        signedInUser()
        launch {
            tab("Contacts")
            scrollTo(hasTestTag("help_search_input"))
            rule.onNodeWithTag("help_search_input").performTextInput("fire")
            scrollTo(hasText("Fire Department Helpline"))
            rule.onAllNodesWithText("Police Helpline").assertCountEquals(0)
            // The search leaves only matching entries, so the single call button belongs to the
            // fire helpline and dials 101.
            rule.onNodeWithTag("call_resource_button").performScrollTo().performClick()
            assertEquals(listOf("tel:101"), dialled())
            // "woman" also finds the "Women" helplines.
            rule.onNodeWithTag("help_search_input").performScrollTo().performTextReplacement("woman")
            scrollTo(hasText("Women Helpline (General)"))
            rule.onNodeWithTag("help_search_input").performScrollTo().performTextReplacement("zzzz")
            // A query that matches nothing shows the empty text.
            scrollTo(hasText("No matching helplines"))
        }
    }

    @Test
    fun rightsPageDialsAHelplineOpensTheNearbyDialogAndGoesBack() {
        signedInUser(); grantPermissions()
        launch {
            scrollTo(hasText("Know your rights"))
            rule.onNodeWithText("Know your rights").performScrollTo().performClick()
            scrollTo(hasText("All-in-one Emergency"))
            rule.onNodeWithText("All-in-one Emergency").performScrollTo().performClick()
            assertEquals(listOf("tel:112"), dialled())
            scrollTo(hasText("Nearby Women Helpline Centres"))
            rule.onNodeWithText("Nearby Women Helpline Centres").performScrollTo().performClick()
            // The nearby-centres dialog counts as open while its map button is shown, and as
            // closed once that button no longer exists.
            rule.onNodeWithText("Open in Google Maps").assertIsDisplayed()
            rule.onNodeWithText("Dial 181 (Sakhi Women Helpline)").performClick()
            assertEquals(listOf("tel:181"), dialled())
            rule.onNodeWithText("Dismiss").performClick()
            rule.onNodeWithText("Open in Google Maps").assertDoesNotExist()

            // Scrolls back to the top of the list before tapping the back button.
            rule.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
            rule.onNodeWithTag("rights_back_button").performClick()
            // Going back lands on the dashboard with the bottom bar.
            rule.onNodeWithText("Start here").assertIsDisplayed()
            rule.onNodeWithContentDescription("Contacts").assertIsDisplayed()
        }
    }

    @Test
    fun situationGuideActivatesSosAndItsBannerReopensTheGuide() {
        signedInUser(); grantPermissions(); telegramReady()
        launch {
            tab("SOS")
            rule.onNodeWithText("Being followed").performScrollTo().performClick()
            rule.onNodeWithText("Someone is following you on foot or in a vehicle.").assertIsDisplayed()
            scrollTo(hasText("Walk towards a busy, well-lit place: a shop, a petrol pump or a police booth."))
            scrollTo(hasText("Activate SOS now"))
            rule.onNodeWithText("Activate SOS now").performScrollTo().performClick()
            runEmergencyService()
            assertNotNull(activeSession())
            assertEquals("message", eventually({ TelegramStandIn.received("42") }) { it.isNotEmpty() }.first().kind)

            rule.onNodeWithTag("guide_back_button").performClick()
            // Leaving the guide leaves an SOS banner titled with the situation, and tapping it
            // reopens that guide.
            rule.onNodeWithText("SOS active: Being followed").performClick()
            rule.onNodeWithText("🚶 Being followed").assertIsDisplayed()
            // the banner's own stop button ends it
            rule.onNodeWithTag("guide_back_button").performClick()
            rule.onNodeWithContentDescription("Stop SOS").performClick()
            assertNull(eventually({ activeSession() }) { it == null })
        }
    }

    @Test
    fun advisorAnswersFromTheStandIn() {
        signedInUser()
        launch {
            tab("SOS")
            scrollTo(hasTestTag("advisor_input"))
            rule.onNodeWithTag("advisor_input").performTextInput("Someone is following me")
            rule.onNodeWithTag("advisor_send").performClick()
            // The reply starts with Advice for: followed by the question, so it is matched as a
            // substring; the next line finds the question itself.
            scrollTo(hasText("Advice for: Someone is following me", substring = true))
            scrollTo(hasText("Someone is following me"))
        }
    }

    @Test
    fun chatPostsWithAPhotoThenLikesAndComments() {
        // Another user's photo post, uploaded and synced as their app does
        val other = (runBlocking { SupabaseClient.registerUser("Meera", "meera@example.com", "s3cret-pass") } as AuthOutcome.Session).response
        // registerUser returns a Session outcome here, and its access token signs both the upload
        // and the post insert as a bearer token.
        val otherAuth = "Bearer ${other.accessToken}"
        // A blank 32 by 32 JPEG serves as the other user's photo bytes.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        runBlocking {
            val photoUrl = SupabaseClient.uploadCommunityPhoto(jpeg, other.user!!.id!!, "p1.jpg", otherAuth)!!
            SupabaseClient.insertLogSafe("community_posts", mapOf("post_id" to "p1", "author_id" to other.user!!.id, "author_name" to "Meera",
                "category" to "TIP", "caption" to "Well lit route home", "photo_url" to photoUrl, "timestamp" to 1_000L), otherAuth)
        }
        // Matches nodes that are not inside the p1 post card; combined with a caption or an
        // action, it picks out the post this test makes.
        val ownPost = !hasAnyAncestor(hasTestTag("community_post_p1"))
        signedInUser(); grantPermissions()
        val photo = File(app.cacheDir, "photo.png").also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }
        launch { scenario ->
            tab("Chat")
            // The other user's synced post, with its photo, is listed before anything is posted
            // here.
            scrollTo(hasContentDescription("Post photo") and hasAnyAncestor(hasTestTag("community_post_p1")))
            // The Community category chip is chosen and must show as selected.
            rule.onNode(hasText("Community") and hasClickAction()).performScrollTo().performClick().assertIsSelected()
            scrollTo(hasTestTag("community_caption"))
            rule.onNodeWithTag("community_caption").performTextInput("Dark lane near the station")
            rule.onNodeWithTag("community_add_photo").performClick()
            // Robolectric does not run the picker, so the test checks that it is a GET_CONTENT
            // request and returns the PNG file's Uri as its result.
            scenario.onActivity { activity ->
                val picker = shadowOf(activity).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
                shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            }
            waitFor(hasContentDescription("Selected photo"))
            rule.onNodeWithTag("community_post_button").performClick()
            scrollTo(hasText("Dark lane near the station"))
            scrollTo(hasContentDescription("Post photo") and ownPost)

            rule.onNode(hasTestTag("action_Like") and ownPost).performScrollTo().performClick()
            // The like count 1 sits next to the like action.
            waitFor(hasText("1") and hasAnySibling(hasTestTag("action_Like")))
            rule.onNode(hasText("Comments") and ownPost).performScrollTo().performClick()
            rule.onNodeWithTag("community_comment_input").performScrollTo().performTextInput("Stay on the main road")
            rule.onNodeWithTag("community_comment_send").performClick()
            scrollTo(hasText("Stay on the main road"))
            // After one comment, the count reads 1 Comment in the singular.
            scrollTo(hasText("1 Comment"))
        }
    }

    @Test
    fun disabledAccountOnlyViewsTheChat() {
        signedInUser(enabled = false)
        launch {
            tab("Chat")
            rule.onNodeWithTag("community_caption").performTextInput("Hello")
            rule.onNodeWithTag("community_post_button").performClick()
            // Posting while disabled shows the view-only notice, and the post list stays empty.
            waitFor(hasText("Account disabled. Viewing only."))
            rule.onNodeWithText("No posts yet. Be the first to share a tip.").assertExists()
        }
    }
}
