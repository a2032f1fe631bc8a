package com.fenvitec.app

// Runtime knobs that can be flipped while testing.
object TestFlags {
    /** Test mode: open on the first (top-ranked) menu's detail. */
    @Volatile
    var openFirstMenu: Boolean = false

    /** Profile and age gate shown before the app's content. */
    @Volatile
    var gateEnabled: Boolean = true

    /** Service-poller recurring work. */
    @Volatile
    var pollingEnabled: Boolean = true

    /** App search debounce (ms). */
    @Volatile
    var searchDebounceMs: Long = 300L
}
