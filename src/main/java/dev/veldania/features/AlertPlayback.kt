/*
 * One pending alert: the queue dedupes by key and ages by at.
 */
package dev.veldania.features

data class AlertPlayback(val key: String, val text: String, val sound: String?, val at: Long, val channel: AlertChannel? = null, val expectedValue: String? = null)
