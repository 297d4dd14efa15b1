package dev.veldania.features

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Reads the numeric samples of one field from a trip file in one pass,
 *  averaging them into at most 1200 points. A bucket holding a missing value
 *  or a time gap becomes null, so the curve breaks there. */
internal class TripSeriesReader(
    private val store: TripStore,
    private val key: String,
    private val id: String,
) : suspend (CoroutineScope) -> List<TripPoint> {
    override suspend fun invoke(scope: CoroutineScope): List<TripPoint> {
        require(key in store.keys)
        val file = store.file(id)
        val total = file.useLines { it.count() }
        val stride = ((total + 1199) / 1200).coerceAtLeast(1)
        val out = ArrayList<TripPoint>()
        var bucket = 0
        var sum = 0.0
        var gap = false
        var t = 0L
        var previous: Long? = null
        fun flush() {
            if (bucket > 0) out += TripPoint(t, mapOf(key to if (gap) null else sum / bucket))
            bucket = 0; sum = 0.0; gap = false
        }
        file.forEachLine { line ->
            val row = runCatching { JSONObject(line) }.getOrNull()
            if (row?.optString("type") != "sample") return@forEachLine
            t = row.getLong("elapsedMs")
            // More than 3 s between samples counts as a gap.
            if (previous != null && t - previous!! > 3000L) gap = true
            previous = t
            val field = row.getJSONObject("fields").optJSONObject(key)
            if (field != null && !field.isNull("number")) sum += field.getDouble("number") else gap = true
            bucket++
            if (bucket >= stride) flush()
        }
        flush()
        return out
    }
}
