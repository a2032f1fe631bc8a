package com.fenvitec.app

// Maps an item index to the content type of the item at that index.
internal fun <T> chatPendingContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }
