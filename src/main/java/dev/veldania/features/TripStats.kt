package dev.veldania.features

data class TripStats(
    val samples: Long = 0,
    val durationMs: Long = 0,
    val coveredMs: Long = 0,
    val movingMs: Long = 0,
    val estimatedKm: Double? = null,
    val maxKph: Double? = null,
    val odometerKm: Double? = null,
    val socChange: Double? = null,
) {
    /** Covered share of the duration, clamped to [0, 1]; 0 for an empty trip. */
    val coverage: Double get() =
        if (durationMs > 0) (coveredMs.toDouble() / durationMs).coerceIn(0.0, 1.0) else 0.0

    /** Estimated distance over covered time, in km/h. */
    val averageKph: Double? get() {
        // With no covered time the division has no meaning, so no average is reported.
        if (coveredMs <= 0) return null
        // 3,600,000 ms make an hour, so 5 km over 1,800,000 ms gives 10 km/h.
        return estimatedKm?.let { km -> km * (3_600_000.0 / coveredMs) }
    }
}
