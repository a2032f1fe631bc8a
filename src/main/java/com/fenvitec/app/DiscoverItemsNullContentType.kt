/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.fenvitec.app

object DiscoverItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
