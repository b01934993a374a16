/*
 * Keeps the community feed for this app: the Room tables for posts, comments and reactions are
 * exposed to the UI as StateFlows, and every user action writes there first. When SupabaseClient
 * is configured, the same change is then mirrored to the cloud. The isUploading and uploadError
 * flows are shared across actions. Every write goes through AccountAccessGate, which puts its
 * refusal message in uploadError. When the ViewModel is created it pulls global posts into the
 * cache. The top-level extensions below do image compression, comment loading and post sync again,
 * reaching the class only through its internal members.
 */
package com.valvofen.ai.ui.viewmodel

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valvofen.ai.data.access.AccountAccessGate
import com.valvofen.ai.data.api.SupabaseClient
import com.valvofen.ai.data.database.CommunityPost
import com.valvofen.ai.data.database.PostComment
import com.valvofen.ai.data.database.ValvofenDatabase
import com.valvofen.ai.data.database.UserPostReaction
import com.valvofen.ai.data.preference.SessionManager
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class CommunityViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * TAG is internal rather than private so the top-level private extensions in this file can
     * read it; Kotlin extensions cannot see private members of the class they extend.
     */
    internal val TAG = "CommunityViewModel"
    /**
     * Room database handle; the three DAOs below come from it, and commentDao is internal for the
     * same reason as TAG.
     */
    private val db = ValvofenDatabase.getDatabase(application)
    private val postDao = db.communityPostDao()
    internal val commentDao = db.postCommentDao()
    private val reactionDao = db.userPostReactionDao()
    private val sessionManager = SessionManager(application)
    /**
     * Holds the account-enabled state; refreshed once in init and then read both through the
     * suspend requireEnabled and the synchronous isKnownEnabled.
     */
    private val accountAccessGate = AccountAccessGate(application)

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this block sits
     * after the DAO and gate fields so that both are assigned before the launched coroutines use
     * them.
     */
    init {
        // Fetch live global posts from central cloud when the ViewModel is created
        refreshGlobalPosts()
        // The SOS broadcast choice reads the gate without a network call, so it is checked here once.
        viewModelScope.launch { accountAccessGate.refresh() }
    }

    /**
     * WhileSubscribed(5000) keeps the Room query running for five seconds after the last collector
     * leaves, so a screen rotation reuses it instead of re-querying; collectors see an empty list
     * until Room's first emission.
     */
    val posts = postDao.getAllPosts().stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList()
    )

    /**
     * Posts marked by reportPost show up here, shared with the same five-second policy as posts.
     */
    val flaggedPosts = postDao.getFlaggedPosts().stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList()
    )

    // All user reactions as a map: postId → reaction string
    val userReactions = reactionDao.observeAllReactionsForUser(getCurrentUserId())
        .toReactionsByPost()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /**
     * True only while a createPost coroutine is past the access check; its finally block always
     * sets it back to false, including on failure.
     */
    private val _isUploading = MutableStateFlow(false)
    val isUploading = _isUploading.asStateFlow()

    /**
     * Single message slot written by createPost, setSosBroadcastTarget and every refused access
     * check; createPost clears it at the start and clearUploadError clears it on demand.
     */
    private val _uploadError = MutableStateFlow<String?>(null)
    val uploadError = _uploadError.asStateFlow()

    // Selected post for comments view
    private val _selectedPostId = MutableStateFlow<String?>(null)
    val selectedPostId = _selectedPostId.asStateFlow()

    // Broadcast toggle state
    private val _sosBroadcastTarget = MutableStateFlow(SosBroadcastTarget.BOTH)
    /**
     * Starts at BOTH and changes only through setSosBroadcastTarget when the gate already reports
     * the account enabled.
     */
    val sosBroadcastTarget = _sosBroadcastTarget.asStateFlow()

    /**
     * Returns an empty string when no session user id is stored; createPost, toggleDislike and
     * addComment treat a blank id as logged out and stop.
     */
    internal fun getCurrentUserId(): String {
        return sessionManager.userId ?: ""
    }

    internal fun getAuthHeader(): String {
        return sessionManager.getAuthHeader()
    }

    /**
     * Suspends while the gate checks the account; on refusal it writes the view-only message to
     * uploadError so each caller can simply return.
     */
    private suspend fun requireEnabledAccess(): Boolean {
        if (accountAccessGate.requireEnabled()) return true
        _uploadError.value = "Account disabled. Viewing only."
        return false
    }

    fun selectPost(postId: String) {
        _selectedPostId.value = postId
    }

    /**
     * Each call builds a separate StateFlow with its own upstream Room subscription, starting
     * empty until the query emits.
     */
    fun getCommentsForPost(postId: String) = commentDao.getCommentsForPost(postId).stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList()
    )

    /**
     * Runs synchronously, so it relies on the gate's cached state from the init refresh instead of
     * a suspend check; a refusal leaves the previous target unchanged.
     */
    fun setSosBroadcastTarget(target: SosBroadcastTarget) {
        if (!accountAccessGate.isKnownEnabled()) {
            _uploadError.value = "Account disabled. Viewing only."
            return
        }
        _sosBroadcastTarget.value = target
    }

    /** Creates a new community post; uploads photo first if URI present. */
    fun createPost(
        caption: String,
        category: String,
        isAnonymous: Boolean,
        photoUri: Uri?
    ) {
        // The login check runs before launching so the error is set immediately, with no coroutine
        // started.
        val uid = getCurrentUserId()
        if (uid.isBlank()) {
            _uploadError.value = "You must be logged in to post."
            return
        }

        // A null or blank stored name falls back to "Valvofen User".
        val authorName = if (isAnonymous) "Anonymous" else (sessionManager.userName?.ifBlank { "Valvofen User" } ?: "Valvofen User")
        // The id is made before any upload so the storage file name, the local row and the cloud
        // row all share it.
        val postId = UUID.randomUUID().toString()

        viewModelScope.launch {
            // A refused account returns here, before isUploading is raised, so the spinner never
            // shows.
            if (!requireEnabledAccess()) return@launch
            _isUploading.value = true
            _uploadError.value = null

            try {
                // Compress image to under 300KB
                var photoUrl = ""
                var remotePhotoUrl: String? = null
                if (photoUri != null) {
                    // Inside the class this call resolves to the member compressImage, since
                    // Kotlin prefers a member over an extension of the same name; maxKb 300 means
                    // a 307200-byte target.
                    val compressedBytes = compressImage(getApplication(), photoUri, maxKb = 300)
                    if (compressedBytes != null) {
                        // Encode as Base64 data URI for direct on-device display, and optionally upload to Supabase
                        val base64Str = Base64.encodeToString(compressedBytes, Base64.NO_WRAP)
                        // The local post keeps the data URI, which this device can show. A non-blank
                        // storage path from the upload goes to the cloud row instead; a failed upload
                        // leaves the data URI there too.
                        photoUrl = "data:image/jpeg;base64,$base64Str"

                        if (SupabaseClient.isConfigured()) {
                            remotePhotoUrl = uploadPhotoToSupabase(postId, compressedBytes)
                        }
                    } else {
                        // When compression returns null the post keeps the original content URI
                        // string as its photo.
                        photoUrl = photoUri.toString()
                    }
                }

                val post = CommunityPost(
                    postId = postId,
                    authorId = uid,
                    authorName = authorName,
                    isAnonymous = isAnonymous,
                    category = category,
                    caption = caption,
                    photoUrl = photoUrl,
                    timestamp = System.currentTimeMillis()
                )

                // Inserting locally before the cloud sync makes the post appear in posts even if
                // the sync later fails.
                postDao.insertPost(post)

                // Sync to Supabase if configured
                if (SupabaseClient.isConfigured()) {
                    // With an upload result such as a storage path the cloud row carries that
                    // path, while the local row keeps the data URI; a null or blank result sends
                    // the data URI unchanged.
                    syncPostToSupabase(if (remotePhotoUrl.isNullOrBlank()) post else post.copy(photoUrl = remotePhotoUrl))
                }
            } catch (e: Exception) {
                Log.e(TAG, "createPost failed: ${e.message}", e)
                _uploadError.value = "Failed to create post. Please try again."
            } finally {
                // Runs on success, on a caught failure and on cancellation, so the upload flag
                // cannot stay stuck on.
                _isUploading.value = false
            }
        }
    }

    /**
     * Transitions: no reaction becomes LIKE with one more like; LIKE is removed with one fewer
     * like; DISLIKE becomes LIKE with one fewer dislike and one more like.
     */
    fun toggleLike(postId: String) {
        viewModelScope.launch {
            if (!requireEnabledAccess()) return@launch
            val uid = getCurrentUserId()
            val currentReaction = reactionDao.getReaction(uid, postId)
            // Any value other than LIKE or DISLIKE, including null for no stored reaction, takes
            // the else branch and adds a fresh like.
            when (currentReaction) {
                "LIKE" -> {
                    // Unlike
                    reactionDao.removeReaction(uid, postId)
                    postDao.decrementLike(postId)
                }
                "DISLIKE" -> {
                    // Swap to LIKE
                    reactionDao.setReaction(UserPostReaction(uid, postId, "LIKE"))
                    postDao.decrementDislike(postId)
                    postDao.incrementLike(postId)
                }
                else -> {
                    reactionDao.setReaction(UserPostReaction(uid, postId, "LIKE"))
                    postDao.incrementLike(postId)
                }
            }
            // The cloud row records the state after the toggle: NONE when a like was just removed,
            // otherwise LIKE, computed from the reaction read before the change.
            if (SupabaseClient.isConfigured()) {
                SupabaseClient.insertLogSafe("post_reactions", mapOf(
                    "post_id" to postId,
                    "user_id" to uid,
                    "auth_user_id" to uid,
                    "reaction" to if (currentReaction == "LIKE") "NONE" else "LIKE",
                    "timestamp" to System.currentTimeMillis()
                ), getAuthHeader())
            }
        }
    }

    /**
     * Mirror of toggleLike for dislikes: none becomes DISLIKE, DISLIKE is removed, LIKE swaps to
     * DISLIKE with the like count lowered first.
     */
    fun toggleDislike(postId: String) {
        viewModelScope.launch {
            if (!requireEnabledAccess()) return@launch
            val uid = getCurrentUserId()
            if (uid.isBlank()) return@launch
            val currentReaction = reactionDao.getReaction(uid, postId)
            when (currentReaction) {
                "DISLIKE" -> {
                    reactionDao.removeReaction(uid, postId)
                    postDao.decrementDislike(postId)
                }
                "LIKE" -> {
                    reactionDao.setReaction(UserPostReaction(uid, postId, "DISLIKE"))
                    postDao.decrementLike(postId)
                    postDao.incrementDislike(postId)
                }
                else -> {
                    reactionDao.setReaction(UserPostReaction(uid, postId, "DISLIKE"))
                    postDao.incrementDislike(postId)
                }
            }
            // The cloud row carries NONE when a dislike was just removed, otherwise DISLIKE.
            if (SupabaseClient.isConfigured()) {
                SupabaseClient.insertLogSafe("post_reactions", mapOf(
                    "post_id" to postId,
                    "user_id" to uid,
                    "auth_user_id" to uid,
                    "reaction" to if (currentReaction == "DISLIKE") "NONE" else "DISLIKE",
                    "timestamp" to System.currentTimeMillis()
                ), getAuthHeader())
            }
        }
    }

    /**
     * Blank text is ignored and stored text is trimmed, so "  hi " becomes "hi"; the author name
     * follows the same anonymous and fallback rules as createPost.
     */
    fun addComment(postId: String, text: String, isAnonymous: Boolean) {
        if (text.isBlank()) return
        val uid = getCurrentUserId()
        if (uid.isBlank()) return
        val authorName = if (isAnonymous) "Anonymous" else (sessionManager.userName?.ifBlank { "Valvofen User" } ?: "Valvofen User")
        viewModelScope.launch {
            if (!requireEnabledAccess()) return@launch
            val comment = PostComment(
                commentId = UUID.randomUUID().toString(),
                postId = postId,
                authorId = uid,
                authorName = authorName,
                isAnonymous = isAnonymous,
                text = text.trim()
            )
            // The post's comment counter is a separate column, so it is raised after each local
            // insert to stay in step with the comment rows.
            commentDao.insertComment(comment)
            postDao.incrementCommentCount(postId)
            if (SupabaseClient.isConfigured()) {
                // The cloud row reuses the comment's own id and timestamp, so the local and remote
                // copies match and loadCommentsFromSupabase can recognise it by id later.
                SupabaseClient.insertLogSafe("post_comments", mapOf(
                    "comment_id" to comment.commentId,
                    "post_id" to postId,
                    "author_id" to uid,
                    "author_name" to authorName,
                    "is_anonymous" to isAnonymous,
                    "text" to text.trim(),
                    "timestamp" to comment.timestamp,
                    "auth_user_id" to uid
                ), getAuthHeader())
            }
        }
    }

    /**
     * Flagging is local only and feeds flaggedPosts; nothing is sent to Supabase.
     */
    fun reportPost(postId: String) {
        viewModelScope.launch {
            if (!requireEnabledAccess()) return@launch
            postDao.flagPost(postId)
        }
    }

    /**
     * Deletes only the local row, on the IO dispatcher; no cloud call is made here.
     */
    fun deletePost(postId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            if (!requireEnabledAccess()) return@launch
            postDao.adminDeletePost(postId)
        }
    }

    /**
     * Same behaviour as deletePost, including the access check.
     */
    fun adminDeletePost(postId: String) = deletePost(postId)

    fun clearUploadError() { _uploadError.value = null }

    // ---- Private helpers ----

    private suspend fun compressImage(context: Context, uri: Uri, maxKb: Int): ByteArray? {
        // Decodes at reduced size, scales the longest side to 800 pixels, then lowers JPEG quality
        // until the bytes fit; any exception or undecodable stream yields null.
        return withContext(Dispatchers.IO) {
            try {
                // Downsample while decoding to keep memory use low
                val opts = BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.RGB_565
                    // RGB_565 uses two bytes per pixel with no alpha, and inSampleSize 4 decodes
                    // at a quarter of each side, for example 4000x3000 becomes 1000x750.
                    inSampleSize = 4
                }
                // If the resolver returns no stream the whole use expression is null, which is
                // what the method returns.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    val bmp = BitmapFactory.decodeStream(input, null, opts)
                        ?: return@withContext null

                    val scaled = scaleBitmap(bmp, maxWidth = 800)
                    val out = ByteArrayOutputStream()
                    // Qualities tried are 85, 75, 65, 55, 45, 35 and 25; after the 25 pass quality
                    // is 15, the loop ends, and those bytes are returned even if still above the
                    // limit.
                    var quality = 85
                    do {
                        out.reset()
                        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
                        quality -= 10
                    } while (out.size() > maxKb * 1024 && quality > 20)

                    // Identity comparison works because scaleBitmap returns the same instance when
                    // no scaling was needed, so a bitmap is never recycled twice.
                    if (bmp != scaled) bmp.recycle()
                    scaled.recycle()
                    out.toByteArray()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Image compression failed: ${e.message}")
                null
            }
        }
    }

    /**
     * Caps the longer side, not just the width: 1000x750 with maxWidth 800 gives ratio 0.8 and
     * 800x600, while 600x400 comes back as the same object.
     */
    internal fun scaleBitmap(source: Bitmap, maxWidth: Int): Bitmap {
        if (source.width <= maxWidth && source.height <= maxWidth) return source
        val ratio = maxWidth.toFloat() / maxOf(source.width, source.height)
        val newW = (source.width * ratio).toInt()
        val newH = (source.height * ratio).toInt()
        return Bitmap.createScaledBitmap(source, newW, newH, true)
    }

    /**
     * Stores the file as postId.jpg under the current user id and returns the client's result, or
     * null when the upload throws.
     */
    private suspend fun uploadPhotoToSupabase(postId: String, bytes: ByteArray): String? {
        return withContext(Dispatchers.IO) {
            try {
                Log.i(TAG, "Uploading photo bytes to Supabase storage for post $postId (${bytes.size / 1024}KB)")
                val uid = getCurrentUserId()
                SupabaseClient.uploadCommunityPhoto(bytes, uid, "$postId.jpg", getAuthHeader())
            } catch (e: Exception) {
                Log.e(TAG, "Photo upload failed: ${e.message}")
                null
            }
        }
    }

    // Fetches all live posts from Supabase directly into the local cache on background
    fun refreshGlobalPosts() {
        // Runs on IO and does nothing when Supabase is not configured; any failure is logged and
        // the cache is left as is.
        viewModelScope.launch(Dispatchers.IO) {
            if (!SupabaseClient.isConfigured()) return@launch
            try {
                val globalPosts = SupabaseClient.fetchGlobalCommunityPosts(getAuthHeader())
                for (map in globalPosts) {
                    // Rows without post_id are skipped; other missing fields fall back to fixed
                    // defaults.
                    val remoteId = map["post_id"]?.toString() ?: continue
                    val authorId = map["author_id"]?.toString() ?: "unknown"
                    val authorName = map["author_name"]?.toString() ?: "Valvofen User"
                    // toBoolean is true only for the text "true" in any letter case, so values
                    // such as "1" read as false.
                    val isAnon = map["is_anonymous"]?.toString()?.toBoolean() ?: false
                    val category = map["category"]?.toString() ?: "TIP"
                    val caption = map["caption"]?.toString() ?: ""
                    val photoUrl = map["photo_url"]?.toString() ?: ""
                    // Only a numeric timestamp is used; a string value or a missing one falls back
                    // to the current time.
                    val tsMs = (map["timestamp"] as? Number)?.toLong() ?: System.currentTimeMillis()

                    val post = CommunityPost(
                        postId = remoteId,
                        authorId = authorId,
                        authorName = authorName,
                        isAnonymous = isAnon,
                        category = category,
                        caption = caption,
                        photoUrl = photoUrl,
                        timestamp = tsMs
                    )
                    // Insert, ignoring posts that already exist locally
                    postDao.insertPostIgnoreConflict(post)
                }
                // The count logged is the number of rows fetched, not the number actually
                // inserted.
                Log.i(TAG, "Synced ${globalPosts.size} global posts (IGNORE conflict)")
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing global community posts: ${e.message}")
            }
        }
    }

    // Loads a post's comments from Supabase into the local cache
    fun loadCommentsFromSupabase(postId: String) {
        // Each comment id is looked up first, and only unseen comments are inserted and counted,
        // so loading twice does not raise the post's comment count twice.
        viewModelScope.launch(Dispatchers.IO) {
            if (!SupabaseClient.isConfigured()) return@launch
            try {
                val comments = SupabaseClient.fetchCommentsForPost(postId, getAuthHeader())
                for (map in comments) {
                    val commentId = map["comment_id"]?.toString() ?: continue
                    val existing = commentDao.getComment(commentId)
                    if (existing == null) {
                        val comment = PostComment(
                            commentId = commentId,
                            postId = map["post_id"]?.toString() ?: postId,
                            authorId = map["author_id"]?.toString() ?: "unknown",
                            authorName = map["author_name"]?.toString() ?: "Valvofen User",
                            isAnonymous = map["is_anonymous"]?.toString()?.toBoolean() ?: false,
                            text = map["text"]?.toString() ?: "",
                            timestamp = (map["timestamp"] as? Number)?.toLong() ?: System.currentTimeMillis()
                        )
                        commentDao.insertComment(comment)
                        // The counter raised is the requested postId, even when the row carries a
                        // different post_id.
                        postDao.incrementCommentCount(postId)
                    }
                }
                Log.i(TAG, "Synced global comments for post $postId")
            } catch (e: Exception) {
                Log.e(TAG, "Error loading comments from Supabase: ${e.message}")
            }
        }
    }

    /**
     * Failures are only logged, so createPost still finishes successfully when the cloud write
     * throws; auth_user_id is taken from the post's author id.
     */
    private suspend fun syncPostToSupabase(post: CommunityPost) {
        withContext(Dispatchers.IO) {
            try {
                Log.i(TAG, "Syncing post to Supabase: ${post.postId}")
                SupabaseClient.insertLogSafe("community_posts", mapOf(
                    "post_id" to post.postId,
                    "author_id" to post.authorId,
                    "author_name" to post.authorName,
                    "is_anonymous" to post.isAnonymous,
                    "category" to post.category,
                    "caption" to post.caption,
                    "photo_url" to post.photoUrl,
                    "timestamp" to post.timestamp,
                    "auth_user_id" to post.authorId
                ), getAuthHeader())
            } catch (e: Exception) {
                Log.e(TAG, "Failed to sync post to Supabase: ${e.message}")
            }
        }
    }
}

