/*
 * Turns a per-item key function into a lookup by index over the given items.
 */
package com.fenvitec.app

class AdminListKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
