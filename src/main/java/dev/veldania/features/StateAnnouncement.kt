/*
 * One alert: its channel, spoken text, sound key and triggering value.
 */
package dev.veldania.features

data class StateAnnouncement(val channel: AlertChannel, val text: String, val sound: String, val expectedValue: String)
