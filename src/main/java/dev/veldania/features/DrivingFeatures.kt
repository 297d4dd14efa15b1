/*
 * Turns the vehicle value map into spoken and sound alerts and reminder events, and owns the trip
 * store and mic relay. A main-dispatched loop reads the current values once a second. It records a
 * trip sample while a trip is recording, then feeds the values to the state detector and the
 * reminder rules. Their outputs go into one playback queue, which plays one item at a time through
 * TextToSpeech or a raw-resource MediaPlayer. TTS callbacks are relaunched onto the same scope as
 * the loop. Channel and rule settings are persisted in the driving_features preferences and
 * published as StateFlows.
 */
package dev.veldania.features

import android.content.Context
import android.media.MediaPlayer
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import dev.veldania.VeldaNiaApplication
import dev.veldania.data.ValueState
import dev.veldania.data.VehicleDataManager
import dev.veldania.data.VehicleValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Voice alerts, reminder rules, trips and the mic relay, following the manager's vehicle values
 * while the activity is visible or a trip is recorded.
 */
class DrivingFeatures(private val context: Context, manager: VehicleDataManager) {
    data class VoiceState(val options: StateAlertOptions, val detail: String = "尚未播报")

    private val app = context as VeldaNiaApplication
    private val prefs = context.getSharedPreferences("driving_features", Context.MODE_PRIVATE)
    /**
     * Main.immediate keeps the loop, TTS completions and MediaPlayer listeners on the main thread.
     * SupervisorJob stops one failed child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val detector = StateAlertDetector()
    private val rules = ReminderRules()
    private val queue = AlertPlaybackQueue()
    private var player: MediaPlayer? = null
    private var speaking = false
    private val tts = TextToSpeech(context) {}.apply {
        setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            // TTS reports progress on its own thread, so completion is posted to scope before
            // finished touches player and speaking.
            override fun onDone(utteranceId: String?) { scope.launch { finished() } }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) { scope.launch { finished() } }
        })
    }

    val vehicleValues: StateFlow<Map<String, VehicleValue>> = manager.repository.values
    /**
     * A channel is enabled unless its preference is stored as false, so with nothing stored every
     * channel starts on.
     */
    private val voiceMutable = MutableStateFlow(VoiceState(StateAlertOptions(AlertChannel.entries.filter { prefs.getBoolean(it.preference, true) }.toSet())))
    val voice: StateFlow<VoiceState> = voiceMutable.asStateFlow()
    /**
     * Each stored value falls back to the matching field of a default ReminderOptions.
     */
    private val optionsMutable = MutableStateFlow(ReminderOptions().let {
        ReminderOptions(
            prefs.getBoolean("speeding", it.speeding), prefs.getInt("speedLimit", it.speedLimit),
            prefs.getBoolean("lowFuel", it.lowFuel), prefs.getInt("fuelLimit", it.fuelLimit),
            prefs.getBoolean("lowSoc", it.lowSoc), prefs.getInt("socLimit", it.socLimit),
            prefs.getBoolean("movingDoor", it.movingDoor),
        )
    })
    val options: StateFlow<ReminderOptions> = optionsMutable.asStateFlow()
    private val eventsMutable = MutableStateFlow(emptyList<ReminderEvent>())
    val events: StateFlow<List<ReminderEvent>> = eventsMutable.asStateFlow()
    val mic = MicRelay(context)
    val trips = TripStore(context)

    init {
        scope.launch { trips.refresh() }
        // Mirrors the recording flag into the application, so update and background can read it
        // from there.
        scope.launch { trips.state.collect { app.tripRunning = it.recording } }
        // Once a second: the trip sample, then alerts and reminders.
        scope.launch {
            while (isActive) {
                val values = vehicleValues.value
                // A sampling error is reported through the trip store and does not end the loop.
                if (trips.state.value.recording) runCatching { trips.sample(values) }.onFailure { trips.error("记录失败：${it.message}") }
                update(values)
                delay(1_000)
            }
        }
    }

