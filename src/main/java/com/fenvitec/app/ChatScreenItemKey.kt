package com.fenvitec.app

// Maps an item index to the key of the item at that index.
internal fun <T> chatPendingKey(key: (T) -> Any, items: List<T>): (Int) -> Any =
    { index -> key(items[index]) }
