package com.fenvitec.app

/** Default content type for the message items: none. */
internal val NullContentType: (SupportMessage) -> Any? = { _ -> null }

/**
 * Gives every item the same null content type, whatever the item is.
 */
private object AnyNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
