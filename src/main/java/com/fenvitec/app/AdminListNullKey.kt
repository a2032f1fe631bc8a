/*
 * A per-item function that ignores its argument and returns null.
 */
package com.fenvitec.app

object AdminListNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
