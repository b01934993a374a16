package com.valvofen.ai.viewmodel

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.valvofen.ai.data.api.SupabaseClient
import com.valvofen.ai.data.database.ValvofenDatabase
import com.valvofen.ai.data.preference.SessionManager
import com.valvofen.ai.stubs.GeminiStandIn
import com.valvofen.ai.stubs.SupabaseStandIn
import com.valvofen.ai.ui.viewmodel.AuthViewModel
import com.valvofen.ai.ui.viewmodel.CommunityViewModel
import com.valvofen.ai.ui.viewmodel.SituationViewModel
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-up, log-in, community and advisor jobs through the view models the app creates, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class NetworkViewModelsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Getters, so each read builds a new SessionManager and sees what the view models stored.
     */
    private val session get() = SessionManager(app)
    private val db get() = ValvofenDatabase.getDatabase(app)

    @Before
    fun startStandIns() = runBlocking {
        SupabaseStandIn.start(); SupabaseStandIn.reset()
        GeminiStandIn.start(); GeminiStandIn.reset()
        // Emptied so posts, comments and reactions from another test cannot be counted here.
        db.communityPostDao().clearAll(); db.postCommentDao().clearAll(); db.userPostReactionDao().clearAll()
    }

    /** Runs the main looper (viewModelScope) until the value is done. */
    private fun <T> eventually(read: () -> T, done: (T) -> Boolean): T {
        // Up to 201 reads 25 ms apart, about 5 s; the looper is idled before each read so queued
        // viewModelScope work runs, and after the last try the value is returned for the caller's
        // assertion.
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); read().let { if (done(it)) return it }; Thread.sleep(25) }
        return read()
    }

    /**
     * Signs up through a new AuthViewModel; registerNewUser is a suspend call, so runBlocking
     * waits for its result, which must be true.
     */
    private fun signedUp(email: String = "asha@example.com") = AuthViewModel(app).also { vm ->
        assertTrue(runBlocking { vm.registerNewUser("Asha", email, "s3cret-pass") })
    }

    @Test
    fun signUpSavesTheSessionReadsAccessAndWritesTheProfile() {
        val vm = signedUp(" Asha@Example.com ")
        val userId = SupabaseStandIn.userIdOf("asha@example.com")!!
        assertTrue(vm.isLoggedIn.value)
        assertEquals(userId, session.userId)
        // A new account is stored as DISABLED; a null profileSetupMessage means the profile row
        // was written.
        assertEquals("DISABLED", session.accountAccessState)
        assertNull(vm.profileSetupMessage.value)
        // last_seen_at is removed before comparing because its value is not fixed by the test.
        assertEquals(listOf(mapOf("auth_user_id" to userId, "email" to "asha@example.com", "name" to "Asha")),
            SupabaseStandIn.rows("valvofen_users").map { it - "last_seen_at" })
    }

    @Test
    fun signUpErrorsGiveTheirMessages() {
        // logout first so the next AuthViewModel starts signed out against an existing account.
        signedUp().logout()
        val vm = AuthViewModel(app)
        assertFalse(runBlocking { vm.registerNewUser("Asha", "asha@example.com", "another-pass") })
        assertEquals("Email already exists. Sign in or use another email.", vm.errorMessage.value)
        // short has five characters, below the eight the message asks for.
        assertFalse(runBlocking { vm.registerNewUser("Ravi", "ravi@example.com", "short") })
        assertEquals("Use 8 or more characters.", vm.errorMessage.value)
    }

    @Test
    fun logInLogOutAndAWrongPassword() {
        signedUp().logout()
        assertFalse(session.isLoggedIn)
        val vm = AuthViewModel(app)
        assertFalse(runBlocking { vm.loginExistingUser("asha@example.com", "wrong-pass") })
        assertEquals("Email or password is incorrect.", vm.errorMessage.value)
        assertTrue(runBlocking { vm.loginExistingUser("asha@example.com", "s3cret-pass") })
        assertTrue(vm.isLoggedIn.value && session.isLoggedIn)
        vm.logout()
        assertFalse(vm.isLoggedIn.value || session.isLoggedIn)
    }

    @Test
    fun failedProfileSetupIsRetried() {
        // With profile writes failing, sign-up still succeeds but leaves a message about finishing
        // setup later.
        SupabaseStandIn.failWrites("valvofen_users")
        val vm = signedUp()
        assertEquals("Signed in. Finish setup later.", vm.profileSetupMessage.value)
        SupabaseStandIn.failWrites("valvofen_users", on = false)
        // Once writes are accepted, retryProfileSetup writes the profile, clearing the issue with
        // exactly one user row.
        assertTrue(runBlocking { vm.retryProfileSetup() })
        assertFalse(vm.hasProfileSetupIssue())
        assertEquals(1, SupabaseStandIn.rows("valvofen_users").size)
    }

    @Test
    fun launchWithAStoredSessionRefreshesTokensOrLogsOut() {
        signedUp()
        val (access, refresh) = session.accessToken to session.refreshToken
        AuthViewModel(app) // the app's start: the stored session is refreshed once
        // The refresh runs in viewModelScope, so the stored refresh token is polled until it
        // changes; the access token must change with it.
        assertNotEquals(refresh, eventually({ session.refreshToken }) { it != refresh })
        assertNotEquals(access, session.accessToken)
        assertTrue(session.isLoggedIn)

        SupabaseStandIn.reset() // the server no longer knows the stored refresh token
        val vm = AuthViewModel(app)
        // The refresh now fails, so the view model logs out and the stored session is cleared.
        assertFalse(eventually({ vm.isLoggedIn.value }) { !it })
        assertFalse(session.isLoggedIn)
    }

    @Test
    fun feedIsFilledNewestFirst() {
        signedUp()
        runBlocking {
            // The posts go straight to the server with timestamps 1 000 and 2 000, older first, so
            // the newest-first order cannot come from insertion order.
            listOf("older" to 1_000L, "newer" to 2_000L).forEach { (caption, ts) ->
                SupabaseClient.insertLogSafe("community_posts", mapOf("post_id" to caption, "author_id" to "u", "author_name" to "Meera",
                    "caption" to caption, "category" to "TIP", "timestamp" to ts), session.getAuthHeader())
            }
        }
        CommunityViewModel(app) // refreshes the feed as it starts
        // Polls the local posts table until both server rows have been copied into it.
        val feed = eventually({ runBlocking { db.communityPostDao().getAllPosts().first() } }) { it.size == 2 }
        assertEquals(listOf("newer", "older"), feed.map { it.caption })
    }

    @Test
    fun enabledAccountPostsWithPhotoLikesAndComments() {
        signedUp()
        val userId = session.userId!!
        // Posting, reacting and commenting need an enabled account; disabledAccountIsViewingOnly
        // shows the refusal otherwise.
        SupabaseStandIn.enableAccount(userId)
        // A real 64 by 48 PNG written with ImageIO, so the chosen photo file holds a decodable
        // image.
        val photo = File(app.cacheDir, "photo.png").also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }
        val vm = CommunityViewModel(app)

        vm.createPost("Dark lane near the station", "ALERT", false, Uri.fromFile(photo))
        val post = eventually({ SupabaseStandIn.rows("community_posts") }) { it.isNotEmpty() }.single()
        val postId = post["post_id"].toString()
        // The PNG is stored as a .jpg under the user's and the post's ids, and photo_url points at
        // that object's authenticated storage path.
        assertEquals("/storage/v1/object/authenticated/valvofen_community/$userId/$postId.jpg", post["photo_url"])
        assertTrue(SupabaseStandIn.storedObjects.getValue("valvofen_community/$userId/$postId.jpg").isNotEmpty())

        vm.toggleLike(postId)
        assertEquals("LIKE", eventually({ SupabaseStandIn.rows("post_reactions") }) { it.isNotEmpty() }.single()["reaction"])
        vm.toggleDislike(postId)
        // The dislike arrives as a second post_reactions row, so the wait is for two rows and the
        // last one is checked.
        assertEquals("DISLIKE", eventually({ SupabaseStandIn.rows("post_reactions") }) { it.size == 2 }.last()["reaction"])
        vm.addComment(postId, "  Stay on the main road  ", false)
        // The comment is trimmed before it is sent.
        assertEquals("Stay on the main road", eventually({ SupabaseStandIn.rows("post_comments") }) { it.isNotEmpty() }.single()["text"])
    }

    @Test
    fun disabledAccountIsViewingOnly() {
        signedUp()
        val vm = CommunityViewModel(app)
        vm.createPost("Hello", "TIP", false, null)
        assertEquals("Account disabled. Viewing only.", eventually({ vm.uploadError.value }) { it != null })
        // Clearing the first error makes the second wait see the comment's own refusal rather than
        // the post's.
        vm.clearUploadError()
        vm.addComment("some-post", "Hi", false)
        assertEquals("Account disabled. Viewing only.", eventually({ vm.uploadError.value }) { it != null })
        // Neither refused action reached the server.
        assertTrue(SupabaseStandIn.rows("community_posts").isEmpty() && SupabaseStandIn.rows("post_comments").isEmpty())
    }

    private fun advisorReply(vm: SituationViewModel, text: String): String {
        vm.sendMessage(text)
        // The history starts with one entry (see blankInputSendsNothing), so 3 means the question
        // and its reply have both arrived; isLoading false confirms the request finished.
        return eventually({ vm.chatHistory.value }) { it.size == 3 && !vm.isLoading.value }.last().text
    }

    @Test
    fun advisorAnswersFromThePrimaryModel() {
        // The reply is tagged with the model that answered, and the question is trimmed before it
        // is sent.
        assertEquals("[gemma-4-31b-it] Advice for: Someone is following me", advisorReply(SituationViewModel(app), " Someone is following me "))
        assertEquals(listOf("gemma-4-31b-it"), GeminiStandIn.askedModels)

        val cleared = SituationViewModel(app).apply { sendMessage("Help"); clearChat() } // cleared while it waits
        // isLoading turning false shows the pending request ended; both entries left are non-user
        // ones.
        val history = eventually({ cleared.chatHistory.value }) { !cleared.isLoading.value }
        assertEquals("the cleared question stays gone", listOf(false, false), history.map { it.isUser })
    }

    @Test
    fun advisorFallsBackToTheSecondaryModel() {
        GeminiStandIn.failModel("gemma-4-31b-it")
        // When the first model fails, the second is asked next and its answer is shown.
        assertEquals("[gemma-4-26b-a4b-it] Advice for: Help", advisorReply(SituationViewModel(app), "Help"))
        assertEquals(listOf("gemma-4-31b-it", "gemma-4-26b-a4b-it"), GeminiStandIn.askedModels)
    }

    @Test
    fun advisorShowsOfflineStepsWithThePlaceholderKeyOrWhenBothModelsFail() {
        // The advisor's key is read from this system property; with this value no model is asked
        // and offline steps are shown.
        System.setProperty("valvofen.gemini.key", "MY_GEMINI_API_KEY")
        try {
            assertTrue(advisorReply(SituationViewModel(app), "Help").contains("**Immediate steps**"))
            assertTrue(GeminiStandIn.askedModels.isEmpty())
        } finally {
            GeminiStandIn.start() // the stand-in's key again
        }
        GeminiStandIn.failModel("gemma-4-31b-it"); GeminiStandIn.failModel("gemma-4-26b-a4b-it")
        // When both models fail, the reply is the offline notice instead of an error.
        assertTrue(advisorReply(SituationViewModel(app), "Help").startsWith("**AI advisor offline**"))
    }

    @Test
    fun blankInputSendsNothing() {
        val vm = SituationViewModel(app)
        vm.sendMessage("   ")
        // Only the starting entry remains: blank input is neither added nor sent.
        assertEquals(1, vm.chatHistory.value.size)
        assertFalse(vm.isLoading.value)
        assertTrue(GeminiStandIn.askedModels.isEmpty())
    }
}
