/*
 * Keeps the latest vehicle readings as a map keyed by field name and publishes it through a
 * StateFlow. Each snapshot Bundle passed to accept is merged onto the previous map in a fixed
 * order: decoded VDB fields, then native speed, then standard property probes, then the derived
 * tires and fuel entries. An entry is skipped when isOlder finds its checkedAt older than the
 * stored one. disconnected and expire mark usable values stale, either because of a given reason
 * or because of age. Every change replaces mutable.value with a whole new map, so collectors see
 * each rebuild as a single emission.
 */
package dev.veldania.data

import android.os.Bundle
import android.os.SystemClock
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class VehicleRepository {
    /**
     * Seeded from emptyValues so that getValue("aaosTires") in accept finds the key even before
     * any snapshot arrives.
     */
    private val mutable = MutableStateFlow(emptyValues())
    val values: StateFlow<Map<String, VehicleValue>> = mutable.asStateFlow()

    fun accept(snapshot: Bundle) {
        val previous = mutable.value
        // A partial snapshot updates only the keys it contains. A full snapshot rewrites every
        // field and treats a missing bundle as NO_DATA.
        val partial = snapshot.getBoolean("partial")
        val next = previous.toMutableMap()
        // "fuel" may hold a merged fallback, so it is reset to the raw VDB value first. If an
        // older fuel bundle is then skipped, the fuel derivation below still starts from raw VDB
        // data.
        previous["fuelVdb"]?.let { next["fuel"] = it.copy(key = "fuel", label = "剩余燃油") }
        VehicleFields.all.filter { !partial || snapshot.containsKey(it.key) }.forEach { spec ->
            val b = snapshot.getBundle(spec.key)
            // Fuel is compared with the stored raw VDB value, not the merged display value.
            val old = if (spec.key == "fuel") previous["fuelVdb"] else previous[spec.key]
            // If a previous/push generation already updated this field, ignore older snapshots.
            if (isOlder(b, old)) return@forEach
            val status = b?.getString("status") ?: "NO_DATA"
            // Only OK bundles are decoded; a missing raw array is decoded as an empty list.
            val v = if (status == "OK")
                VehicleDecoder.decode(spec, b?.getIntArray("raw")?.toList() ?: emptyList())
            else VehicleValue(spec.key, spec.label, state = when(status){"NO_DATA"->ValueState.NO_DATA;"MALFORMED"->ValueState.INVALID;"DENIED"->ValueState.DENIED;else->ValueState.ERROR}, detail = b?.getString("error") ?: "服务缓存尚无数据 / 当前车型未提供")
            // Absent timestamps become 0, and isOlder never treats an incoming 0 as older.
            val pushed = v.copy(checkedAt = b?.getLong("checkedAt") ?: 0L, eventAt = b?.getLong("eventAt") ?: 0L, detail = v.detail + if (status == "OK") if (b?.getString("source") == "SERVICE_PUSH") "；车辆服务变化推送（接收时间，非 ECU 采样时间）" else "；首次/兜底读取" else "")
            next[spec.key] = pushed
        }
        val n = snapshot.getBundle("nativeSpeed")
        // A partial snapshot without "nativeSpeed" leaves the previous speed untouched. The value
        // is converted to text as kph with one decimal.
        if (!partial || n != null) next["nativeSpeed"] = if (n?.getString("status")=="OK") VehicleValue("nativeSpeed", "物理车速", "%.1f".format(Locale.ROOT,n.getDouble("kph")), "km/h", state=ValueState.VALID, checkedAt=n.getLong("checkedAt"), detail="native VDB event 519，m/s × 3.6；非 ECU 时间") else VehicleValue("nativeSpeed", "物理车速", state = when(n?.getString("status")){"ERROR"->ValueState.ERROR;"DENIED"->ValueState.DENIED;else->ValueState.NO_DATA}, detail = n?.getString("error") ?: (n?.getString("status") ?: "未启用 native 探测"))
        // Every standard probe keeps its own field-specific timestamps.
        val standard = snapshot.getBundle("standard")
        standardLabels.forEach { (key, label) ->
            if (!partial || standard?.containsKey(key) == true) {
            val b = standard?.getBundle(key)
            // Each standard probe is checked against its own stored timestamps.
            if (isOlder(b, previous[key])) return@forEach
            next[key] = VehicleValue(
                key,
                label,
                b?.getString("value") ?: "--",
                b?.getString("unit") ?: "",
                when (b?.getString("status")) { "OK" -> ValueState.VALID; "ERROR" -> ValueState.ERROR; "DENIED" -> ValueState.DENIED; else -> ValueState.NO_DATA },
                checkedAt = b?.getLong("checkedAt") ?: 0L,
                eventAt = b?.getLong("eventAt") ?: 0L,
                detail = (b?.getString("source") ?: "未探测") + " / " + (b?.getString("status") ?: "无数据") + "；" + (b?.getString("derivedFrom") ?: "") + "；" + (b?.getString("error") ?: standard?.getString("diagnostic").orEmpty()) + "；HAL timestamp(ns)=" + (b?.getLong("halTimestampNs") ?: 0L)
            )
            }
        }
        // The combined tires entry always mirrors aaosTires under a different key and label.
        next["tires"] = next.getValue("aaosTires").copy(key="tires", label="四轮胎压")
        // If a partial snapshot has no fuel, the raw value comes from the stored fuelVdb, or from
        // the stored fuel when fuelVdb is absent.
        val vdbFuel = if (partial && !snapshot.containsKey("fuel")) previous["fuelVdb"] ?: previous.getValue("fuel") else next.getValue("fuel")
        next["fuelVdb"] = vdbFuel.copy(key="fuelVdb", label="油量 VDB 原始接口")
        val measured = listOf(next["aaosFuelPercent"], next["aaosFuel"]).firstOrNull { it?.state == ValueState.VALID }
        // The priority order is: valid VDB fuel first, then the first valid reading of
        // aaosFuelPercent and aaosFuel. The "标准车辆属性" detail prefix later gives this value the
        // 15-second expiry window.
        next["fuel"] = when {
            vdbFuel.state == ValueState.VALID -> vdbFuel.copy(key="fuel", label="剩余燃油")
            measured != null -> measured.copy(key="fuel", label="剩余燃油", detail="标准车辆属性；${measured.detail}")
            else -> vdbFuel.copy(key="fuel", label = if (vdbFuel.state == ValueState.REFERENCE) "剩余燃油 · 参考解析" else "剩余燃油")
        }
        mutable.value = next
    }
    /**
     * A bundle without checkedAt is never older. Example: the stored value has
     * checkedAt=eventAt=5000. An incoming polled bundle at 5000 is skipped, while a SERVICE_PUSH
     * bundle at 5000 is accepted.
     */
    private fun isOlder(incoming: Bundle?, old: VehicleValue?): Boolean {
        val time = incoming?.getLong("checkedAt") ?: 0L
        return time > 0L && old != null && (time < old.checkedAt || (time == old.checkedAt && old.eventAt == old.checkedAt && old.eventAt > 0L && incoming?.getString("source") != "SERVICE_PUSH"))
    }

    /**
     * Usable values become STALE with the reason, UNCONFIRMED values stay unchanged, and all other
     * values keep their state but take the reason as their detail.
     */
    fun disconnected(reason: String) {
        mutable.value = mutable.value.mapValues { (_, value) -> when {
            value.usable -> value.copy(state=ValueState.STALE, detail=reason)
            value.state == ValueState.UNCONFIRMED -> value
            else -> value.copy(detail=reason)
        } }
    }
    // Usable values not refreshed in time turn stale; standard properties and tires get a longer window.
    fun expire(now: Long = SystemClock.elapsedRealtime()) { mutable.value = mutable.value.mapValues { (_,v)-> val seconds=if (v.key.startsWith("aaos") || v.key in wheelKeys || (v.key == "fuel" && v.detail.startsWith("标准车辆属性"))) 15 else 6; if (v.usable && v.checkedAt>0 && now-v.checkedAt>seconds*1000L) v.copy(state=ValueState.STALE, detail="超过 $seconds 秒未成功读取") else v } }

    companion object {
        val wheelKeys = listOf("tireFL", "tireFR", "tireRL", "tireRR")
        /**
         * These entries drive both the standard-probe loop in accept and the initial map.
         */
        private val standardLabels = mapOf(
            "aaosTires" to "标准胎压",
            "aaosRange" to "标准剩余续航",
            "aaosFuel" to "标准剩余燃油",
            "aaosBattery" to "标准剩余电量",
            "aaosFuelCapacity" to "系统提供的油箱容量",
            "aaosFuelPercent" to "实测油量/容量百分比",
            "tireFL" to "左前胎压",
            "tireFR" to "右前胎压",
            "tireRL" to "左后胎压",
            "tireRR" to "右后胎压"
        )
        /**
         * When maps are joined with +, later entries replace earlier ones on duplicate keys, so
         * standardLabels entries win over the explicit aaos entries.
         */
        fun emptyValues(): Map<String, VehicleValue> {
            val fields = VehicleFields.all.associate {
                it.key to VehicleValue(it.key, it.label)
            }
            return fields + mapOf(
                "tires" to VehicleValue("tires", "四轮胎压", detail = "等待系统车辆属性；四轮按实际可用区域独立显示"),
                "nativeSpeed" to VehicleValue("nativeSpeed", "物理车速"),
                "aaosTires" to VehicleValue("aaosTires", "标准胎压"),
                "aaosRange" to VehicleValue("aaosRange", "标准剩余续航"),
                "aaosFuel" to VehicleValue("aaosFuel", "标准剩余燃油"),
                "aaosBattery" to VehicleValue("aaosBattery", "标准剩余电量")
            ) + standardLabels.mapValues { VehicleValue(it.key, it.value) }
        }
    }
}
