package com.fenvitec.app

/**
 * Gives every item the same null content type, whatever the item is.
 */
private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
