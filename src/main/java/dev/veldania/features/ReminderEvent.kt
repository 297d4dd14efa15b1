package dev.veldania.features

/** A reminder that fired; time is SystemClock.elapsedRealtime(). */
data class ReminderEvent(val key: String, val text: String, val time: Long)