/**
 * Maps the stored reactions to a postId -> reaction lookup.
 */
internal fun Flow<List<UserPostReaction>>.toReactionsByPost(): Flow<Map<String, String>> =
    map { reactions -> reactions.toReactionMap() }

/**
 * Associates each reaction with its post; later entries for the same post win.
 */
internal fun List<UserPostReaction>.toReactionMap(): Map<String, String> =
    associate { it.postId to it.reaction }

/**
 * Uses ImageDecoder on API 28 and later, falling back to BitmapFactory if it throws, then scales
 * to 800 pixels with the class's scaleBitmap; it has no dispatcher switch, so it runs wherever it
 * is called.
 */
private suspend fun CommunityViewModel.compressImage(
    context: Context,
    uri: Uri,
    maxSizeKB: Int
): ByteArray? {
    return try {
        // Decode with ImageDecoder (API 28+) or BitmapFactory
        val originalBitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val source = ImageDecoder.createSource(context.contentResolver, uri)
                // The callback asks ImageDecoder for a mutable bitmap.
                ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                    decoder.isMutableRequired = true
                }
            } catch (e: Exception) {
                // Fallback to BitmapFactory
                val inputStream = context.contentResolver.openInputStream(uri)
                BitmapFactory.decodeStream(inputStream).also { inputStream?.close() }
            }
        } else {
            val inputStream = context.contentResolver.openInputStream(uri)
            BitmapFactory.decodeStream(inputStream).also { inputStream?.close() }
        } ?: return null

        // Resize
        val scaledBitmap = scaleBitmap(originalBitmap, 800)

        // Compress with decreasing quality until under size limit
        val outputStream = ByteArrayOutputStream()
        var quality = 85
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
        // Tries 85, 75, 65, 55, 45, 35 and 25: after the 35 pass quality is still above 30, so one
        // more pass runs at 25, then the loop stops whatever the size.
        while (outputStream.toByteArray().size > maxSizeKB * 1024 && quality > 30) {
            outputStream.reset()
            quality -= 10
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
        }

        outputStream.toByteArray()
    } catch (e: Exception) {
        Log.e(TAG, "Image compression failed: ${e.message}", e)
        null
    }
}

