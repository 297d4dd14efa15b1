/*
 * Reads five vehicle properties (tire pressure, range, fuel level, battery level and fuel
 * capacity) from the system car property service through reflection on classes loaded from the
 * platform car jar, and returns them as a Bundle of nested per-property Bundles. read() connects
 * lazily with exponential backoff and polls every property area at most once per five seconds. It
 * also registers a hand-built Binder listener, so pushed events update the cache between polls.
 * Values live in cached and areaValues under cacheLock, and every write first checks that its
 * Connection is still the current one, so late work from a dropped connection is discarded.
 * Disconnects reset the cache, schedule a retry and push a deep copy to onDelta.
 */
package dev.veldania.bridge

import android.os.Binder
import android.os.Bundle
import android.os.DeadObjectException
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import dalvik.system.PathClassLoader
import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Locale

/**
 * onDelta receives a snapshot after pushed changes, callback errors and disconnects, so it may run
 * on a binder thread rather than the caller's thread.
 */
internal class CarPropertyReader(private val onDelta: (Bundle) -> Unit = {}) {
    // Serializes read() and therefore connect(); code that holds it may take cacheLock inside it,
    // never the other way round.
    private val readLock = Any()
    // Guards cached, areaValues, each Connection's registration map and the switch of connection
    // itself.
    private val cacheLock = Any()

    // Volatile because the event binder and the death recipient read it without readLock; it is
    // compared by identity to tell whether a Connection is still live.
    @Volatile private var connection: Connection? = null
    // Elapsed-realtime instant before which read() returns the snapshot without trying to connect;
    // 0 means no wait.
    @Volatile private var nextConnectAt = 0L
    // Reset to 0 on each new connection so the first read() after connecting polls at once.
    private var lastRead = 0L
    // Consecutive connect failures, capped at 6, used as the backoff exponent.
    private var failureCount = 0

    // resetValues replaces this Bundle whole, so snapshots taken earlier are unaffected.
    private var cached = Bundle()
    // Latest item per (spec key, area id); rebuild projects these into cached.
    private val areaValues = LinkedHashMap<Pair<String, Int>, Bundle>()
    // Kept across reconnects so the jar's classes and reflected methods are resolved only once.
    private var api: Api? = null

    // Fills every key from the start, so a snapshot taken before the first read already has the
    // full shape.
    init {
        synchronized(cacheLock) {
            resetValues("NOT_CONNECTED", "尚未连接标准车辆属性服务")
        }
    }

    @Throws(IOException::class)
    fun read(): Bundle { return synchronized(readLock) {
        val now = SystemClock.elapsedRealtime()
        var active = connection
        if (active == null) {
            // Still in backoff: the caller gets the last failure state without a new attempt.
            if (now < nextConnectAt) return snapshot()
            try {
                active = connect()
                failureCount = 0
                nextConnectAt = 0L
                lastRead = 0L
            } catch (e: Exception) {
                // Backoff doubles from 2 s: failures 1..5 give 2, 4, 8, 16 and 32 s; the sixth
                // gives 64 s, capped to 60 s, and it stays at 60 s after that.
                failureCount = (failureCount + 1).coerceAtMost(6)
                nextConnectAt = now + (2_000L shl (failureCount - 1)).coerceAtMost(60_000L)
                synchronized(cacheLock) {
                    // Reflection wraps service errors, so the unwrapped cause decides between
                    // DENIED and NO_SERVICE.
                    val status = if (cause(e) is SecurityException) "DENIED" else "NO_SERVICE"
                    resetValues(status, describe(e))
                    // Written after resetValues so the retry time survives the reset.
                    cached.putLong("retryAt", nextConnectAt)
                }
                return snapshot()
            }
        }
        val readable = active ?: return snapshot()
        // Polls only on the first read or once five seconds have passed; between polls, pushed
        // events keep the cache current.
        if (lastRead == 0L || now - lastRead >= 5_000L) {
            lastRead = now
            for (property in readable.properties) for (area in property.areas) {
                // The connection can be dropped mid-loop by the death recipient or by the break
                // below; each remaining property then stops at its first area.
                if (connection !== readable) break
                try {
                    val raw = readable.api.get.invoke(readable.proxy, property.id, area)
                    val item = if (raw == null) unavailable(property, area, "NO_DATA", "getProperty 返回空值")
                        else decode(readable.api, property, area, raw, "SERVICE_GET")
                    storeValue(readable, property, area, item)
                } catch (e: Exception) {
                    // A dead binder ends the whole connection rather than one area; disconnect
                    // resets the cache and schedules a reconnect after RETRY_MS.
                    if (cause(e) is DeadObjectException) {
                        disconnect(readable, "车辆属性服务已断开")
                        break
                    }
                    // Other failures are stored per area and polling continues with the next area.
                    val status = if (cause(e) is SecurityException) "DENIED" else "ERROR"
                    storeValue(readable, property, area, unavailable(property, area, status, describe(e)))
                }
            }
        }
        return snapshot()
    } }

