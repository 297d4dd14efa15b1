/*
 * Feeds raw byte lists straight into VehicleDecoder for single fields and checks the decoded
 * value, its state and the detail text given for malformed input. The fields are taken from
 * VehicleFields.all by key.
 */
package dev.veldania

import dev.veldania.data.ValueState
import dev.veldania.data.VehicleDecoder
import dev.veldania.data.VehicleFields
import dev.veldania.data.VehicleValue
import org.junit.Assert.assertEquals
import org.junit.Test

class VehicleDecoderTest {
    /**
     * first throws if no field has the key, so a misspelt key fails the test rather than decoding
     * nothing.
     */
    private fun decode(key: String, vararg raw: Int): VehicleValue = VehicleDecoder.decode(VehicleFields.all.first { it.key == key }, raw.toList())
    private fun VehicleValue.shown() = "$value|$state"

    @Test
    fun meterNoticesReadTheirOwnBitOfTheLittleEndianBitmap() {
        // Bit 5 of the first byte is this notice's bit. The second line sets every other bit and
        // still reads "not shown".
        assertEquals("通知出现|VALID", decode("adasDrivingNotice", 0x20, 0).shown())
        assertEquals("通知未出现|VALID", decode("adasDrivingNotice", 0xDF, 0xFF).shown())
        // Here the set bit is bit 0 of the second byte, that is bit 8 of the little-endian bitmap.
        assertEquals("通知出现|VALID", decode("adasPilotModeNotice", 0, 0x01).shown())
        assertEquals("仪表通知必须为两字节位图", decode("adasPilotExitNotice", 2).detail)
    }

    @Test
    fun numbersAndTheirInvalidMarks() {
        // Big-endian bytes: 48 × 256 + 57 = 12345.
        assertEquals("12345|VALID", decode("odometer", 0, 0, 48, 57).shown())
        assertEquals("全 FF，保留原值待确认", decode("speed", 0xFF, 0xFF).detail)
        assertEquals("需 2 个无符号字节", decode("speed", 1, 300).detail)
        // 0x01F4 = 500, read as 50 and marked REFERENCE.
        assertEquals("50|REFERENCE", decode("fuel", 0x01, 0xF4).shown())
        // 0x03E9 = 1001 lies above the 0…1000 range, so the original value is kept with this note.
        assertEquals("参考油量格式超出 0…1000；保留原值", decode("fuel", 0x03, 0xE9).detail)
        assertEquals("-12.5|VALID", decode("tripElectricAverage", 0, 125, 0, 1).shown())
        assertEquals("-2.0|VALID", decode("tempOutside", 106).shown())
        // The bytes 1,44 make 256 + 44 = 300, reported as 1200 and marked REFERENCE.
        assertEquals("1200|REFERENCE", decode("rpm", 1, 44).shown())
        assertEquals("能耗无效标记", decode("tripFuelAverage", 0xFF, 0xFF).detail)
    }

    @Test
    fun codesTextAndSwitches() {
        assertEquals("R|VALID", decode("gear", 2).shown())
        assertEquals("未确认挡位码 99", decode("gear", 99).detail)
        // Trailing zero bytes after the 17 characters are accepted.
        assertEquals("LVVDB11B7PD000123|VALID", decode("vin", *"LVVDB11B7PD000123".map { it.code }.toIntArray(), 0, 0).shown())
        // A VIN may not contain the letter I, so this one is INVALID.
        assertEquals(ValueState.INVALID, decode("vin", *"LVVDB11B7PD00012I".map { it.code }.toIntArray()).state)
        // An unknown code is shown as its raw list with the RAW state.
        assertEquals("[2]|RAW", decode("ready", 2).shown())
        assertEquals("关闭中|VALID", decode("windowFL", 5).shown())
        assertEquals("空数组", decode("doorFL").detail)
    }
}
