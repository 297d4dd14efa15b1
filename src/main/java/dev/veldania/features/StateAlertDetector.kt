/*
 * Turns repeated vehicle value snapshots into state announcements for enabled alert channels. Each
 * update compares readings with per-field baselines in previous, which persist between calls along
 * with the last enabled set; reset clears both. A changed value is announced only once it has held
 * for 400 ms, and invalid or stale readings drop the baseline.
 */
package dev.veldania.features

import dev.veldania.data.ValueState
import dev.veldania.data.VehicleValue

class StateAlertDetector {
    /**
     * value is the confirmed baseline; pending holds a differing candidate, and since is when it
     * was first seen.
     */
    private data class Seen(var value: String, var pending: String? = null, var since: Long = 0)
    private val previous = mutableMapOf<String, Seen>()
    private var lastEnabled = emptySet<AlertChannel>()

    fun reset() {
        previous.clear()
        lastEnabled = emptySet()
    }

    fun update(values: Map<String, VehicleValue>, now: Long, options: StateAlertOptions): List<StateAnnouncement> {
        // Symmetric difference, the channels switched on or off since the last call; non-gear
        // fields among them lose their baseline, so the next reading is recorded silently.
        val toggleChanged = (options.enabled - lastEnabled) + (lastEnabled - options.enabled)
        toggleChanged.filter { it.field != "gear" }.forEach { previous.remove(it.field) }
        // The gear baseline is dropped unless gear alerts stay enabled and no newly enabled gear alert matches the current gear.
        if (lastEnabled.any { it.field == "gear" }) {
            if (options.enabled.any { it.field == "gear" }) {
                if ((options.enabled - lastEnabled).any { it.field == "gear" && it.name == "GEAR_${values["gear"]?.value}" }) previous.remove("gear")
            } else previous.remove("gear")
        } else previous.remove("gear")
        lastEnabled = options.enabled
        val out = mutableListOf<StateAnnouncement>()
        val eligible = options.enabled.map { it.field }.toSet()
        // Baselines for fields with no enabled channel are dropped, so re-enabling starts fresh.
        previous.keys.retainAll(eligible)
        eligible.forEach { key ->
            val value = values[key]
            val valid = if (key == "gear") value?.value in setOf("P", "R", "N", "D", "L", "无挡位") || value?.value?.startsWith("M") == true
                else if (key.startsWith("adas")) value?.value in setOf("通知出现", "通知未出现")
                else value?.value in setOf("开启", "关闭")
            // Readings outside the field's expected values, not VALID, never checked, older than 6
            // s or stamped after now clear the baseline.
            if (!valid || value == null || value.state != ValueState.VALID || value.checkedAt <= 0 || now - value.checkedAt !in 0..6000) {
                previous.remove(key)
                return@forEach
            }
            // The first valid reading only sets the baseline and announces nothing.
            val seen = previous[key] ?: run { previous[key] = Seen(value.value); return@forEach }
            if (seen.value == value.value) {
                seen.pending = null
                return@forEach
            }
            // A new candidate restarts the timer. With baseline P, D seen at 1000 and again at
            // 1300 is still waiting, and it is announced at 1400 or later.
            if (seen.pending != value.value) {
                seen.pending = value.value
                seen.since = now
                return@forEach
            }
            // A new value must hold for at least 400 ms before it is announced.
            if (now - seen.since < 400) return@forEach
            seen.value = value.value
            seen.pending = null
            if (key == "gear") {
                // Only P, R, N and D map to channels; L, M-prefixed and no-gear values update the
                // baseline silently.
                val gearChannel = when (value.value) { "P" -> AlertChannel.GEAR_P; "R" -> AlertChannel.GEAR_R; "N" -> AlertChannel.GEAR_N; "D" -> AlertChannel.GEAR_D; else -> null }
                if (gearChannel != null && gearChannel in options.enabled) {
                    val label = when (gearChannel) { AlertChannel.GEAR_P -> "驻车挡"; AlertChannel.GEAR_R -> "倒车挡"; AlertChannel.GEAR_D -> "前进挡"; else -> "空挡" }
                    out += StateAnnouncement(gearChannel, "已切换$label", "alert_gear_${value.value.lowercase()}", value.value)
                }
            } else if (key.startsWith("adas")) {
                // Only the appearing notification is announced; the disappearing one just moves
                // the baseline.
                if (value.value == "通知出现") {
                    val channel = AlertChannel.assistance.single { it.field == key }
                    val text = when (channel) {
                        AlertChannel.ADAS_DRIVING -> "智能驾驶系统已开启"
                        AlertChannel.ADAS_PILOT_MODE -> "已切换到智能领航模式"
                        else -> "智能领航系统已退出，请谨慎驾驶"
                    }
                    out += StateAnnouncement(channel, text, "alert_${channel.name.lowercase()}", value.value)
                }
            } else {
                val channel = AlertChannel.doors.single { it.field == key }
                val open = value.value == "开启"
                // Opening any door except DOOR_FL adds the caution text; the sound key ends in
                // _open or _close.
                out += StateAnnouncement(channel, channel.label + if (open) "已打开" + (if (channel != AlertChannel.DOOR_FL) "，注意后方来车和行人" else "") else "已关闭", "alert_${channel.name.lowercase()}_${if (open) "open" else "close"}", value.value)
            }
        }
        return out
    }

    fun update(values: Map<String, VehicleValue>, now: Long, doors: Boolean, gears: Boolean): List<String> {
        // GEAR_N is never included here, so shifts to neutral go unannounced through this
        // overload.
        return update(values, now, StateAlertOptions(
            (if (doors) AlertChannel.doors else emptyList()).toSet() +
            (if (gears) setOf(AlertChannel.GEAR_D, AlertChannel.GEAR_R, AlertChannel.GEAR_P) else emptySet())
        )).map { it.text }
    }
}