    // Builds a Connection step by step and throws on any failure, so read() counts it toward the
    // backoff; a property that cannot be found only becomes an unavailable entry.
    private fun connect(): Connection {
        val definitions = api ?: run {
            val car = File("/system/framework/android.car.jar")
            check(car.isFile) { "android.car.jar unavailable" }
            Api(PathClassLoader(car.path, javaClass.classLoader)).also { api = it }
        }
        val car = Class.forName("android.os.ServiceManager")
            .getMethod("checkService", String::class.java)
            .invoke(null, "car_service") as? IBinder
            ?: error("car_service unavailable")
        // Both interface descriptors are checked before the reflective asInterface calls bind
        // typed proxies to them.
        check(car.interfaceDescriptor == "android.car.ICar") { "Unexpected ICar descriptor" }
        val carService = definitions.loader.loadClass("android.car.ICar\$Stub")
            .getMethod("asInterface", IBinder::class.java)
            .invoke(null, car)
        val binder = definitions.loader.loadClass("android.car.ICar")
            .getMethod("getCarService", String::class.java)
            .invoke(carService, "property") as? IBinder
            ?: error("property service unavailable")
        check(binder.interfaceDescriptor == PROPERTY_DESCRIPTOR) { "Unexpected ICarProperty descriptor" }
        val proxy = definitions.loader.loadClass("android.car.hardware.property.ICarProperty\$Stub")
            .getMethod("asInterface", IBinder::class.java)
            .invoke(null, binder)
        // Lists only the configs visible to this caller; the count is shown in the diagnostic
        // string.
        val configs = definitions.iface.getMethod("getPropertyList").invoke(proxy) as? List<*>
            ?: error("Unsupported property list ABI")
        val constants = definitions.loader.loadClass("android.car.VehiclePropertyIds")
        val unavailable = LinkedHashMap<String, String>()
        // Properties keep SPECS order; each spec that fails leaves its reason in unavailable under
        // its key.
        val properties = SPECS.mapNotNull { findProperty(definitions, constants, it, configs, unavailable) }
        val newConnection = Connection(car, binder, proxy!!, definitions, properties, configs.size).apply {
            // One recipient serves both binders; disconnect ignores it once this connection has
            // been replaced.
            death = IBinder.DeathRecipient {
                disconnect(this, "车辆属性 Binder 已断开；等待自动重连")
            }
            // The local event binder is wrapped into the listener type that registerListener
            // expects.
            callback = eventBinder(this)
            listener = definitions.loader
                .loadClass("$LISTENER_DESCRIPTOR\$Stub")
                .getMethod("asInterface", IBinder::class.java)
                .invoke(null, callback)
        }
        // The cache is reset and every known area is marked NO_DATA before the connection is
        // published.
        synchronized(cacheLock) {
            resetValues("NO_DATA", "车辆属性服务已连接，等待读取或变化推送")
            for (spec in SPECS) {
                val property = properties.firstOrNull { it.spec == spec }
                if (property == null) {
                    val reason = unavailable[spec.key] ?: "UNAVAILABLE_OR_DENIED"
                    // The text before ':' becomes the status: "ABI_OR_CONFIG_ERROR: X" gives
                    // ABI_OR_CONFIG_ERROR, while "DENIED" has no colon and is kept whole; the full
                    // text goes into error.
                    cached.putBundle(spec.key, baseItem(spec, reason.substringBefore(':')).apply {
                        putString("error", reason)
                    })
                    // The tire spec also owns the four per-wheel keys, so they get the same
                    // reason.
                    if (spec.key == "aaosTires") for (pair in WHEELS.values) {
                        cached.putBundle(
                            pair.first,
                            baseItem(spec, reason.substringBefore(':')).apply { putString("error", reason) }
                        )
                    }
                    continue
                }
                for (area in property.areas) {
                    areaValues[spec.key to area] = unavailable(property, area, "NO_DATA", "等待首次数据")
                }
            }
            // Published inside cacheLock so rebuild's identity check passes and event callbacks
            // are accepted from now on.
            connection = newConnection
            rebuild(newConnection)
        }
        // If linking fails, disconnect sets a short retry, then read()'s catch replaces it with
        // the backoff time.
        try {
            car.linkToDeath(newConnection.death, 0)
            // The car binder and the property binder may be the same object; linking it twice is
            // avoided.
            if (binder !== car) binder.linkToDeath(newConnection.death, 0)
        } catch (e: Exception) {
            disconnect(newConnection, describe(e))
            throw e
        }

        // A failed registration does not fail the connection; the property is still polled, and
        // the outcome string appears in its subscription field and in the diagnostic.
        for (property in properties) {
            val registration = when (property.changeMode) {
                CHANGE_MODE_STATIC -> "STATIC_READ"
                CHANGE_MODE_EVENT, CHANGE_MODE_CONTINUOUS -> {
                    // Event-mode properties carry rate 0f, which is finite, so they register at 0
                    // Hz; a NaN rate marks an invalid continuous config.
                    if (property.rate.isFinite()) {
                        try {
                            definitions.register.invoke(proxy, property.id, property.rate, newConnection.listener)
                            "SUBSCRIBED ${property.rate} Hz"
                        } catch (e: Exception) {
                            "READ_FALLBACK ${describe(e)}"
                        }
                    } else "READ_FALLBACK invalid change mode/rate"
                }
                else -> "READ_FALLBACK invalid change mode/rate"
            }
            // Rebuilt after each registration so the subscription text shows up at once.
            synchronized(cacheLock) {
                newConnection.registration[property.spec.key] = registration
                rebuild(newConnection)
            }
        }
        return newConnection
    }

