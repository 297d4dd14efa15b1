/*
 * Serves vehicle field readings from a VDBUS backend binder handed in by the caller: full
 * snapshots on request, plus pushed changes forwarded as partial snapshots. requestSnapshot runs
 * snapshot on a single-thread executor. When a different backend arrives, snapshot checks its
 * descriptor, links a death recipient and subscribes each module's commands with the notify
 * binder. Notify transactions write per-field bundles into pending, and a scheduled task drains
 * pending every 80 ms to the callback that the latest requestSnapshot registered. requestAvm
 * follows a separate path on its own executor with its own busy flag.
 */
package dev.veldania.bridge

import android.os.Binder
import android.os.Bundle
import android.os.DeadObjectException
import android.os.IBinder
import android.os.Parcel
import android.os.Process
import android.os.SystemClock
import dev.veldania.data.VehicleFields
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

class VehicleReaderBinder : IVehicleBridge.Stub() {
    /**
     * Together with avmBusy, this allows at most one AVM request in flight; a second caller gets a
     * "fatal" reply at once instead of being queued.
     */
    private val avmExecutor = Executors.newSingleThreadExecutor()
    private val avmBusy = AtomicBoolean(false)
    private val executor = Executors.newSingleThreadExecutor()
    private val busy = AtomicBoolean(false)
    private val pushExecutor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Keyed by field key, or "standard" for the standard reader. A newer push for a key overwrites
     * the unsent one, so each flush carries only the latest value per field.
     */
    private val pending = ConcurrentHashMap<String, Bundle>()
    /**
     * Maps "module:command" to the elapsedRealtime of the last push. snapshot reports it as
     * eventAt, and it is cleared whenever the backend detaches or dies.
     */
    private val lastEvents = ConcurrentHashMap<String, Long>()
    // Standard vehicle properties; their pushes go out with the VDBUS pushes as partial snapshots.
    private val standard = CarPropertyReader { pending["standard"] = it }

    @Volatile
    private var pushCallback: ISnapshotCallback? = null
    @Volatile
    private var car: IBinder? = null
    private var carDeath: IBinder.DeathRecipient? = null
    /**
     * Holds the per-module subscription failures from the last attach; when empty, every module
     * subscribed.
     */
    private var subscriptionError = ""

