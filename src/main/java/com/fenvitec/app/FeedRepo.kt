package com.fenvitec.app

/** Source of the posts shown in the feed. */
internal interface FeedRepo {
    /**
     * Each call returns the whole feed; there is no paging parameter.
     */
    fun posts(): List<FeedPost>
}
