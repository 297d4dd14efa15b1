package dev.veldania.ui

import dev.veldania.features.MicRelay

// The gain slider's change: sets the relay's playback gain.
internal class DrivingPageDrivingPageClosure7x2x1x2x1x2x1(private val mic: MicRelay) : (Float) -> Unit {
    override fun invoke(value: Float) = mic.setGain(value)
}
