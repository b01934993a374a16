/*
 * Draws the community page as one lazy column: a header with refresh, a post composer, the
 * SOS-target chips, then one card per post. The post data, reactions, upload status, errors and
 * SOS target come from CommunityViewModel StateFlows collected here, and each post action calls a
 * view-model method. The screen itself holds only the draft caption, category, anonymity and
 * picked photo, the single expanded post, and a comment draft per post. A post's comments are
 * fetched only when its card is expanded. NetworkImage loads image bytes on the IO dispatcher from
 * several kinds of URL and draws nothing until a bitmap exists.
 */
package com.valvofen.ai.ui.screens

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvofen.ai.data.api.SupabaseClient
import com.valvofen.ai.data.preference.SessionManager
import com.valvofen.ai.ui.viewmodel.CommunityViewModel
import com.valvofen.ai.ui.viewmodel.MainViewModel
import com.valvofen.ai.ui.viewmodel.SosBroadcastTarget
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Community palette
internal val ValvofenDeep = Color(0xFF1E2A3A)
/**
 * These colours are internal, so any file in the module can share them.
 */
internal val ValvofenMuted = Color(0xFF6B7280)
internal val ValvofenAmber = Color(0xFFD97706)

/** The categories a post can take; the stored value is the key. */
private val communityCategories = listOf("TIP", "ALERT", "UNSAFE_AREA")

/**
 * An unknown category still renders: its raw key is passed where the known ones pass a label, with
 * the muted colour and an info icon, so "OTHER" shows as "OTHER".
 */
internal fun categoryMeta(category: String): CategoryMeta = when (category) {
    "TIP" -> CategoryMeta("Safety tip", Color(0xFF15803D), Icons.Default.Lightbulb)
    "ALERT" -> CategoryMeta("Alert", Color(0xFFDC2626), Icons.Default.Warning)
    "UNSAFE_AREA" -> CategoryMeta("Unsafe area", ValvofenAmber, Icons.Default.LocationOn)
    else -> CategoryMeta(category, ValvofenMuted, Icons.Outlined.Info)
}

/**
 * The timestamp is in epoch milliseconds and is shown in the device's locale and time zone, with
 * an abbreviated month and a 12-hour clock with an AM/PM marker. A new formatter is built on each
 * call.
 */
internal fun formatTimestamp(timestamp: Long): String =
    SimpleDateFormat("d MMM yyyy, h:mm a", Locale.getDefault()).format(Date(timestamp))