/**
 * Unlike the member version, it inserts every row with an id without checking for an existing
 * comment, and it does not touch the post's comment counter.
 */
private suspend fun CommunityViewModel.loadCommentsFromSupabase(postId: String) {
    if (!SupabaseClient.isConfigured()) return
    try {
        val rows = SupabaseClient.fetchCommentsForPost(postId, getAuthHeader())
        rows.forEach { map ->
            val commentId = map["comment_id"]?.toString() ?: return@forEach
            commentDao.insertComment(
                PostComment(
                    commentId = commentId,
                    postId = postId,
                    authorId = map["author_id"]?.toString() ?: "unknown",
                    authorName = map["author_name"]?.toString() ?: "Valvofen User",
                    isAnonymous = map["is_anonymous"]?.toString()?.toBoolean() ?: false,
                    text = map["text"]?.toString() ?: "",
                    timestamp = (map["timestamp"] as? Number)?.toLong() ?: System.currentTimeMillis()
                )
            )
        }
        Log.i(TAG, "Loaded ${rows.size} comments from Supabase for post $postId")
    } catch (e: Exception) {
        Log.e(TAG, "Error loading comments from Supabase: ${e.message}")
    }
}

/**
 *      Non-critical path: failures are only logged.
 */
private suspend fun CommunityViewModel.syncPostToSupabase(post: CommunityPost) {
    // auth_user_id is taken from the current session user rather than from the post's author id.
    try {
        val rowData = mapOf<String, Any?>(
            "post_id"      to post.postId,
            "author_id"    to post.authorId,
            "author_name"  to post.authorName,
            "is_anonymous" to post.isAnonymous,
            "category"     to post.category,
            "caption"      to post.caption,
            "photo_url"    to post.photoUrl,
            "timestamp"    to post.timestamp,
            "auth_user_id" to getCurrentUserId()
        )
        SupabaseClient.insertLogSafe("community_posts", rowData, getAuthHeader())
    } catch (e: Exception) {
        Log.w(TAG, "Supabase sync failed (non-critical): ${e.message}")
    }
}