    private val notify: Binder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // Answers interface queries with the notify descriptor so the backend can identify
            // this binder.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply?.writeString("com.desaysv.ivi.vdb.IVDBusNotify")
                return true
            }
            if (code != IBinder.FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
            data.enforceInterface("com.desaysv.ivi.vdb.IVDBusNotify")
            // Any parse or lookup failure is swallowed, so the transaction still returns true and
            // nothing is thrown back into the backend.
            runCatching {
                val event = VdbProtocol.readEvent(data) ?: return@runCatching
                val payload = event.payload ?: return@runCatching
                // For example, event id 5 with CMD_ID 12 gives "5:12", the same form snapshot uses
                // for lastEvents. Addresses not found in VehicleFields.byAddress are dropped.
                val key = "${event.id}:${payload.getInt("CMD_ID", -1)}"
                val spec = VehicleFields.byAddress[key] ?: return@runCatching
                val now = SystemClock.elapsedRealtime()
                lastEvents[key] = now
                val value = payload.getIntArray("VALUE")
                pending[spec.key] = Bundle().apply {
                    putLong("checkedAt", now)
                    putLong("eventAt", now)
                    putString("source", "SERVICE_PUSH")
                    // Uses the same 1..256 length bounds as the getter path; a valid array is
                    // copied before it is stored.
                    if (value == null || value.isEmpty() || value.size > 256) {
                        putString("status", "MALFORMED")
                        putString("error", "推送 VALUE 数组无效")
                    } else {
                        putString("status", "OK")
                        putIntArray("raw", value.copyOf())
                    }
                }
            }
            return true
        }
    }

    init {
        // Periodically flush pushed field updates to the registered callback as a partial snapshot.
        pushExecutor.scheduleWithFixedDelay({
            val callback = pushCallback ?: return@scheduleWithFixedDelay
            if (pending.isEmpty()) return@scheduleWithFixedDelay
            val partial = Bundle().apply { putBoolean("partial", true) }
            // remove(key, bundle) succeeds only if the entry is still that exact bundle. A push
            // that replaced it after toList stays pending for the next tick instead of being lost.
            for ((key, bundle) in pending.entries.toList()) if (pending.remove(key, bundle)) partial.putBundle(key, bundle)
            // On failure, the callback is cleared only if no newer requestSnapshot has replaced it
            // meanwhile; the drained entries are discarded.
            runCatching { callback.onSnapshot(partial) }.onFailure {
                if (pushCallback === callback) pushCallback = null
            }
        }, 0, 80, TimeUnit.MILLISECONDS)
    }

    override fun requestAvm(rvc: IBinder?, carInfo: IBinder?, mode: Int, callback: ISnapshotCallback?) {
        callback ?: return
        if (!avmBusy.compareAndSet(false, true)) {
            runCatching { callback.onSnapshot(Bundle().apply { putString("fatal", "全景请求仍在处理中") }) }
            return
        }
        avmExecutor.execute {
            val token = Binder.clearCallingIdentity()
            try {
                // Exceptions from AvmAccess become a "fatal" bundle, and a failing callback is
                // ignored.
                val result = try { AvmAccess.run(rvc, carInfo, mode) } catch (e: Exception) { Bundle().apply { putString("fatal", describe(e)) } }
                runCatching { callback.onSnapshot(result) }
            } finally {
                Binder.restoreCallingIdentity(token)
                // Reset in finally, so a failed run never leaves later AVM requests rejected as
                // busy.
                avmBusy.set(false)
            }
        }
    }

    override fun requestSnapshot(carInfo: IBinder?, callback: ISnapshotCallback?) {
        callback ?: return
        if (!busy.compareAndSet(false, true)) {
            runCatching { callback.onSnapshot(Bundle().apply { putString("fatal", "Bridge busy") }) }
            return
        }
        executor.execute {
            val token = Binder.clearCallingIdentity()
            try {
                // Set before the first snapshot is sent, so each request makes its callback the
                // target of later pushes, replacing the previous one.
                pushCallback = callback
                callback.onSnapshot(snapshot(carInfo))
            } catch (e: Exception) {
                runCatching { callback.onSnapshot(Bundle().apply { putString("fatal", describe(e)) }) }
            } finally {
                Binder.restoreCallingIdentity(token)
                busy.set(false)
            }
        }
    }

    private fun snapshot(backend: IBinder?): Bundle {
        if (backend != null && backend.isBinderAlive) {
            // Reattaches only for a different binder; repeated calls with the same backend keep
            // the existing subscriptions.
            if (car != backend) {
                val descriptor = backend.interfaceDescriptor
                if (descriptor != "com.desaysv.ivi.vdb.IVDBus") error("Unexpected CarInfo descriptor")
                // Unsubscribes from the old backend and clears its stale pending and lastEvents
                // entries before the new one is adopted.
                detach()
                car = backend
                carDeath = IBinder.DeathRecipient {
                    // The check against car keeps a late death of a backend that was already
                    // replaced from clearing the current one.
                    if (car == backend) { car = null; lastEvents.clear() }
                }.also { backend.linkToDeath(it, 0) }
                subscriptionError = ""
                // One subscription call per module. A failing module is recorded and the remaining
                // modules are still tried.
                for ((module, fields) in VehicleFields.all.groupBy { it.module }) try {
                    VdbProtocol.subscription(backend, module, fields.map { it.command }.toIntArray(), notify)
                } catch (e: Exception) { subscriptionError += "${module}: ${describe(e)}; " }
            }
            val bundle = Bundle().apply {
                putBoolean("carAvailable", true)
                putInt("backendUid", Process.myUid())
                putString("subscription", subscriptionError.ifEmpty { "已订阅命令变化；定期核对服务缓存" })
                putString("descriptor", "com.desaysv.ivi.vdb.IVDBus")
                putBundle("standard", standard.read())
            }
            for (field in VehicleFields.all) {
                val item = Bundle().apply { putLong("checkedAt", SystemClock.elapsedRealtime()) }
                try {
                    val value = VdbProtocol.get(backend, field.module, field.command)
                    // 0 means no push has arrived for this field since the last clear.
                    item.putLong("eventAt", lastEvents["${field.module}:${field.command}"] ?: 0L)
                    // A null reply or IS_NULL=true gives NO_DATA, a missing IS_NULL key gives
                    // MALFORMED, and otherwise the VALUE array is validated.
                    when {
                        value == null -> item.putString("status", "NO_DATA")
                        !value.containsKey("IS_NULL") -> {
                            item.putString("status", "MALFORMED")
                            item.putString("error", "Missing IS_NULL in getter response")
                        }
                        value.getBoolean("IS_NULL") -> item.putString("status", "NO_DATA")
                        else -> {
                            val array = value.getIntArray("VALUE")
                            if (array == null || array.isEmpty() || array.size > 256) {
                                item.putString("status", "MALFORMED")
                                item.putString("error", "Invalid VALUE array")
                            } else {
                                item.putString("status", "OK")
                                item.putIntArray("raw", array)
                            }
                        }
                    }
                } catch (e: DeadObjectException) {
                    throw e
                } catch (e: Exception) {
                    item.putString("status", if (e is SecurityException) "DENIED" else "ERROR")
                    item.putString("error", describe(e))
                }
                bundle.putBundle(field.key, item)
            }
            return bundle
        }
        // With a null or dead backend, any earlier attachment is dropped before the unavailable
        // bundle is returned.
        if (car != null) detach()
        return Bundle().apply {
            putInt("backendUid", Process.myUid())
            putBoolean("carAvailable", false)
            putString("subscription", "应用直接连接 VDBUS；本机尚未发现 CarInfo 服务")
            putBundle("standard", standard.read())
        }
    }

    private fun detach() {
        val old = car
        car = null
        if (old != null) {
            carDeath?.let { runCatching { old.unlinkToDeath(it, 0) } }
        }
        carDeath = null
        lastEvents.clear()
        pending.clear()
        if (old != null && old.isBinderAlive) {
            // 卸载为“尽力而为”；服务/传输已失败时不再只为清理多发一轮调用。
            for (module in VehicleFields.all.groupBy { it.module }.keys) {
                // An empty command array with the trailing true is sent per module; each failure
                // is ignored.
                runCatching { VdbProtocol.subscription(old, module, intArrayOf(), notify, true) }
            }
        }
    }

    override fun destroy() {
        // Terminates the whole hosting process with status 0, not just this binder.
        exitProcess(0)
    }

    /**
     * The message is capped at 180 characters, and a null message becomes an empty string.
     */
    private fun describe(e: Exception) = "${e.javaClass.simpleName}: ${e.message.orEmpty().take(180)}"
}