@Composable
fun CommunityScreen(
    communityViewModel: CommunityViewModel,
    mainViewModel: MainViewModel
) {
    // Each collected flow recomposes the screen when it changes.
    val posts = communityViewModel.posts.collectAsState()
    val userReactions = communityViewModel.userReactions.collectAsState()
    val isUploading = communityViewModel.isUploading.collectAsState()
    val uploadError = communityViewModel.uploadError.collectAsState()
    val sosBroadcastTarget = communityViewModel.sosBroadcastTarget.collectAsState()
    // Read on each recomposition. A blank ID hides Delete on every post.
    val currentUserId = communityViewModel.getCurrentUserId()

    // rememberSaveable keeps the caption, category and anonymity across rotation and process
    // recreation. The picked photo below uses plain remember, so it is dropped when the activity
    // is recreated.
    var caption by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf("TIP") }
    var isAnonymous by rememberSaveable { mutableStateOf(false) }
    var photoUri by remember { mutableStateOf<Uri?>(null) }
    // Only one post is expanded at a time: opening another one replaces this ID and closes the
    // first.
    var expandedPostId by rememberSaveable { mutableStateOf<String?>(null) }
    // GetContent returns null when the picker is cancelled. In that case any earlier photo is
    // kept.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) photoUri = uri
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF8F7F4)).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(modifier = Modifier.fillMaxWidth().padding(top = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "Community", color = ValvofenDeep, fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
                    Text(text = "Tips and alerts shared by people near you", color = ValvofenMuted, fontSize = 13.sp)
                }
                // A refresh only calls the view model; new posts show up once the posts flow
                // emits.
                IconButton(onClick = { communityViewModel.refreshGlobalPosts() }, modifier = Modifier.testTag("community_refresh")) {
                    Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = ValvofenDeep)
                }
            }
        }

        // ── Composer ─────────────────────────────────────────────────────────
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                shape = RoundedCornerShape(16.dp)
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = caption,
                        onValueChange = { caption = it },
                        modifier = Modifier.fillMaxWidth().testTag("community_caption"),
                        placeholder = { Text("Share a tip or an alert") },
                        minLines = 2
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Chips store the category key, while the labels come from categoryMeta,
                        // so the two stay in step.
                        communityCategories.forEach { key ->
                            FilterChip(
                                selected = category == key,
                                onClick = { category = key },
                                label = { Text(categoryMeta(key).label, fontSize = 12.sp) }
                            )
                        }
                    }
                    photoUri?.let { uri ->
                        Row(verticalAlignment = Alignment.Top) {
                            // The picked content: URI goes through NetworkImage's content-resolver
                            // branch.
                            NetworkImage(
                                url = uri.toString(),
                                contentDescription = "Selected photo",
                                modifier = Modifier.size(72.dp),
                                contentScale = ContentScale.Crop
                            )
                            IconButton(onClick = { photoUri = null }) {
                                Icon(Icons.Default.Close, contentDescription = "Remove photo", tint = ValvofenMuted)
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { photoPicker.launch("image/*") }, modifier = Modifier.testTag("community_add_photo")) {
                            Icon(Icons.Default.CameraAlt, contentDescription = "Add photo", tint = ValvofenDeep)
                        }
                        Checkbox(checked = isAnonymous, onCheckedChange = { isAnonymous = it })
                        Text(text = "Anonymous", color = ValvofenMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        // The caption is trimmed before posting. Caption and photo are cleared as
                        // soon as createPost is called, not when the upload ends, while category
                        // and Anonymous keep their values. Posting needs text or a photo and no
                        // upload in progress: "   " with no photo is disabled, and a photo alone
                        // is enabled and posts an empty caption.
                        Button(
                            onClick = {
                                communityViewModel.createPost(caption.trim(), category, isAnonymous, photoUri)
                                caption = ""
                                photoUri = null
                            },
                            enabled = (caption.isNotBlank() || photoUri != null) && !isUploading.value,
                            colors = ButtonDefaults.buttonColors(containerColor = ValvofenDeep),
                            modifier = Modifier.testTag("community_post_button")
                        ) {
                            // During an upload a spinner replaces the label. The button is also
                            // disabled then.
                            if (isUploading.value) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                            } else {
                                Text("Post")
                            }
                        }
                    }
                    // The error stays on screen until OK calls clearUploadError.
                    uploadError.value?.let { error ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = error,
                                color = Color(0xFFDC2626),
                                fontSize = 13.sp,
                                modifier = Modifier.weight(1f).testTag("community_error")
                            )
                            TextButton(onClick = { communityViewModel.clearUploadError() }) { Text("OK", color = ValvofenDeep) }
                        }
                    }
                }
            }
        }

        // ── SOS broadcast target ─────────────────────────────────────────────
        item {
            Column {
                Text(text = "During SOS, alert", color = ValvofenMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each chip maps an enum value to its label. The selection follows the view
                    // model's flow, so a chip moves only after setSosBroadcastTarget updates it.
                    listOf(
                        SosBroadcastTarget.CONTACTS_ONLY to "Contacts",
                        SosBroadcastTarget.COMMUNITY_ONLY to "Community",
                        SosBroadcastTarget.BOTH to "Both"
                    ).forEach { (target, label) ->
                        FilterChip(
                            selected = sosBroadcastTarget.value == target,
                            onClick = { communityViewModel.setSosBroadcastTarget(target) },
                            label = { Text(label, fontSize = 12.sp) }
                        )
                    }
                }
            }
        }

        // The empty message appears below the composer and target chips, which are always shown.
        if (posts.value.isEmpty()) {
            item {
                Text(
                    text = "No posts yet. Be the first to share a tip.",
                    color = ValvofenMuted,
                    fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp)
                )
            }
        }

        // ── Feed ─────────────────────────────────────────────────────────────
        items(posts.value, key = { it.postId }) { post ->
            // Kept per post, since each call to getCommentsForPost builds a new flow.
            val comments = remember(post.postId) { communityViewModel.getCommentsForPost(post.postId) }.collectAsState()
            // Compared with the screen-wide expanded ID, so expanding this card collapses any
            // other.
            val isExpanded = expandedPostId == post.postId
            // Keyed by post ID, so each post keeps its own unsent comment draft.
            var commentInput by rememberSaveable(post.postId) { mutableStateOf("") }
            // This runs when the card is first composed and again on each toggle, but fetches only
            // while expanded. Collapsing and expanding again, or scrolling an expanded card back
            // into view, fetches again.
            LaunchedEffect(isExpanded) {
                if (isExpanded) communityViewModel.loadCommentsFromSupabase(post.postId)
            }
            Card(
                modifier = Modifier.fillMaxWidth().testTag("community_post_${post.postId}"),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                shape = RoundedCornerShape(16.dp)
            ) {
                // An empty string is passed when the user has no reaction on this post.
                PostDetailHeader(
                    post = post,
                    meta = categoryMeta(post.category),
                    userReaction = userReactions.value[post.postId] ?: "",
                    communityViewModel = communityViewModel,
                    comments = comments
                )
                Row(modifier = Modifier.padding(horizontal = 8.dp)) {
                    TextButton(onClick = { expandedPostId = if (isExpanded) null else post.postId }) {
                        Text(if (isExpanded) "Hide comments" else "Comments", color = ValvofenDeep)
                    }
                    Spacer(Modifier.weight(1f))
                    // Report is offered on every post, the user's own included.
                    TextButton(onClick = { communityViewModel.reportPost(post.postId) }) {
                        Text("Report", color = ValvofenAmber)
                    }
                    // Only the author is offered delete.
                    if (currentUserId.isNotBlank() && post.authorId == currentUserId) {
                        // Delete is shown only when the post's author ID equals the signed-in
                        // user's ID.
                        TextButton(onClick = { communityViewModel.deletePost(post.postId) }) {
                            Text("Delete", color = Color(0xFFDC2626))
                        }
                    }
                }
                if (isExpanded) {
                    Column(
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Comments are listed in the order the flow gives them.
                        comments.value.forEach { comment ->
                            Column {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    Text(text = comment.authorName, color = ValvofenDeep, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                    Text(text = formatTimestamp(comment.timestamp), color = ValvofenMuted, fontSize = 11.sp)
                                }
                                Text(text = comment.text, color = ValvofenDeep, fontSize = 14.sp)
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                value = commentInput,
                                onValueChange = { commentInput = it },
                                modifier = Modifier.weight(1f).testTag("community_comment_input"),
                                placeholder = { Text("Add a comment") },
                                singleLine = true
                            )
                            // The comment uses the composer's Anonymous checkbox, and its text is
                            // sent as typed, without trimming. The draft is cleared right after
                            // the call.
                            IconButton(
                                onClick = {
                                    communityViewModel.addComment(post.postId, commentInput, isAnonymous)
                                    commentInput = ""
                                },
                                enabled = commentInput.isNotBlank(),
                                modifier = Modifier.testTag("community_comment_send")
                            ) {
                                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send comment", tint = ValvofenDeep)
                            }
                        }
                    }
                }
            }
        }

        // The trailing spacer keeps the last card off the bottom edge.
        item { Spacer(Modifier.height(20.dp)) }
    }
}

