package dev.veldania.ui

import dev.veldania.features.DrivingFeatures
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class DrivingPanelsReminderPanelClosure1x4x2x1(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, DrivingFeatures::class.java, "clearEvents", "clearEvents()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as DrivingFeatures).clearEvents()
    }
}
