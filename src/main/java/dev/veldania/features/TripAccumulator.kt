/*
 * Folds TripPoint samples, one at a time, into running totals, and result builds a TripStats
 * summary from them at any point. Each add compares the new point with the last accepted one, so
 * points must arrive with strictly rising elapsed values.
 */
package dev.veldania.features

/** Aggregates trip statistics incrementally, discarding processed samples. */
class TripAccumulator {
    private var samples = 0L
    private var duration = 0L
    private var covered = 0L
    private var moving = 0L
    private var km = 0.0
    private var maxSpeed: Double? = null
    private var firstOdo: Double? = null
    private var lastOdo: Double? = null
    private var odoCount = 0
    private var odoReset = false
    private var firstSoc: Double? = null
    private var lastSoc: Double? = null
    private var socCount = 0
    private var previous: TripPoint? = null

    fun add(point: TripPoint) {
        // Rejects negative or non-increasing elapsed values, so a duplicate timestamp is ignored
        // and never becomes previous.
        if (point.elapsed < 0 || previous?.let { point.elapsed <= it.elapsed } == true) return
        samples++
        duration = maxOf(duration, point.elapsed.coerceAtLeast(0L))
        val speedNow = point.values["speed"]?.takeIf { it.isFinite() && it >= 0 }
        if (speedNow != null) maxSpeed = maxOf(maxSpeed ?: speedNow, speedNow)
        val old = previous
        val speedPrev = old?.values?.get("speed")?.takeIf { it.isFinite() && it >= 0 }
        val dt = if (old != null) point.elapsed - old.elapsed else 0L
        // Integrate only over short gaps between two valid speed samples (km/h over milliseconds).
        if (speedNow != null && speedPrev != null && dt in 1..3_000) {
            covered += dt
            val avg = (speedNow + speedPrev) / 2
            // Trapezoid step: speeds of 36 and 72 km/h over 1000 ms average 54, giving 54 * 1000 /
            // 3600000 = 0.015 km.
            km += avg * dt / 3_600_000.0
            if (avg > 1.0) moving += dt
        }
        point.values["odometer"]?.takeIf { it.isFinite() && it >= 0 }?.let {
            if (firstOdo == null) firstOdo = it
            // Any drop in the odometer marks a reset, after which result reports no odometer
            // distance.
            lastOdo?.let { prev -> if (it < prev) odoReset = true }
            lastOdo = it
            odoCount++
        }
        point.values["soc"]?.takeIf { it.isFinite() && it in 0.0..100.0 }?.let {
            if (firstSoc == null) firstSoc = it
            lastSoc = it
            socCount++
        }
        previous = point
    }

    /**
     * Distance stays null until some gap was integrated; the odometer and SOC deltas each need at
     * least two valid readings.
     */
    fun result() = TripStats(
        samples, duration, covered, moving,
        km.takeIf { covered > 0 }, maxSpeed,
        if (odoCount >= 2 && !odoReset) lastOdo!! - firstOdo!! else null,
        if (socCount >= 2) lastSoc!! - firstSoc!! else null,
    )
}
