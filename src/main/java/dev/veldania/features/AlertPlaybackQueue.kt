/*
 * Buffers up to eight alerts in arrival order, one per key. poll drains from the front and
 * permanently discards stale, disabled or caller-rejected items until one passes.
 */
package dev.veldania.features

class AlertPlaybackQueue {
    private val items = ArrayDeque<AlertPlayback>()

    fun offer(item: AlertPlayback) {
        // Re-offering a key moves it to the back with the newer content.
        items.removeAll { it.key == item.key }
        // Keep at most 8 pending alerts, dropping the oldest.
        if (items.size >= 8) items.removeFirst()
        items.addLast(item)
    }

    fun poll(now: Long, enabled: Set<AlertChannel>, valid: (AlertPlayback) -> Boolean = { true }): AlertPlayback? {
        while (items.isNotEmpty()) {
            val item = items.removeFirst()
            // Door alerts stay valid longer than the others.
            val ttl = if (item.channel in AlertChannel.doors) 20_000L else 6_000L
            // With now - at = 7000, a gear alert is dropped, and a future at gives a negative age,
            // which is dropped too.
            if (now - item.at !in 0L..ttl) continue
            if (item.channel != null && item.channel !in enabled) continue
            if (!valid(item)) continue
            return item
        }
        return null
    }

    fun keep(enabled: Set<AlertChannel>) {
        items.removeAll { it.channel != null && it.channel !in enabled }
    }

    fun removeWhere(predicate: (AlertPlayback) -> Boolean) {
        items.removeAll(predicate)
    }

    fun clear() = items.clear()
}