    private fun update(values: Map<String, VehicleValue>) {
        // While the app is not visible and no trip is recording, detector and rules are reset on
        // each tick and nothing is queued. Their first update after either becomes true therefore
        // starts from a reset state.
        if (!app.activityVisible && !app.tripRunning) {
            detector.reset()
            rules.reset()
            return
        }
        val now = SystemClock.elapsedRealtime()
        detector.update(values, now, voice.value.options).forEach {
            queue.offer(AlertPlayback(it.channel.name, it.text, it.sound, now, it.channel, it.expectedValue))
        }
        rules.update(values, now, options.value).forEach { event ->
            eventsMutable.value = (listOf(event) + eventsMutable.value).take(30)
            // Reminder items get no sound, so playNext speaks their text through TTS.
            queue.offer(AlertPlayback(event.key, event.text, null, now))
        }
        playNext()
    }

    // An announcement is still due only while its field shows the value it announces.
    internal fun currentStateMatches(playback: AlertPlayback): Boolean {
        // Example: an item whose expectedValue is X stays due while its channel's field is VALID
        // and reads X. Once the field changes or turns invalid, the item is stale. Items without a
        // channel are always due.
        val channel = playback.channel ?: return true
        val value = vehicleValues.value[channel.field]
        return value?.state == ValueState.VALID && value.value == playback.expectedValue
    }

    private fun playNext() {
        // Only one item plays at a time. While a sound or utterance runs, the next item waits
        // until finished calls back here.
        if (player != null || speaking) return
        val item = queue.poll(SystemClock.elapsedRealtime(), voice.value.options.enabled, StillCurrentAlertFilter(this)) ?: return
        voiceMutable.value = voice.value.copy(detail = "最近播报：${item.text}")
        if (item.sound == null) {
            // speaking is true only if the engine accepted the utterance. Otherwise the failure is
            // shown in detail and playback waits for the next tick or call.
            speaking = tts.speak(item.text, TextToSpeech.QUEUE_FLUSH, null, item.key) == TextToSpeech.SUCCESS
            if (!speaking) voiceMutable.value = voice.value.copy(detail = "语音引擎不可用：${item.text}")
            return
        }
        // The sound name is looked up by name among this package's raw resources.
        val next = MediaPlayer.create(context, context.resources.getIdentifier(item.sound, "raw", context.packageName))
        if (next == null) {
            voiceMutable.value = voice.value.copy(detail = "无法播放提示音 ${item.sound}")
            // A sound that cannot be created is reported, and playNext moves on to the next queued
            // item.
            return playNext()
        }
        player = next
        // Completion and error both go through finished, which releases this player and starts the
        // next item.
        next.setOnCompletionListener { finished() }
        next.setOnErrorListener { _, _, _ -> finished(); true }
        next.start()
    }

    private fun finished() {
        player?.release()
        player = null
        speaking = false
        playNext()
    }

    /**
     * Drops queued items and cuts off the current sound or utterance.
     */
    private fun stopPlayback() {
        queue.clear()
        player?.release()
        player = null
        if (speaking) tts.stop()
        speaking = false
    }

    fun configureChannel(channel: AlertChannel, on: Boolean) {
        prefs.edit().putBoolean(channel.preference, on).apply()
        // Persists the change first, then publishes the new options and hands the resulting
        // enabled set to the queue's keep.
        voiceMutable.value = voice.value.copy(options = voice.value.options.with(channel, on))
        queue.keep(voice.value.options.enabled)
    }

    fun configureRules(value: ReminderOptions) {
        prefs.edit().putBoolean("speeding", value.speeding).putInt("speedLimit", value.speedLimit)
            .putBoolean("lowFuel", value.lowFuel).putInt("fuelLimit", value.fuelLimit)
            .putBoolean("lowSoc", value.lowSoc).putInt("socLimit", value.socLimit)
            .putBoolean("movingDoor", value.movingDoor).apply()
        // Resetting the rules after publishing makes the next tick evaluate them from a reset
        // state under the new limits.
        optionsMutable.value = value
        rules.reset()
    }

    // The test button.
    fun speak() {
        // Its sound alert_test is resolved in playNext as a raw resource of this package.
        queue.offer(AlertPlayback("test", "测试语音", "alert_test", SystemClock.elapsedRealtime()))
        playNext()
    }

    fun clearEvents() {
        eventsMutable.value = emptyList()
    }

    // The activity left the screen: the mic stops; alerts stop unless a trip is recorded.
    fun background() {
        // The once-a-second loop keeps running. update stops queuing once the activity is not
        // visible and no trip runs.
        mic.stop()
        if (!app.tripRunning) stopPlayback()
    }
}
