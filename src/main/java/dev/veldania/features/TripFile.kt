/*
 * Holds a trip's id, its started value and whether it is complete.
 */
package dev.veldania.features

data class TripFile(val id: String, val started: Long, val complete: Boolean)
