package dev.veldania.ui

import dev.veldania.features.DrivingFeatures

internal class ClearReminderEvents(
    private val features: DrivingFeatures,
) : () -> Unit {
    override fun invoke() {
        features.clearEvents()
    }
}
