package dev.veldania.ui

import dev.veldania.features.DrivingFeatures

internal class DrivingPanelsReminderPanelClosure1x4x2x1(
    private val receiver: Any?,
) : () -> Unit {
    override fun invoke() {
        (receiver as DrivingFeatures).clearEvents()
    }
}
