/*
 * Index-based content-type lookup that applies contentType to items[index].
 */
package com.fenvitec.app

class DiscoverSuggestionsContentTypeFn(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
