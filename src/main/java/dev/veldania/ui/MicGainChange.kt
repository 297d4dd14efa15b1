package dev.veldania.ui

import dev.veldania.features.MicRelay

// The gain slider's change: sets the relay's playback gain.
internal class MicGainChange(private val mic: MicRelay) : (Float) -> Unit {
    override fun invoke(value: Float) = mic.setGain(value)
}
