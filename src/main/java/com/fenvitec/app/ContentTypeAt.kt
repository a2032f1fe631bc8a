package com.fenvitec.app

/** Maps an index to the content type of the item at that index. */
internal class ContentTypeAt(
    private val messages: List<SupportMessage>,
    private val contentType: (SupportMessage) -> Any?,
) : (Int) -> Any? {
    /**
     * Index must lie within messages, else the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(messages[index])
}