    // Resolves the numeric id from the VehiclePropertyIds field named by spec.symbol, then matches
    // a visible config; any reflection or cast failure is recorded as ABI_OR_CONFIG_ERROR and
    // yields null.
    private fun findProperty(
        definitions: Api,
        constants: Class<*>,
        spec: Spec,
        configs: List<*>,
        unavailable: MutableMap<String, String>,
    ): Property? { return try {
        val id = constants.getField(spec.symbol).getInt(null)
        val config = configs.firstNotNullOfOrNull { candidate ->
            candidate?.takeIf {
                definitions.config.getMethod("getPropertyId").invoke(it) == id
            }
        } ?: run {
            unavailable[spec.key] = "UNAVAILABLE_OR_DENIED"
            // Returns from findProperty itself, not only from run.
            return null
        }
        val access = definitions.config.getMethod("getAccess").invoke(config) as Int
        // Bit 1 of the access flags marks the property as readable.
        if ((access and 1) == 0) {
            unavailable[spec.key] = "DENIED"
            return null
        }
        val areas = definitions.config.getMethod("getAreaIds").invoke(config) as IntArray
        val changeMode = definitions.config.getMethod("getChangeMode").invoke(config) as Int
        val minRate = (definitions.config.getMethod("getMinSampleRate").invoke(config) as Number).toFloat()
        val maxRate = (definitions.config.getMethod("getMaxSampleRate").invoke(config) as Number).toFloat()
        // Continuous mode asks for 2 Hz clamped into the config's range: min 1, max 10 gives 2;
        // min 5, max 10 gives 5; min 0.5, max 1 gives 1. A bad range gives NaN; other modes use 0.
        val rate = when (changeMode) {
            CHANGE_MODE_CONTINUOUS -> {
                if (minRate.isFinite() && maxRate.isFinite() && minRate >= 0f && maxRate > 0f && maxRate >= minRate) {
                    DEFAULT_RATE_HZ.coerceIn(minRate, maxRate)
                } else Float.NaN
            }
            else -> 0f
        }
        // An empty area list is treated as the single global area.
        Property(spec, id, if (areas.isEmpty()) intArrayOf(GLOBAL_AREA) else areas, changeMode, rate)
    } catch (e: Exception) {
        unavailable[spec.key] = "ABI_OR_CONFIG_ERROR: ${describe(e)}"
        null
    } }

