package dev.veldania.features

/** Reminder rules and thresholds; the slider ranges are in ReminderPanel. */
data class ReminderOptions(
    val speeding: Boolean = false,
    val speedLimit: Int = 120,
    val lowFuel: Boolean = true,
    val fuelLimit: Int = 15,
    val lowSoc: Boolean = true,
    val socLimit: Int = 20,
    val movingDoor: Boolean = true,
)
