/*
 * Holds one poll option with its label and vote count.
 */
package com.fenvitec.app

data class FeedOption(val id: String, val label: String, val votes: Int)
