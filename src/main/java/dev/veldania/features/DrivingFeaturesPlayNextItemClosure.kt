package dev.veldania.features

// Filter used when picking the next alert: accepts only alerts still matching the current state.
internal class DrivingFeaturesPlayNextItemClosure(private val receiver: DrivingFeatures) : (AlertPlayback) -> Boolean {
    override fun invoke(playback: AlertPlayback): Boolean =
        receiver.currentStateMatches(playback)
}
