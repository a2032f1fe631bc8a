/*
 * Supplies the feed from a fixed set of four posts built in code: a poll with two counted options
 * and a four-comment thread, an image post with one comment, and two video posts with no body.
 * Nothing is loaded, changed or cached.
 */
package com.fenvitec.app

/** Fixed sample posts for the feed. */
internal object FixtureFeedRepo : FeedRepo {
    /**
     * Builds a new list on each call, so repeated calls return equal content as separate
     * instances; the poll's option counts stay at 7 and 3.
     */
    override fun posts(): List<FeedPost> = listOf(
        FeedPost("p1", "poll", "منذ ساعتين", "نخرج فين الجمعة؟",
            options = listOf(FeedOption("o1", "كورنيش النيل", 7), FeedOption("o2", "وسط البلد", 3)),
            comments = listOf(
                FeedComment("c1", "سلمى", false, "الكورنيش طبعا، الجو حلو"),
                FeedComment("c2", "عمر", false, "وسط البلد احسن، فيه أماكن كتير"),
                FeedComment("c3", "سلمى", false, "عندك حق، بس الكورنيش اهدى", "عمر", true),
                FeedComment("c4", "طيف", true, "حلو! قولوا لنا رأيكم في الخروجة اللي بعدها كمان",
                    null, false, "تحبوا الخروجة الجاية تبقى ايه؟", listOf("مركب في النيل", "كافيه وألعاب"))
            )),
        FeedPost("p2", "image", "امبارح", null, comments = listOf(
            FeedComment("c5", "Ali", false, "جميل"))),
        FeedPost("p3", "video", "من يومين", null),
        FeedPost("p4", "video", "من يومين", null),
    )
}
