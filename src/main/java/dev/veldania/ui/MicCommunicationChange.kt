package dev.veldania.ui

import dev.veldania.features.MicRelay

// The communication switch's change: picks the voice-communication microphone source.
internal class MicCommunicationChange(private val mic: MicRelay) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = mic.setCommunication(value)
}
