/*
 * Converts one vehicle field's raw integer list into a VehicleValue that carries display text, a
 * state and a detail note, choosing the parsing rule from the spec's encoding. Each branch checks
 * the list size and the value ranges first, and on any mismatch returns early through invalid,
 * which shows "--" and puts the reason in the detail. A branch that succeeds may change state from
 * VALID to REFERENCE or RAW, and that final state then picks the detail text attached at the end.
 */
package dev.veldania.data

import java.util.Locale
import kotlin.math.roundToInt

object VehicleDecoder {
    /**
     * Maps a single gear code to its label; any code without a key is reported invalid rather than
     * shown.
     */
    private val gear = mapOf(
        0 to "无挡位", 1 to "P", 2 to "R", 3 to "N", 4 to "D", 5 to "M1", 6 to "M2", 7 to "M3",
        8 to "M4", 9 to "M5", 10 to "M6", 11 to "M7", 12 to "L", 13 to "M1+", 14 to "M2+", 15 to "M3+",
        16 to "M4+", 17 to "M5+", 18 to "M6+", 19 to "M7+", 20 to "M2−", 21 to "M3−", 22 to "M4−",
        23 to "M5−", 24 to "M6−", 25 to "M7−", 26 to "M8", 27 to "M9", 28 to "M8+", 29 to "M8−", 30 to "M9−"
    )

