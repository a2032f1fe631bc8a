package com.fenvitec.app

/** Maps an index to the key of the item at that index. */
internal class ItemKeyAt(
    private val messages: List<SupportMessage>,
    private val key: (SupportMessage) -> Any,
) : (Int) -> Any {
    /**
     * Index must lie within messages, else the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(messages[index])
}
