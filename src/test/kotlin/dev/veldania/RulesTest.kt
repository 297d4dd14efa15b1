/*
 * Unit tests of the rule classes, driven with hand-built VehicleValue maps and explicit
 * millisecond timestamps instead of a clock. They cover the alert playback queue, the state alert
 * detector for doors, gear and assistance notices, and the fuel and SOC reminders. They also cover
 * the trip accumulator, SplitGeometry's bounds and refusals, and AvmAccess.parked. Each rule
 * object keeps its own state between calls, so the order of the update calls in a test is part of
 * what it checks.
 */
package dev.veldania

import dev.veldania.bridge.AvmAccess
import dev.veldania.data.ValueState
import dev.veldania.data.VehicleValue
import dev.veldania.features.AlertChannel
import dev.veldania.features.AlertPlayback
import dev.veldania.features.AlertPlaybackQueue
import dev.veldania.features.ReminderOptions
import dev.veldania.features.ReminderRules
import dev.veldania.features.StateAlertDetector
import dev.veldania.features.StateAlertOptions
import dev.veldania.features.TripAccumulator
import dev.veldania.features.TripPoint
import dev.veldania.split.data.Bounds
import dev.veldania.split.data.SplitArea
import dev.veldania.split.data.SplitGeometry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * Builds one map entry keyed by the field key, with the key also used as the label, so tests
     * can write mapOf(value(...), value(...)).
     */
    private fun value(key: String, value: String, at: Long, state: ValueState = ValueState.VALID, unit: String = "") =
        key to VehicleValue(key, key, value, unit, state, checkedAt = at)

    @Test
    fun alertQueueKeepsTheNewestPerKeyAndDropsLateOrSwitchedOffItems() {
        val queue = AlertPlaybackQueue()
        queue.offer(AlertPlayback("DOOR_FL", "open", "s", 0, AlertChannel.DOOR_FL))
        // Same key as the line above, so this newer item replaces the "open" one rather than
        // queueing behind it.
        queue.offer(AlertPlayback("DOOR_FL", "close", "s", 1, AlertChannel.DOOR_FL))
        queue.offer(AlertPlayback("GEAR_D", "d", "s", 1, AlertChannel.GEAR_D))
        queue.offer(AlertPlayback("fuel", "low", null, 1))
        assertEquals("close", queue.poll(10_000, setOf(AlertChannel.DOOR_FL))?.text) // doors wait up to 20 s
        assertEquals(null, queue.poll(10_000, setOf(AlertChannel.DOOR_FL))) // gear is off, the reminder is older than 6 s
        // Ten items with distinct keys, all at time 0; the first poll returning "2" shows the two
        // oldest were dropped.
        repeat(10) { queue.offer(AlertPlayback("k$it", "$it", null, 0)) }
        assertEquals("2", queue.poll(0, emptySet())?.text)
        // The predicate rejects "3", which is discarded rather than kept for later, so the next
        // item, "4", is returned.
        assertEquals("4", queue.poll(0, emptySet()) { it.text != "3" }?.text) // no longer matching: dropped
    }

    @Test
    fun stateAlertsWaitForAStableChangeAfterTheBaseline() {
        val detector = StateAlertDetector()
        val on = StateAlertOptions(AlertChannel.entries.toSet())
        // The first update only records a baseline for each key, so nothing is said.
        assertTrue(detector.update(mapOf(value("doorFR", "关闭", 1), value("gear", "P", 1)), 1, on).isEmpty())
        // The changed values are only 0 ms old here; nothing is said until they have held.
        assertTrue(detector.update(mapOf(value("doorFR", "开启", 100), value("gear", "D", 100)), 100, on).isEmpty())
        // Both values are unchanged from 100 to 600 ms, which counts as a stable change and
        // produces one alert per channel.
        val said = detector.update(mapOf(value("doorFR", "开启", 600), value("gear", "D", 600)), 600, on)
        // Sorted because the order of the alerts is not part of the contract.
        assertEquals(listOf("alert_door_fr_open", "alert_gear_d"), said.map { it.sound }.sorted())
        assertEquals("右前门已打开，注意后方来车和行人", said.first { it.channel == AlertChannel.DOOR_FR }.text)
        // a newly enabled door only sets its baseline; stale values are not judged
        val doorsOff = StateAlertOptions(on.enabled - AlertChannel.DOOR_FR)
        detector.update(mapOf(value("doorFR", "关闭", 700)), 700, doorsOff)
        assertTrue(detector.update(mapOf(value("doorFR", "开启", 800)), 800, on).isEmpty())
        // The value was checked at 900 but the update runs at 8_000, so it is too old to be
        // judged.
        assertTrue(detector.update(mapOf(value("doorFR", "关闭", 900)), 8_000, on).isEmpty())
        // assistance notices speak when they appear, not when they go
        assertTrue(detector.update(mapOf(value("adasDrivingNotice", "通知未出现", 9_000)), 9_000, on).isEmpty())
        assertTrue(detector.update(mapOf(value("adasDrivingNotice", "通知出现", 9_100)), 9_100, on).isEmpty())
        // "Appeared" held from 9_100 to 9_600, so the driving assistance sound is produced.
        assertEquals(listOf("alert_adas_driving"), detector.update(mapOf(value("adasDrivingNotice", "通知出现", 9_600)), 9_600, on).map { it.sound })
        detector.update(mapOf(value("adasDrivingNotice", "通知未出现", 9_700)), 9_700, on)
        assertTrue(detector.update(mapOf(value("adasDrivingNotice", "通知未出现", 10_200)), 10_200, on).isEmpty())
    }

    @Test
    fun remindersFireAfterTwoSecondsOncePerMinuteAndReArmBelowTheLimit() {
        val rules = ReminderRules()
        // Only the fuel limit (15) and the SOC limit (20) are active; speeding and moving-door
        // reminders are off.
        val options = ReminderOptions(speeding = false, lowFuel = true, fuelLimit = 15, lowSoc = true, socLimit = 20, movingDoor = false)
        fun at(t: Long, fuel: String, soc: String, fuelState: ValueState = ValueState.VALID) =
            rules.update(mapOf(value("fuel", fuel, t, fuelState, "%"), value("soc", soc, t, unit = "%")), t, options).map { it.key }
        assertEquals(emptyList<String>(), at(500, "40", "80")) // the baseline
        assertEquals(emptyList<String>(), at(1_000, "14", "19"))
        assertEquals(emptyList<String>(), at(2_000, "14", "19"))
        // Both values have been below their limits since 1_000, so at 3_000 the 2-second hold is
        // met and both fire.
        assertEquals(listOf("fuel", "soc"), at(3_000, "14", "19"))
        // Still below the limits, but only 37 s after the last reminder, so nothing repeats yet.
        assertEquals(emptyList<String>(), at(40_000, "14", "19"))
        // Going back above the limits re-arms both reminders.
        at(41_000, "30", "30")
        at(42_000, "10", "10")
        assertEquals(emptyList<String>(), at(45_000, "10", "10")) // re-armed, but within the minute
        // 67 s after the last reminder and 28 s below the limits, so both fire again.
        assertEquals(listOf("fuel", "soc"), at(70_000, "10", "10"))
        // 90_000 is only 20 s after 70_000. After reset(), the 200_000 update sees a STALE fuel
        // value; both results together must be empty.
        assertEquals(emptyList<String>(), at(90_000, "10", "10").also { rules.reset() } + at(200_000, "10", "10", ValueState.STALE))
        val reference = ReminderRules().run {
            // Same timings as the fuel case above, but the value is REFERENCE: 9 % held from 1_000
            // to 3_000 fires with the wording for a reference reading.
            listOf(500L to "40", 1_000L to "9", 3_000L to "9").map { (t, fuel) -> update(mapOf(value("fuel", fuel, t, ValueState.REFERENCE, "%")), t, options) }.last()
        }
        assertEquals(listOf("剩余燃油参考值偏低，请核对仪表"), reference.map { it.text })
    }

    @Test
    fun tripFiguresIntegrateOnlyShortGapsAndDropAnOdometerReset() {
        val trip = TripAccumulator()
        fun add(t: Long, speed: Double?, odo: Double?) = trip.add(TripPoint(t, mapOf("speed" to speed, "odometer" to odo)))
        // Six points are added. Only the gap from 0 to 1_000 ms has a speed at both ends within a
        // short interval. The gaps around the missing speed at 2_000 are skipped, and 3_000 to
        // 10_000 is too long. The odometer falls from 101 to 99.
        add(0, 36.0, 100.0); add(1_000, 36.0, 100.0); add(2_000, null, 101.0); add(3_000, 72.0, 101.0); add(10_000, 72.0, 99.0); add(10_000, 0.0, 99.0)
        val stats = trip.result()
        assertEquals(5, stats.samples)
        // 36 km/h for 1 s: 36 × 1/3600 = 0.01 km.
        assertEquals(0.01, stats.estimatedKm!!, 1e-9)
        assertEquals(1_000, stats.coveredMs)
        assertEquals(72.0, stats.maxKph!!, 0.0)
        // The odometer went backwards, so no odometer distance is reported at all.
        assertNull(stats.odometerKm)
        // 1_000 ms covered out of the 10_000 ms span is 0.1; the average is 0.01 km over 1 s,
        // giving 36 km/h.
        assertEquals(0.1, stats.coverage, 1e-9)
        assertEquals(36.0, stats.averageKph!!, 1e-9)
    }

    @Test
    fun splitGeometryAndParking() {
        val area = SplitArea(0, 0, 0, 1280, 720, 1f)
        // At 0.5 of 1280 px, the two halves are split around 640 with an 8 px gap: 0..636 and
        // 644..1280.
        assertEquals(Bounds(0, 0, 636, 720) to Bounds(644, 0, 1280, 720), SplitGeometry.calculate(area, 0.5f))
        assertEquals("比例必须介于 30% 和 70%", runCatching { SplitGeometry.calculate(area, 0.8f) }.exceptionOrNull()?.message)
        assertEquals("请在横屏显示器上使用", runCatching { SplitGeometry.calculate(area.copy(right = 600), 0.5f) }.exceptionOrNull()?.message)
        // The geometry is rejected as too small at this density for a 30 % share; this is not a
        // refusal for the ratio itself.
        assertEquals("当前可用区域过小；请调整比例或显示缩放", runCatching { SplitGeometry.calculate(area.copy(density = 2.5f), 0.3f) }.exceptionOrNull()?.message)
        assertTrue(AvmAccess.parked(listOf(0, 0), listOf(1)))
        assertFalse(AvmAccess.parked(listOf(0, 1), listOf(1)) || AvmAccess.parked(null, listOf(1)) || AvmAccess.parked(listOf(0, 0), listOf(4)))
    }
}
