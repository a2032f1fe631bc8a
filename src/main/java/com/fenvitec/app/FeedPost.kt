package com.fenvitec.app

/**
 * One feed entry (poll, image or video post). [options] are the poll's choices and
 * [myOption] is the id of the option this user picked, or null. [comments] are the
 * post's comments.
 */
internal data class FeedPost(
    val id: String,
    val kind: String,
    val time: String,
    val body: String?,
    val options: List<FeedOption> = emptyList(),
    val myOption: String? = null,
    val likes: Int = 0,
    val liked: Boolean = false,
    val saved: Boolean = false,
    val comments: List<FeedComment> = emptyList(),
    val reported: Boolean = false,
)