    // Raw Binder for listener callbacks: an interface query gets the descriptor,
    // FIRST_CALL_TRANSACTION is read as a typed list of events, and other codes go to the default
    // handler.
    private fun eventBinder(active: Connection): Binder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply?.writeString(LISTENER_DESCRIPTOR)
                return true
            }
            if (code != IBinder.FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
            // Throws SecurityException if the parcel's interface token does not match.
            data.enforceInterface(LISTENER_DESCRIPTOR)
            // Events for a replaced connection are accepted but ignored.
            if (connection !== active) return true
            try {
                // A null list is treated as an empty one.
                val events = data.createTypedArrayList(active.api.creator).orEmpty()
                var changed = false
                for (event in events) {
                    val raw = active.api.eventValue.invoke(event) ?: continue
                    val propertyId = active.api.valueId.invoke(raw) as Int
                    val area = active.api.area.invoke(raw) as Int
                    // Events for properties or areas this reader did not resolve are skipped.
                    val property = active.properties.firstOrNull { it.id == propertyId } ?: continue
                    if (area !in property.areas) continue
                    val type = active.api.eventType.invoke(event) as Int
                    val item = when (type) {
                        EVENT_CHANGE -> decode(active.api, property, area, raw, "SERVICE_PUSH")
                        EVENT_ERROR -> unavailable(
                            property,
                            area,
                            "ERROR",
                            "属性错误事件 code=${active.api.eventError.invoke(event)}",
                        )
                        else -> unavailable(
                            property,
                            area,
                            "UNKNOWN_EVENT",
                            "未知属性事件类型 $type",
                        )
                    }
                    // storeValue refuses stale or out-of-order items, so emit runs only when
                    // something was actually stored.
                    if (storeValue(active, property, area, item)) changed = true
                }
                if (changed) emit()
            } catch (error: Exception) {
                synchronized(cacheLock) {
                    if (connection === active) cached.putString("callbackError", describe(error))
                }
                emit()
            }
            return true
        }
    }

    // Builds a per-area item from a property value after checking its id and area, maps the status
    // code to text, and stores the number divided by spec.divisor.
    private fun decode(api: Api, property: Property, area: Int, raw: Any, source: String): Bundle {
        check(api.valueId.invoke(raw) == property.id && api.area.invoke(raw) == area) {
            "Property/area mismatch"
        }
        val halStatus = api.status.invoke(raw) as Int
        val timestamp = api.timestamp.invoke(raw) as Long
        val status = when (halStatus) {
            0 -> "OK"
            1 -> "UNAVAILABLE"
            2 -> "ERROR"
            else -> "UNKNOWN_STATUS"
        }
        return unavailable(
            property,
            area,
            status,
            if (halStatus == 0) "" else "HAL status=$halStatus",
        ).apply {
            putInt("halStatus", halStatus)
            putLong("halTimestampNs", timestamp)
            putString("source", source)
            // For pushed values, eventAt repeats the local time the item was built.
            if (source == "SERVICE_PUSH") putLong("eventAt", getLong("checkedAt"))
            if (halStatus != 0) return@apply
            val rawNumber = (api.number.invoke(raw) as? Number)?.toDouble()
            // Negative, NaN and infinite values are rejected; fuel capacity must also be above
            // zero, so the percentage in rebuild never divides by zero.
            val valid = rawNumber != null && rawNumber.isFinite() && rawNumber >= 0.0 &&
                (property.spec.symbol != "INFO_FUEL_CAPACITY" || rawNumber > 0.0)
            if (rawNumber == null || !valid) {
                putString("status", "INVALID_VALUE")
                putString("error", "属性数值无效")
                return@apply
            }
            // For example, a range raw value of 123456 divided by 1000 gives 123.456, formatted as
            // "123.5" km.
            val converted = rawNumber / property.spec.divisor
            putDouble("number", converted)
            putString("value", String.format(Locale.ROOT, "%.1f", converted))
        }
    }

    @Throws(IOException::class)
    private fun storeValue(active: Connection, property: Property, area: Int, item: Bundle): Boolean {
        return synchronized(cacheLock) {
            if (connection !== active) return false
            val key = property.spec.key to area
            val old = areaValues[key]
            val oldStamp = old?.getLong("halTimestampNs") ?: 0L
            val newStamp = item.getLong("halTimestampNs")
            if (oldStamp > 0L && newStamp > 0L && newStamp < oldStamp) return false
            areaValues[key] = item
            // Every accepted store rebuilds the whole published cache.
            rebuild(active)
            true
        }
    }

    @Throws(IOException::class)
    private fun rebuild(active: Connection) {
        if (connection !== active) return
        for (property in active.properties) {
            // Tires fill one key per WHEELS entry, then an aggregate that is OK only if every
            // known area is OK. Its text lists each area's label with kPa, or a dash, and it takes
            // the latest timestamp and checkedAt.
            if (property.spec.key == "aaosTires") {
                for ((area, wheel) in WHEELS) {
                    val item = areaValues[property.spec.key to area]
                        ?: unavailable(property, area, "UNSUPPORTED_AREA", "当前可见配置未提供该轮位")
                    cached.putBundle(wheel.first, item)
                }
                // Iterates the config's areas rather than WHEELS, so an area outside WHEELS is
                // labeled by its number.
                val values = property.areas.toList().mapNotNull { areaValues[property.spec.key to it] }
                val ok = values.isNotEmpty() && values.all { it.getString("status") == "OK" }
                cached.putBundle(
                    property.spec.key,
                    baseItem(property.spec, if (ok) "OK" else "PARTIAL_OR_UNAVAILABLE").apply {
                        putInt("propertyId", property.id)
                        putString(
                            "value",
                            values.joinToString(" · ") { item ->
                                val area = item.getInt("areaId")
                                val value = if (item.getString("status") == "OK") "${item.getString("value")} kPa" else "—"
                                "${WHEELS[area]?.second ?: "区域 $area"} $value"
                            },
                        )
                        putLong("halTimestampNs", values.maxOfOrNull { it.getLong("halTimestampNs") } ?: 0L)
                        putLong("checkedAt", values.maxOfOrNull { it.getLong("checkedAt") } ?: 0L)
                        putString("source", if (values.any { it.getString("source") == "SERVICE_PUSH" }) {
                            "SERVICE_PUSH"
                        } else {
                            "SERVICE_GET"
                        })
                        putString("subscription", active.registration[property.spec.key].orEmpty())
                    },
                )
            } else {
                // Every other property expects the global area 0; if the config lists only other
                // areas, an UNSUPPORTED_AREA item is published instead.
                val item = areaValues[property.spec.key to GLOBAL_AREA] ?: unavailable(
                    property,
                    GLOBAL_AREA,
                    "UNSUPPORTED_AREA",
                    "期望全局区域 0，当前区域 ${property.areas.joinToString()}",
                )
                cached.putBundle(
                    property.spec.key,
                    Bundle(item).apply {
                        putString("subscription", active.registration[property.spec.key].orEmpty())
                    },
                )
            }
        }
        // Defaults to NO_DATA and is replaced only when both fuel inputs are OK and level does not
        // exceed capacity: 30 L of 50 L gives 60.0 %.
        cached.putBundle(
            "aaosFuelPercent",
            Bundle().apply {
                putString("status", "NO_DATA")
                putString("unit", "%")
            },
        )
        val fuel = cached.getBundle("aaosFuel")
        val capacity = cached.getBundle("aaosFuelCapacity")
        if (fuel?.getString("status") == "OK" && capacity?.getString("status") == "OK") {
            val liters = fuel.getDouble("number")
            val maximum = capacity.getDouble("number")
            if (maximum > 0 && liters <= maximum) {
                cached.putBundle(
                    "aaosFuelPercent",
                    Bundle(fuel).apply {
                        val percent = 100 * (liters / maximum)
                        putDouble("number", percent)
                        putString("value", String.format(Locale.ROOT, "%.1f", percent))
                        putString("unit", "%")
                        putString("derivedFrom", "FUEL_LEVEL / INFO_FUEL_CAPACITY")
                        putDouble("capacityLiters", maximum)
                    },
                )
            }
        }
        // The diagnostic lists the visible config count and each property's registration outcome.
        cached.putString(
            "diagnostic",
            "car_service → property；" +
                "${active.configCount} 个当前 UID 可见配置；" +
                active.registration.entries.joinToString("；") { "${it.key}: ${it.value}" },
        )
    }

    // Idempotent through the identity check: only the current connection is torn down, with a
    // retry after RETRY_MS.
    private fun disconnect(active: Connection, reason: String) {
        synchronized(cacheLock) {
            if (connection !== active) return
            connection = null
            nextConnectAt = SystemClock.elapsedRealtime() + RETRY_MS
            resetValues("DISCONNECTED", reason)
        }
        // Unlinking runs outside the lock and its failures are ignored, for example when linking
        // never succeeded.
        runCatching { active.car.unlinkToDeath(active.death, 0) }
        if (active.binder !== active.car) runCatching { active.binder.unlinkToDeath(active.death, 0) }
        emit()
    }

    // Minimal item with just status and unit; keys that have no area data get only this.
    private fun baseItem(spec: Spec, status: String): Bundle = Bundle().apply {
        putString("status", status)
        putString("unit", spec.unit)
    }

    // Builds any per-area item, including the successful ones from decode, stamped with the local
    // elapsed time.
    private fun unavailable(property: Property, area: Int, status: String, error: String): Bundle =
        baseItem(property.spec, status).apply {
            putInt("propertyId", property.id)
            putInt("areaId", area)
            putLong("checkedAt", SystemClock.elapsedRealtime())
            if (error.isNotEmpty()) putString("error", error)
        }

    // Callers hold cacheLock. The wheel keys use the tire spec (SPECS.first) and the fuel
    // percentage uses the fuel-level spec (SPECS[2]) with its unit changed to %.
    private fun resetValues(status: String, diagnostic: String) {
        cached = Bundle()
        areaValues.clear()
        for (spec in SPECS) cached.putBundle(spec.key, baseItem(spec, status))
        for (wheel in WHEELS.values) cached.putBundle(wheel.first, baseItem(SPECS.first(), status))
        cached.putBundle("aaosFuelPercent", baseItem(SPECS[2], status).apply {
            putString("unit", "%")
        })
        cached.putString("diagnostic", diagnostic)
    }

    // Copies the top level and each nested Bundle one level deep, so callers cannot change the
    // cache.
    private fun snapshot(): Bundle = synchronized(cacheLock) {
        Bundle(cached).also { copy ->
            for (key in cached.keySet()) {
                (cached.get(key) as? Bundle)?.let { copy.putBundle(key, Bundle(it)) }
            }
        }
    }

    // Listener exceptions are swallowed so they cannot break the binder callback or disconnect.
    private fun emit() {
        runCatching { onDelta(snapshot()) }
    }

    // Unwraps nested InvocationTargetException chains to the real error.
    private fun cause(error: Throwable): Throwable =
        if (error is InvocationTargetException) {
            cause(error.targetException)
        } else error

    private fun describe(error: Throwable): String {
        val cause = cause(error)
        // The message is cut to 180 characters to keep status text short.
        return "${cause.javaClass.simpleName}: ${cause.message.orEmpty().take(180)}"
    }

    // Resolves every class, method and the event CREATOR when constructed; anything missing
    // throws, and connect fails.
    private class Api(val loader: ClassLoader) {
        val iface = loader.loadClass(PROPERTY_DESCRIPTOR)
        val config = loader.loadClass("android.car.hardware.CarPropertyConfig")
        val value = loader.loadClass("android.car.hardware.CarPropertyValue")
        val event = loader.loadClass("android.car.hardware.property.CarPropertyEvent")
        val listener = loader.loadClass(LISTENER_DESCRIPTOR)
        val get: Method = iface.getMethod("getProperty", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
        val register: Method = iface.getMethod(
            "registerListener",
            Int::class.javaPrimitiveType,
            Float::class.javaPrimitiveType,
            listener,
        )
        val valueId: Method = value.getMethod("getPropertyId")
        val area: Method = value.getMethod("getAreaId")
        val status: Method = value.getMethod("getStatus")
        val timestamp: Method = value.getMethod("getTimestamp")
        val number: Method = value.getMethod("getValue")
        val eventType: Method = event.getMethod("getEventType")
        val eventValue: Method = event.getMethod("getCarPropertyValue")
        val eventError: Method = event.getMethod("getErrorCode")
        @Suppress("UNCHECKED_CAST")
        val creator: Parcelable.Creator<Parcelable> =
            event.getField("CREATOR").get(null) as Parcelable.Creator<Parcelable>
    }

    // divisor turns raw values into the stated unit, for example 1000 for range in km.
    private data class Spec(
        val symbol: String,
        val key: String,
        val unit: String,
        val divisor: Double,
    )

    // areas is never empty once findProperty has built it; rate is NaN for an invalid continuous
    // config.
    private data class Property(
        val spec: Spec,
        val id: Int,
        val areas: IntArray,
        val changeMode: Int,
        val rate: Float,
    )

    // Identity token for one live session; every cache write compares it with connection.
    private class Connection(
        val car: IBinder,
        val binder: IBinder,
        val proxy: Any,
        val api: Api,
        val properties: List<Property>,
        val configCount: Int,
    ) {
        /**
         * Both are set in connect's apply block before the connection is published.
         */
        lateinit var death: IBinder.DeathRecipient
        lateinit var callback: Binder
        var listener: Any? = null
        /**
         * Registration outcome text per spec key, written under cacheLock.
         */
        val registration = LinkedHashMap<String, String>()
    }

    private companion object {
        const val PROPERTY_DESCRIPTOR = "android.car.hardware.property.ICarProperty"
        const val LISTENER_DESCRIPTOR =
            "android.car.hardware.property.ICarPropertyEventListener"
        const val CHANGE_MODE_STATIC = 0
        const val CHANGE_MODE_EVENT = 1
        const val CHANGE_MODE_CONTINUOUS = 2
        const val GLOBAL_AREA = 0
        const val DEFAULT_RATE_HZ = 2f
        const val EVENT_CHANGE = 0
        const val EVENT_ERROR = 1
        /**
         * Short delay after a disconnect, separate from the failure backoff in read().
         */
        const val RETRY_MS = 1_000L

        /**
         * Order matters: resetValues takes index 0 for the wheel entries and index 2 for the fuel
         * percentage.
         */
        val SPECS = listOf(
            Spec("TIRE_PRESSURE", "aaosTires", "kPa", 1.0),
            Spec("RANGE_REMAINING", "aaosRange", "km", 1_000.0),
            Spec("FUEL_LEVEL", "aaosFuel", "L", 1_000.0),
            Spec("EV_BATTERY_LEVEL", "aaosBattery", "kWh", 1_000.0),
            Spec("INFO_FUEL_CAPACITY", "aaosFuelCapacity", "L", 1_000.0),
        )

        /**
         * Maps area ids to a per-wheel cache key and a display label; linkedMapOf keeps this
         * iteration order.
         */
        val WHEELS = linkedMapOf(
            1 to ("tireFL" to "左前"),
            2 to ("tireFR" to "右前"),
            4 to ("tireRL" to "左后"),
            8 to ("tireRR" to "右后"),
        )
    }
}
