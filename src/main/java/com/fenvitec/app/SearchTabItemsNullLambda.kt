/*
 * A shared function object that ignores its item and always returns null.
 */
package com.fenvitec.app

object SearchTabItemsNullLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
