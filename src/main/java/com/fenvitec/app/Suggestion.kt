package com.fenvitec.app

/** An event idea suggestion. */
data class Suggestion(
    val id: String,
    val title: String,
    val area: String,
    val whenText: String,
    val note: String,
)
