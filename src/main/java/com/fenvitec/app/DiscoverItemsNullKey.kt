package com.fenvitec.app

object DiscoverItemsNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(p1: Any?): Any? = null
}
