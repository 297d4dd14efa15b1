package dev.veldania.features

import dev.veldania.data.ValueState
import dev.veldania.data.VehicleValue

class ReminderRules {
    /**
     * Per-reminder debounce state keyed by the gate key; an entry exists only while its reminder
     * is enabled and its trigger is known.
     */
    private val gates = mutableMapOf<String, Gate>()

    fun reset() = gates.clear()

    /**
     * Accepts a value only if its check time is positive and at most 6000 ms before now. A value
     * checked at 1000 and read at 7500 yields null, as does a future timestamp. REFERENCE counts
     * only when reference is true.
     */
    private fun freshNumber(values: Map<String, VehicleValue>, now: Long, key: String, reference: Boolean = false): Double? =
        values[key]
            ?.takeIf { (it.state == ValueState.VALID || reference && it.state == ValueState.REFERENCE) && it.checkedAt > 0 && now - it.checkedAt in 0L..6_000 }
            ?.value
            ?.toDoubleOrNull()
            ?.takeIf { it.isFinite() }

    fun update(values: Map<String, VehicleValue>, now: Long, options: ReminderOptions): List<ReminderEvent> = buildList {
        val speed = freshNumber(values, now, "speed")
        val soc = freshNumber(values, now, "soc")?.takeIf { it in 0.0..100.0 }
        val fuelIsPercent = values["fuel"]?.unit == "%"
        // Fuel is read only when its unit is %, and only then may it be a reference value.
        val fuel = if (fuelIsPercent) freshNumber(values, now, "fuel", true)?.takeIf { it in 0.0..100.0 } else null

        // Clearing uses a 3-unit margin: with a limit of 120, above 120 triggers and below 117
        // clears. Between them the latch holds.
        checkGate(now, "speed", options.speeding, speed?.let { it > options.speedLimit }, speed?.let { it < options.speedLimit - 3 } ?: false, "车速超过设定的${options.speedLimit}公里每小时")
        checkGate(now, "fuel", options.lowFuel, fuel?.let { it <= options.fuelLimit }, fuel?.let { it > options.fuelLimit + 3 } ?: false, if (values["fuel"]?.state == ValueState.REFERENCE) "剩余燃油参考值偏低，请核对仪表" else "剩余燃油偏低，请留意加油")
        checkGate(now, "soc", options.lowSoc, soc?.let { it <= options.socLimit }, soc?.let { it > options.socLimit + 3 } ?: false, "动力电池电量偏低，请留意补能")
        // All four door states must be fresh valid values: unknown must break debounce instead of being treated as closed.
        val doors = listOf("doorFL", "doorFR", "doorRL", "doorRR").map { key -> values[key]?.takeIf { it.state == ValueState.VALID && it.checkedAt > 0 && now - it.checkedAt in 0L..6_000 && it.value in listOf("开启", "关闭") }?.value }
        // Door-open has priority even if another stream is stale; full-door opening-sign cancellation waits for complete closed fields.
        val movingDoorTrigger = when { speed == null -> null; speed <= 1.0 -> false; doors.any { it == "开启" } -> true; doors.all { it == "关闭" } -> false; else -> null }
        // Clearing follows a false trigger, so slowing to 1 or below, or all doors closed, re-arms
        // this reminder.
        checkGate(now, "door", options.movingDoor, movingDoorTrigger, movingDoorTrigger == false, "车辆正在移动，请检查车门是否关好")
    }

    // Emits a reminder once the trigger has held for 2 s, at most once per minute, until cleared.
    private fun MutableList<ReminderEvent>.checkGate(now: Long, key: String, enabled: Boolean, trigger: Boolean?, clear: Boolean, message: String) {
        // Removing the gate drops both its latch and its cooldown, so a re-enabled reminder starts
        // fresh.
        if (!enabled || trigger == null) gates.remove(key) else {
            // A new gate starts latched when the trigger is already true, so that reminder waits
            // for a clear first.
            val gate = gates[key] ?: run { gates[key] = Gate(trigger); return }
            when {
                clear -> { gate.latched = false; gate.since = null }
                !trigger -> gate.since = null
                gate.latched -> Unit
                gate.since == null -> gate.since = now
                // With since at 10000 and now at 12000 the hold is met, while last blocks repeats
                // within 60000 ms.
                now - gate.since!! >= 2_000 && (gate.last == null || now - gate.last!! >= 60_000) -> {
                    add(ReminderEvent(key, message, now)); gate.latched = true; gate.last = now; gate.since = null
                }
            }
        }
    }

    private data class Gate(var latched: Boolean, var since: Long? = null, var last: Long? = null)
}
