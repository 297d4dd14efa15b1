/*
 * Feeds VehicleRepository the Bundles the reader process sends and checks how they are merged. A
 * partial push only touches its own fields, and a read older than the stored value is ignored per
 * field. Values go stale after 6 s without a read or on disconnect. Fuel falls back to the
 * standard percentage when the VDBUS reading is invalid.
 */
package dev.veldania

import android.os.Bundle
import dev.veldania.data.ValueState
import dev.veldania.data.VehicleRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VehicleRepositoryTest {
    /**
     * A field reading as the reader sends it. Pushes also carry eventAt and the SERVICE_PUSH
     * source; plain reads leave eventAt at 0.
     */
    private fun field(at: Long, vararg raw: Int, push: Boolean = false) = Bundle().apply {
        putString("status", "OK"); putIntArray("raw", raw); putLong("checkedAt", at); putLong("eventAt", if (push) at else 0)
        if (push) putString("source", "SERVICE_PUSH")
    }

    private fun snapshot(partial: Boolean = false, vararg fields: Pair<String, Bundle>) = Bundle().apply {
        putBoolean("partial", partial); fields.forEach { (key, value) -> putBundle(key, value) }
    }

    @Test
    fun partialPushesTouchOnlyTheirFieldsAndOlderReadsAreIgnored() {
        val repository = VehicleRepository()
        // Speed is 40 at 1_000, then a push sets 50 at 1_500. A full read at 1_200 is newer for
        // gear but older for speed, so only gear takes it.
        repository.accept(snapshot(false, "speed" to field(1_000, 0, 40), "gear" to field(1_000, 4)))
        repository.accept(snapshot(true, "speed" to field(1_500, 0, 50, push = true)))
        repository.accept(snapshot(false, "speed" to field(1_200, 0, 45), "gear" to field(1_200, 1)))
        val values = repository.values.value
        assertEquals("50", values.getValue("speed").value)
        assertEquals("P", values.getValue("gear").value)
        // A field never sent stays NO_DATA rather than missing from the map.
        assertEquals(ValueState.NO_DATA, values.getValue("odometer").state)
    }

    @Test
    fun valuesTurnStaleWhenNotReadInTimeOrDisconnected() {
        val repository = VehicleRepository()
        repository.accept(snapshot(false, "speed" to field(1_000, 0, 40), "soc" to field(1_000, 80)))
        // 5.5 s after the read at 1_000 the speed is still valid; at 6.1 s it has expired.
        repository.expire(6_500)
        assertEquals(ValueState.VALID, repository.values.value.getValue("speed").state)
        repository.expire(7_100)
        assertEquals("超过 6 秒未成功读取", repository.values.value.getValue("speed").detail)
        repository.accept(snapshot(false, "soc" to field(8_000, 79)))
        // Even the SOC read at 8_000 turns stale on disconnect, with the given reason as its
        // detail.
        repository.disconnected("读取进程断开")
        assertEquals(ValueState.STALE, repository.values.value.getValue("soc").state)
        assertEquals("读取进程断开", repository.values.value.getValue("soc").detail)
    }

    @Test
    fun fuelFallsBackToTheMeasuredStandardPercent() {
        val repository = VehicleRepository()
        val standard = Bundle().apply {
            putBundle("aaosFuelPercent", Bundle().apply { putString("status", "OK"); putString("value", "41.5"); putString("unit", "%"); putLong("checkedAt", 1_000) })
        }
        // A single raw byte is not a valid VDBUS fuel reading, so fuelVdb is INVALID and fuel
        // takes the standard 41.5 %.
        repository.accept(snapshot(false, "fuel" to field(1_000, 200)).apply { putBundle("standard", standard) })
        val fuel = repository.values.value.getValue("fuel")
        assertEquals("41.5", fuel.value)
        assertEquals("剩余燃油", fuel.label)
        assertEquals(ValueState.INVALID, repository.values.value.getValue("fuelVdb").state)
    }
}
