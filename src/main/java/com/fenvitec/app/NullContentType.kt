package com.fenvitec.app

/** Default content type for the message items: none. */
private val NullContentType: (SupportMessage) -> Any? = { _ -> null }
