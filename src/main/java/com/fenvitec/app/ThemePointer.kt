package com.fenvitec.app

/** The remote-theme pointer: the active theme, its version, package hash and URL. */
data class ThemePointer(
    val active: String,
    val version: Int,
    val sha256: String,
    val url: String?,         // package URL, if any
    val minEngineVersion: Int,
)
