/*
 * Immutable set of enabled alert channels; with returns an updated copy.
 */
package dev.veldania.features

data class StateAlertOptions(val enabled: Set<AlertChannel> = emptySet()) {
    fun with(channel: AlertChannel, on: Boolean) = copy(enabled = if (on) enabled + channel else enabled - channel)
}
