package dev.veldania.features

/** One logical timestamped sample with named numeric values. */
data class TripPoint(val elapsed: Long, val values: Map<String, Double?>)
