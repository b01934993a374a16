/*
 * Renders the top of a post's detail list as one lazy item: an optional cropped photo, a tinted
 * category badge, the author and formatted time, an optional caption, like and dislike buttons,
 * and a comment count. Everything shown comes from the parameters. Taps only forward the post's id
 * to the view model's toggle methods, so the buttons change only once a new post or reaction is
 * passed back in. Reading the comments list through State lets the count recompose when that list
 * changes.
 */
package com.valvofen.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvofen.ai.data.database.CommunityPost
import com.valvofen.ai.data.database.PostComment
import com.valvofen.ai.ui.viewmodel.CommunityViewModel

/** The scrollable top section: photo, author, caption, like/dislike strip, comment-count row. */
@Composable
internal fun LazyItemScope.PostDetailHeader(
    post: CommunityPost,
    meta: CategoryMeta,
    userReaction: String,
    communityViewModel: CommunityViewModel,
    comments: State<List<PostComment>>
) {
    // The outer column has no padding so the photo can span the full width; only the text block
    // below is padded.
    Column(modifier = Modifier.fillMaxWidth()) {
        // A blank URL, whether empty or only whitespace, leaves out the image entirely and
        // reserves no space for it.
        if (post.photoUrl.isNotBlank()) {
            // The height is capped at 360dp, and Crop fills the width while trimming whatever
            // overflows that cap.
            NetworkImage(
                url             = post.photoUrl,
                contentDescription = "Post photo",
                modifier        = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                contentScale    = ContentScale.Crop
            )
        }
        Column(modifier = Modifier.padding(16.dp)) {
            // ── Category badge ────────────────────────────────────────────────
            Surface(shape = RoundedCornerShape(20.dp), color = meta.color.copy(alpha = 0.12f)) {
                // The surface behind the badge uses the category colour at 12% alpha, while the
                // icon and label inside use the full colour.
                CategoryBadge(meta)
            }
            Spacer(Modifier.height(8.dp))
            Text(text = post.authorName, color = ValvofenDeep, fontWeight = FontWeight.SemiBold)
            Text(
                text       = formatTimestamp(post.timestamp),
                color      = ValvofenMuted,
                fontSize   = 11.sp
            )
            Spacer(Modifier.height(10.dp))

            // ── Caption ───────────────────────────────────────────────────────
            if (post.caption.isNotBlank()) {
                Text(
                    text       = post.caption,
                    color      = ValvofenDeep,
                    fontSize   = 15.sp,
                    lineHeight = 22.sp
                )
            }

            Spacer(Modifier.height(12.dp))

            // ── Like / Dislike ────────────────────────────────────────────────
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment     = Alignment.Top
            ) {
                // Exact string matches decide the highlight: any other value, including an empty
                // string, shows both buttons outlined and muted, and at most one can be
                // highlighted.
                val isLiked    = userReaction == "LIKE"
                val isDisliked = userReaction == "DISLIKE"
                // The counts come straight from the post's fields and are not adjusted for
                // userReaction here.
                ActionButton(
                    icon         = if (isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                    count        = post.likesCount,
                    tint         = if (isLiked) Color(0xFFE11D48) else ValvofenMuted,
                    onClick      = { communityViewModel.toggleLike(post.postId) },
                    contentDesc  = "Like"
                )
                ActionButton(
                    icon         = if (isDisliked) Icons.Filled.ThumbDown else Icons.Outlined.ThumbDown,
                    count        = post.dislikesCount,
                    tint         = if (isDisliked) ValvofenAmber else ValvofenMuted,
                    onClick      = { communityViewModel.toggleDislike(post.postId) },
                    contentDesc  = "Dislike"
                )
            }

            Spacer(Modifier.height(8.dp))
            HorizontalDivider(color = ValvofenMuted.copy(alpha = 0.15f))
            Spacer(Modifier.height(8.dp))
            // The count has no "s" only when the size is exactly 1, so 0 gives "0 Comments", 1
            // gives "1 Comment" and 2 gives "2 Comments".
            Text(
                text       = "${comments.value.size} Comment${if (comments.value.size != 1) "s" else ""}",
                color      = ValvofenDeep,
                fontSize   = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
private fun CategoryBadge(meta: CategoryMeta) {
    Row(
        modifier              = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // The label text beside the icon already names the category, so the icon is given no
        // content description.
        Icon(meta.icon, contentDescription = null, tint = meta.color, modifier = Modifier.size(14.dp))
        Text(
            text       = meta.label,
            color      = meta.color,
            fontSize   = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