/**
 * Shows an image from an http(s), data: or content: URL, or a Supabase storage path; nothing is
 * drawn until it has loaded.
 */
@Composable
internal fun NetworkImage(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    val context = LocalContext.current
    // Keyed by URL, so a new URL starts from null and the old image is not shown while the new one
    // loads.
    var bitmap by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // When the URL changes, the load for the previous URL is cancelled and a new one starts.
    LaunchedEffect(url) {
        bitmap = withContext(Dispatchers.IO) {
            try {
                val bytes = when {
                    // Only the text after the first comma is decoded as Base64. Input that is not
                    // valid Base64 throws and ends as no image.
                    url.startsWith("data:") -> Base64.decode(url.substringAfter(","), Base64.DEFAULT)
                    // openInputStream can return null. The bytes are then null and nothing is
                    // drawn.
                    url.startsWith("content:") || url.startsWith("file:") ->
                        context.contentResolver.openInputStream(Uri.parse(url))?.use { it.readBytes() }
                    // A server-relative storage path, as uploadCommunityPhoto returns for another user's post
                    url.startsWith("/storage/") ->
                        SupabaseClient.downloadCommunityPhoto(url, SessionManager(context).getAuthHeader())
                    else -> URL(url).openStream().use { it.readBytes() }
                }
                // decodeByteArray returns null for bytes it cannot decode, which also leaves the
                // image empty.
                bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
            } catch (e: Exception) {
                // Any failure, whether network, storage, stream or decoding, yields null. No retry
                // happens unless the URL changes.
                null
            }
        }
    }
    // The modifier applies only to the Image, so a size such as 72.dp takes no space until the
    // bitmap has loaded.
    bitmap?.let { Image(bitmap = it, contentDescription = contentDescription, modifier = modifier, contentScale = contentScale) }
}

/**
 * Shows the count beside the icon in the same tint. The test tag is built from the description, so
 * "Like" gives "action_Like".
 */
@Composable
internal fun ActionButton(
    icon: ImageVector,
    count: Int,
    tint: Color,
    onClick: () -> Unit,
    contentDesc: String
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 36.dp button gives a larger touch area around the 20.dp icon.
        IconButton(onClick = onClick, modifier = Modifier.size(36.dp).testTag("action_$contentDesc")) {
            Icon(icon, contentDescription = contentDesc, tint = tint, modifier = Modifier.size(20.dp))
        }
        Text(text = count.toString(), color = tint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