    fun decode(spec: FieldSpec, raw: List<Int>): VehicleValue {
        // Checked before the when, so every branch can read raw[0] without a bounds failure.
        if (raw.isEmpty()) return invalid(spec, raw, "空数组")
        var state = ValueState.VALID
        val display = when (spec.encoding) {
            Encoding.METER_NOTICE -> {
                if (raw.size != 2 || raw.any { it !in 0..255 } || spec.bitIndex !in 0..15) return invalid(spec, raw, "仪表通知必须为两字节位图")
                // Little-endian 16-bit bitmap: first byte holds bits 0..7
                val bits = raw[0] or (raw[1] shl 8)
                // Example: raw [0x04, 0x01] gives bits 0x0104, so bitIndex 8 and bitIndex 2 test
                // as set and bitIndex 1 does not.
                if (((1 shl spec.bitIndex) and bits) != 0) "通知出现" else "通知未出现"
            }
            Encoding.ENERGY_TENTHS, Encoding.CONSUMPTION_REFERENCE -> {
                if (raw.size != 2 || raw.any { it !in 0..255 }) return invalid(spec, raw, "需要两字节大端能耗值")
                // Big-endian: [0x01, 0x2C] gives 300, which is shown as "30.0".
                val value = raw[0] * 256 + raw[1]
                if (value == 0xFFFF) return invalid(spec, raw, "能耗无效标记")
                if (spec.encoding == Encoding.CONSUMPTION_REFERENCE) state = ValueState.REFERENCE
                String.format(Locale.ROOT, "%.1f", value / 10.0)
            }
            Encoding.ENERGY_SIGNED -> {
                // raw[3] is the sign flag and 1 negates the value; raw[2] is range-checked but not
                // used in the result.
                if (raw.size != 4 || raw.any { it !in 0..255 } || raw[3] !in 0..1) return invalid(spec, raw, "需要四字节带符号电耗值")
                val value = raw[0] * 256 + raw[1]
                if (value == 0xFFFF) return invalid(spec, raw, "电耗无效标记")
                String.format(Locale.ROOT, "%.1f", (value / 10.0) * if (raw[3] == 1) -1 else 1)
            }
            Encoding.RPM_REFERENCE -> {
                if (raw.size != 2 || raw.any { it !in 0..255 }) return invalid(spec, raw, "转速参考协议需要两字节")
                // Example: [0x03, 0xE8] gives 1000, which is shown as "4000".
                val value = raw[0] * 256 + raw[1]
                if (value == 0xFFFF) return invalid(spec, raw, "转速无效标记")
                state = ValueState.REFERENCE
                (value * 4).toString()
            }
            Encoding.RAW -> {
                state = ValueState.RAW
                raw.joinToString(",", "[", "]")
            }
            Encoding.BE16, Encoding.BE32 -> {
                val width = if (spec.encoding == Encoding.BE16) 2 else 4
                if (raw.size != width || raw.any { it !in 0..255 }) return invalid(spec, raw, "需 $width 个无符号字节")
                if (raw.all { it == 0xFF }) return invalid(spec, raw, "全 FF，保留原值待确认")
                // Each byte is shifted in from the right. The Long accumulator keeps a four-byte
                // value unsigned; for example [0x00, 0x01, 0x00, 0x00] gives 65536.
                raw.fold(0L) { acc, byte -> (acc shl 8) or byte.toLong() }.toString()
            }
            Encoding.PERCENT -> {
                if (raw.size != 1 || raw[0] !in 0..100) return invalid(spec, raw, "百分比范围或结构不符")
                raw[0].toString()
            }
            Encoding.FUEL_PERCENT -> {
                // One byte is read as a direct percentage. Two bytes are read as a big-endian
                // value in tenths, so [0x02, 0x9A] gives 666, then 66.6, rounded to "67".
                when {
                    raw.size == 1 && raw[0] in 0..100 -> raw[0].toString()
                    raw.size == 2 && raw.all { it in 0..255 } -> {
                        val value = (raw[0] shl 8) or raw[1]
                        if (value > 1000) return invalid(spec, raw, "参考油量格式超出 0…1000；保留原值")
                        state = ValueState.REFERENCE
                        (value / 10.0f).roundToInt().toString()
                    }
                    else -> return invalid(spec, raw, "未识别油量数组；查看原始值和参考解析来源")
                }
            }
            Encoding.GEAR -> {
                if (raw.size != 1) return invalid(spec, raw, "挡位应为单值")
                // The elvis operator returns from decode itself when a code is unmapped.
                gear[raw[0]] ?: return invalid(spec, raw, "未确认挡位码 ${raw[0]}")
            }
            Encoding.HVAC_TEMP -> {
                // Linear mapping: code 0 shows "15" and code 16 shows "31".
                if (raw.size != 1 || raw[0] !in 0..16) return invalid(spec, raw, "温度编码不在 0…16")
                (15 + raw[0]).toString()
            }
            Encoding.OUTSIDE_TEMP -> {
                // Half-degree steps from −55: code 0 gives "-55.0", code 110 gives "0.0" and code
                // 254 gives "72.0"; code 255 is rejected.
                if (raw.size != 1 || raw[0] !in 0..254) return invalid(spec, raw, "车外温度编码无效")
                String.format(Locale.ROOT, "%.1f", -55 + raw[0] * 0.5)
            }
            Encoding.ASCII -> {
                // Trailing zero padding is removed before validation. The pattern then requires
                // exactly 17 characters from a set that excludes I, O and Q.
                val clipped = raw.dropLastWhile { it == 0 }
                val text = clipped.map { it.toChar() }.joinToString("")
                if (!text.matches(Regex("[A-HJ-NPR-Z0-9]{17}")) || clipped.any { it !in 32..126 }) return invalid(spec, raw, "VIN 长度或字符不符")
                text
            }
            Encoding.WINDOW_STATE -> {
                if (raw.size != 1) return invalid(spec, raw, "车窗状态应为单值")
                when (raw[0]) {
                    0 -> "启动状态"; 1 -> "舒适位置"; 2 -> "已关闭"; 3 -> "已打开"; 4 -> "已停止"; 5 -> "关闭中"; 6 -> "开启中"
                    else -> return invalid(spec, raw, "未确认车窗状态码 ${raw[0]}")
                }
            }
            Encoding.POWER_READY -> {
                if (raw.size != 1) return invalid(spec, raw, "动力状态应为单值")
                // Only code 1 is named. Any other code is not rejected; it is shown as bracketed
                // raw text with the RAW detail.
                if (raw[0] == 1) "READY" else { state = ValueState.RAW; raw.joinToString(",", "[", "]") }
            }
            Encoding.SWITCH -> {
                if (raw.size != 1 || raw[0] !in 0..1) return invalid(spec, raw, "未确认开关编码")
                if (raw[0] == 1) "开启" else "关闭"
            }
        }
        // The detail depends on the final state, and for REFERENCE it also depends on the
        // encoding. Every other state, including VALID, gets the generic service-data note.
        return VehicleValue(spec.key, spec.label, display, spec.unit, state, raw, detail = when (state) {
            ValueState.RAW -> "原始协议值；缩放/枚举未确认"
            ValueState.REFERENCE -> when (spec.encoding) {
                Encoding.CONSUMPTION_REFERENCE -> "参考 APK：BE16 ÷ 10；L/100km 与低速单位切换尚未实车核对，不参与精确耗油计算"
                Encoding.RPM_REFERENCE -> "参考 APK：BE16 × 4 rpm；尚未实车核对"
                else -> "参考 APK 兼容解析：大端两字节 ÷ 10 后四舍五入；需实车核对，尚无 OEM 缩放证据"
            }
            else -> "车辆服务数据；接收/读取时间不是 ECU 采样时间"
        })
    }

    /**
     * The unit is blanked and the original raw list is kept, so callers can still inspect the
     * input that failed.
     */
    private fun invalid(spec: FieldSpec, raw: List<Int>, reason: String) = VehicleValue(
        spec.key, spec.label, "--", "", ValueState.INVALID, raw, detail = reason
    )
}
