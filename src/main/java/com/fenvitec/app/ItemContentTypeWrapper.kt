/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.fenvitec.app

internal class ItemContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; the item passed on may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
