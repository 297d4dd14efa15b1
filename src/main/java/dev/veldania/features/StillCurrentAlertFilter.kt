package dev.veldania.features

// Filter used when picking the next alert: accepts only alerts still matching the current state.
internal class StillCurrentAlertFilter(private val features: DrivingFeatures) : (AlertPlayback) -> Boolean {
    override fun invoke(playback: AlertPlayback): Boolean =
        features.currentStateMatches(playback)
}
