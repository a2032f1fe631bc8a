package com.fenvitec.app

object DiscoverItemsNullKey2 : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(p1: Any?): Any? = null
}
