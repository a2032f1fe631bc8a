package com.fenvitec.app

// Default content type for pending items: none.
internal val chatPendingNoContentType: (Any?) -> Any? = { null }
