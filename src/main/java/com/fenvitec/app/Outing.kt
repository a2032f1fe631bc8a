/*
 * Holds an outing's details, with optional budget and defaulted organizer, city and cover.
 */
package com.fenvitec.app

data class Outing(
    val id: String, val title: String, val section: String,
    val budget: Double?, val startsAt: String, val capacity: Int, val status: String,
    val organizerId: String = "", val city: String = "", val cover: String = ""
)
