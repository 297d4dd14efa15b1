/*
 * Keeps a foreground-only polling link to a local reader service and publishes its health and an
 * AVM status as two StateFlows. start() runs a loop in restart() that binds the reader and, when
 * allowed, the external CarInfo service, asks the reader for a snapshot every two seconds, and
 * passes each full snapshot to the repository. On a timeout or error the loop drops every binding
 * through releaseConnections() and waits with exponential backoff before rebinding. requestAvm()
 * runs beside the loop on the same main-thread scope, binding RVC on demand and asking the reader
 * for an AVM result. Two generation counters, bumped on every release, let late callbacks and
 * results from dropped connections be recognised and ignored.
 */
package dev.veldania.data

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import android.os.SystemClock
import dev.veldania.bridge.ISnapshotCallback
import dev.veldania.bridge.IVehicleBridge
import dev.veldania.bridge.VehicleReadService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * All mutable fields are read and written on the main thread, through the Main.immediate scope and
 * the ServiceConnection callbacks, so none of them is locked; binder-thread snapshot callbacks
 * only complete deferreds or launch back onto the scope.
 */
class VehicleDataManager(
    private val context: Context,
    val repository: VehicleRepository = VehicleRepository()
) {
    /**
     * attempts is the number of consecutive failed loop passes, and lastSnapshotAt is the
     * wall-clock time of the last snapshot holding an OK entry, or 0 if there has been none.
     */
    data class ConnectionState(
        val phase: String = "启动中",
        val detail: String = "",
        val connected: Boolean = false,
        val backendUid: Int? = null,
        val permissions: String = "",
        val attempts: Int = 0,
        val lastSnapshotAt: Long = 0
    )

    /**
     * busy is true while a requestAvm job runs; inventory and action keep their previous text when
     * a result brings no new value.
     */
    data class AvmState(val phase: String = "待检测", val detail: String = "进入全景页后检测本车接口", val connected: Boolean = false, val parked: Boolean = false, val busy: Boolean = false, val statuses: String = "未查询", val inventory: String = "尚未检查", val action: String = "尚未发送打开请求")

    private val mutable = MutableStateFlow(ConnectionState())
    private val avmMutable = MutableStateFlow(AvmState())
    val state: StateFlow<ConnectionState> = mutable.asStateFlow()
    val avmState: StateFlow<AvmState> = avmMutable.asStateFlow()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope and its other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var loop: Job? = null
    private var avmJob: Job? = null
    /**
     * Bumped by releaseConnections; an AVM job captures it at launch and throws its result away if
     * it has changed since.
     */
    private var avmGeneration = 0L
    private var carConnection: ServiceConnection? = null
    private var rvcConnection: ServiceConnection? = null
    private var bridgeConnection: ServiceConnection? = null
    private var car: IBinder? = null
    private var rvc: IBinder? = null
    private var bridge: IVehicleBridge? = null
    /**
     * True between start() and stop(); restart() and requestAvm() do nothing without it.
     */
    private var active = false
    /**
     * elapsedRealtime deadline before which CarInfo is not bound again; 0 allows a try on the next
     * pass.
     */
    private var nextCarAttempt = 0L
    /**
     * Last CarInfo bind failure, appended to the connection detail and cleared after a successful
     * bind.
     */
    private var carError = ""
    /**
     * Bumped on every release; readSnapshot captures it so partial snapshots from an older
     * connection are dropped.
     */
    private var connectionGeneration = 0L
    private var lastAcceptedAt = 0L

    fun start() {
        // A second start() while running is a no-op.
        if (active) return
        active = true
        restart()
    }

    fun stop() {
        active = false
        loop?.cancel()
        loop = null
        // The loop is cancelled before releasing so it cannot rebind in between.
        releaseConnections()
        repository.disconnected("应用不在前台，已暂停读取")
        mutable.value = mutable.value.copy(phase = "已暂停", connected = false)
    }

    fun close() {
        stop()
        // Cancelling the scope also ends any coroutine still on it; later launches on the
        // cancelled scope do not run their bodies.
        scope.cancel()
    }

    fun reconnect() {
        // Clearing the deadline skips the 30 s CarInfo wait on the next pass.
        nextCarAttempt = 0
        if (active) restart()
    }

    fun requestAvm(mode: Int = 0) {
        // Stopped managers, a still-running AVM job and modes outside 0..2 are ignored. Mode 2 is
        // the only mode whose failures rewrite the action text.
        if (!active || avmJob?.isActive == true || mode !in 0..2) return
        if (bridge == null) {
            avmMutable.value = avmMutable.value.copy(phase = "等待本地连接", detail = "本地读取服务就绪后刷新", connected = false, parked = false)
            return
        }
        // Captured so a result arriving after releaseConnections bumped the counter is discarded.
        val generation = avmGeneration
        avmJob = scope.launch {
            avmMutable.value = avmMutable.value.copy(busy = true)
            try {
                // RVC is bound only when no live binder is held, and a bind failure is not fatal:
                // its text goes into detail and the query still runs with whatever rvc holds.
                // TimeoutCancellationException is a CancellationException subclass, so it must be
                // caught first or a bind timeout would escape as cancellation.
                val bindResult = if (rvc?.isBinderAlive == true) "" else try {
                    connectRvc()
                    ""
                } catch (e: TimeoutCancellationException) {
                    "RVC 绑定超时"
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    describe(e)
                }
                // After 7 s the timeout handler below restarts the whole connection.
                val result = withTimeout(7_000) { avmResult(this@VehicleDataManager, mode) }
                // A stale or stopped job returns without touching state; its finally then sees the
                // changed generation and leaves busy alone as well.
                if (generation != avmGeneration || !active) return@launch
                // The reader reports failure through a fatal key, turned here into an exception
                // for the generic handler.
                result.getString("fatal")?.let { throw IllegalStateException(it) }
                val connected = result.getBoolean("connected")
                // Each code-name pair becomes one status line, and the code is also the bundle key
                // in string form.
                val signalNames = listOf(786_833 to "AVM视频状态", 786_835 to "全景窗口", 786_635 to "视频信号", 786_633 to "倒车状态")
                val statuses = signalNames.joinToString("\n") { (code, name) ->
                    val item = result.getBundle(code.toString())
                    // A missing item or status gives null, printed as 未知 with "--".
                    val value = if (item?.containsKey("status") == true) item.getInt("status") else null
                    // Two codes have their own tables and the other two share one; 100 means error
                    // in all of them. For example, code 786_835 with status 2 yields "全景窗口：全屏（2）".
                    val meaning = when (code) {
                        786_633 -> when(value){1->"空闲";2->"倒车";100->"错误";else->"未知"}
                        786_835 -> when(value){1->"隐藏";2->"全屏";3->"非全屏";100->"错误";else->"未知"}
                        else -> when(value){1->"无信号/关闭";2->"有信号/启动";100->"错误";else->"未知"}
                    }
                    "$name：$meaning（${value ?: "--"}）${item?.getString("error")?.let{" · $it"}.orEmpty()}"
                }
                // detail joins the bind error, parking text and reader UID, with blank parts
                // removed.
                avmMutable.value = avmMutable.value.copy(
                    phase = if (connected) "RVC 控制接口已连接" else "本机未连接原厂 RVC 服务",
                    detail = listOf(bindResult, result.getString("parking") ?: "", "应用读取进程 UID=${result.getInt("uid")}").filter(String::isNotBlank).joinToString("\n"),
                    connected = connected,
                    parked = result.getBoolean("parked"),
                    statuses = statuses,
                    inventory = result.getString("inventory") ?: avmMutable.value.inventory,
                    action = if (result.getBoolean("sent")) "已发送打开原厂全景请求；请观察原车画面，发送成功不等于已有四路图像" else avmMutable.value.action
                )
            } catch (e: TimeoutCancellationException) {
                // restart() releases everything, which bumps avmGeneration and cancels this very
                // job. The next line still runs because no suspension follows, and busy is cleared
                // there because the finally block will see a changed generation.
                restart()
                avmMutable.value = avmMutable.value.copy(phase = "全景请求超时", detail = "读取进程已重连；打开请求结果可能未知，不自动重试", connected = false, parked = false, busy = false, action = if (mode == 2) "本次打开结果未知，请检查原车画面后再操作" else avmMutable.value.action)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // Other failures, including a fatal key, leave every connection in place.
                avmMutable.value = avmMutable.value.copy(phase = "全景接口返回异常", detail = describe(e), connected = false, parked = false, action = if (mode == 2) "打开未确认：${describe(e)}；不自动重试" else avmMutable.value.action)
            } finally {
                // Only the current generation clears busy; releaseConnections resets it for jobs
                // it has invalidated.
                if (generation == avmGeneration) avmMutable.value = avmMutable.value.copy(busy = false)
            }
        }
    }

    /**
     * The old loop and every binding are dropped first so two loops never share connections; when
     * inactive, only the release happens.
     */
    private fun restart() {
        loop?.cancel()
        releaseConnections()
        if (!active) return
        loop = scope.launch {
            // Reset to 0 after each successful pass; it drives backoff() and the attempts field.
            var failures = 0
            while (isActive) {
                // Runs on every pass, including the passes that follow a failure.
                repository.expire()
                try {
                    if (bridge == null || car == null) mutable.value = mutable.value.copy(phase = "连接 VDBUS", attempts = failures)
                    // A reader bind failure throws into the pass's catch, unlike CarInfo, whose
                    // failure is only recorded.
                    if (bridge?.asBinder()?.isBinderAlive != true) connectBridge()
                    if (car?.isBinderAlive != true && SystemClock.elapsedRealtime() >= nextCarAttempt) {
                        try {
                            connectCarInfo()
                            carError = ""
                        } catch (e: TimeoutCancellationException) {
                            carError = "CarInfo 绑定超时"
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            carError = describe(e)
                        }
                        // A failed CarInfo bind is retried no sooner than 30 s later
                        if (car?.isBinderAlive != true) {
                            // Clearing carConnection makes a late onServiceConnected fail its
                            // identity check, so car stays null.
                            carConnection?.let { runCatching { context.unbindService(it) } }
                            carConnection = null
                            nextCarAttempt = SystemClock.elapsedRealtime() + 30_000
                        }
                    }
                    val snapshot = withTimeout(6_000) { readSnapshot() }
                    // Stops a loop that was cancelled as the snapshot arrived from writing state.
                    ensureActive()
                    snapshot.getString("fatal")?.let { throw IllegalStateException(it) }
                    repository.accept(snapshot)
                    // Time advances only if some entry is a Bundle with status "OK"; otherwise the
                    // previous value is kept.
                    if (snapshot.keySet().any { (snapshot.get(it) as? Bundle)?.getString("status") == "OK" }) lastAcceptedAt = System.currentTimeMillis()
                    val connected = snapshot.getBoolean("carAvailable")
                    // The state is rebuilt from scratch, and the permission text is built on the
                    // IO dispatcher.
                    mutable.value = ConnectionState(phase = if (connected) "已连接" else "车辆 VDBUS 未连接", detail = (snapshot.getString("subscription") ?: "") + if (carError.isEmpty()) "" else "\n$carError", connected = connected, backendUid = snapshot.getInt("backendUid"), permissions = withContext(Dispatchers.IO) { permissionSummary() }, attempts = failures, lastSnapshotAt = lastAcceptedAt)
                    failures = 0
                    delay(2_000)
                } catch (e: TimeoutCancellationException) {
                    failures += 1
                    repository.disconnected("读取超时，等待恢复")
                    // After a timeout the connections are released, so the next pass binds a fresh
                    // reader.
                    mutable.value = ConnectionState(phase = "读取超时", detail = "重建本地读取进程后重连 VDBUS", attempts = failures)
                    releaseConnections()
                    delay(backoff(failures))
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    failures += 1
                    repository.disconnected(describe(e))
                    // SecurityException gets its own phase; any other error shows the generic
                    // waiting phase.
                    mutable.value = ConnectionState(phase = if (e is SecurityException) "VDBUS 拒绝访问" else "等待恢复", detail = describe(e), attempts = failures)
                    releaseConnections()
                    delay(backoff(failures))
                }
            }
        }
    }

    /**
     * bridgeConnection is replaced before binding, so callbacks from the unbound connection fail
     * the identity check.
     */
    private suspend fun connectBridge() {
        bridgeConnection?.let { runCatching { context.unbindService(it) } }
        val deferred = CompletableDeferred<IVehicleBridge>()
        val connection = object : ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName?, service: IBinder?) {
                // Callbacks from a connection that has been replaced or released are ignored.
                if (bridgeConnection === this && service != null) {
                    bridge = IVehicleBridge.Stub.asInterface(service)
                    deferred.complete(bridge!!)
                }
            }
            override fun onServiceDisconnected(componentName: ComponentName?) {
                if (bridgeConnection === this) {
                    bridge = null
                    repository.disconnected("读取进程断开")
                }
            }
            override fun onBindingDied(componentName: ComponentName?) = onServiceDisconnected(componentName)
            // A null binding fails the wait at once instead of running out the 10 s.
            override fun onNullBinding(componentName: ComponentName?) {
                deferred.completeExceptionally(IllegalStateException("本地读取服务返回空 Binder"))
            }
        }
        bridgeConnection = connection
        if (!context.bindService(Intent(context, VehicleReadService::class.java), connection, Context.BIND_AUTO_CREATE))
            throw IllegalStateException("本地读取服务启动失败")
        // On timeout the connection stays recorded; the loop's catch releases it.
        withTimeout(10_000) { deferred.await() }
    }

    /**
     * Binds CarInfo in the same way as the reader, with an 8 s wait.
     */
    private suspend fun connectCarInfo() {
        carConnection?.let { runCatching { context.unbindService(it) } }
        val deferred = CompletableDeferred<IBinder>()
        val connection = object : ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName?, service: IBinder?) {
                if (carConnection === this && service != null) {
                    car = service
                    deferred.complete(service)
                }
            }
            override fun onServiceDisconnected(componentName: ComponentName?) {
                if (carConnection === this) {
                    car = null
                    repository.disconnected("CarInfo 服务断开")
                }
            }
            override fun onBindingDied(componentName: ComponentName?) = onServiceDisconnected(componentName)
            override fun onNullBinding(componentName: ComponentName?) {
                deferred.completeExceptionally(IllegalStateException("CarInfo 返回空 Binder"))
            }
        }.also { carConnection = it }
        val intent = Intent().setComponent(ComponentName("com.desaysv.ivi.vds.carinfo", "com.desaysv.ivi.vds.carinfo.service.CarInfoService"))
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
            throw IllegalStateException("找不到 CarInfoService；检查车型系统包和当前 Android 用户")
        withTimeout(8_000) { deferred.await() }
    }

    /**
     * Unlike the other binds, this clears rvc first and undoes its own binding on any failure.
     */
    private suspend fun connectRvc() {
        rvcConnection?.let { runCatching { context.unbindService(it) } }
        rvc = null
        val deferred = CompletableDeferred<IBinder>()
        val connection = object : ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName?, service: IBinder?) {
                if (rvcConnection === this && service != null) {
                    rvc = service
                    deferred.complete(service)
                }
            }
            override fun onServiceDisconnected(componentName: ComponentName?) {
                // No onNullBinding override is present, so a null binding ends only through the 4
                // s timeout.
                if (rvcConnection === this) rvc = null
            }
        }
        rvcConnection = connection
        try {
            val intent = Intent().setComponent(ComponentName("com.desaysv.ivi.vds.rvc", "com.desaysv.ivi.vds.rvc.service.RvcService"))
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) throw IllegalStateException("未找到 RvcService")
            withTimeout(4_000) { deferred.await() }
        } catch (e: Exception) {
            // The identity check keeps a newer RVC connection from being unbound.
            if (rvcConnection === connection) {
                runCatching { context.unbindService(connection) }
                rvcConnection = null
                rvc = null
            }
            throw e
        }
    }

    /**
     * The reader may push partial snapshots before the final one; partials go to the repository
     * through the main scope, and the first non-partial bundle or null completes the wait.
     */
    internal suspend fun readSnapshot(): Bundle {
        val expectedGeneration = connectionGeneration
        val deferred = CompletableDeferred<Bundle>()
        val callback = object : ISnapshotCallback.Stub() {
            override fun onSnapshot(snapshot: Bundle?) {
                if (snapshot?.getBoolean("partial") == true) {
                    scope.launch { applyPartialSnapshot(this@VehicleDataManager, expectedGeneration, snapshot) }
                } else if (snapshot == null) deferred.completeExceptionally(IllegalStateException("空快照"))
                else deferred.complete(snapshot)
            }
        }
        (bridge ?: throw IllegalStateException("读取进程未连接")).requestSnapshot(car, callback)
        // There is no timeout of its own; the loop's 6 s withTimeout bounds this wait.
        return deferred.await()
    }

    /**
     * Both generations are bumped first so every result still in flight from the old connections
     * counts as stale. Calling it with nothing bound is harmless.
     */
    private fun releaseConnections() {
        connectionGeneration += 1
        avmGeneration += 1
        avmJob?.cancel()
        avmJob = null
        rvc = null
        rvcConnection?.let { runCatching { context.unbindService(it) } }
        rvcConnection = null
        // busy is reset here because the cancelled job's finally sees a changed generation and
        // skips it.
        avmMutable.value = avmMutable.value.copy(phase = "全景连接待检测", connected = false, parked = false, busy = false)
        val oldBridge = bridge
        car = null
        bridge = null
        carConnection?.let { runCatching { context.unbindService(it) } }
        carConnection = null
        bridgeConnection?.let { runCatching { context.unbindService(it) } }
        bridgeConnection = null
        // destroy() goes through the captured reference because bridge is already null; errors are
        // ignored.
        runCatching { oldBridge?.destroy() }
    }

    /**
     * Doubles from 2 s: failures 1 gives 2000 ms and 3 gives 8000 ms, while 5 or more gives 32000,
     * capped at 30000.
     */
    private fun backoff(n: Int) = (1_000L shl n.coerceAtMost(5)).coerceAtMost(30_000)
    /**
     * Class name plus at most 200 characters of the message.
     */
    private fun describe(e: Exception) = "${e.javaClass.simpleName}: ${e.message.orEmpty().take(200)}"
    internal fun permissionSummary() = "车辆数据由应用自身 UID=${Process.myUid()} 直接访问 VDBUS。\nCarInfo 通过显式绑定和订阅提供数据；无需 Shizuku 授权。Shizuku 仅用于应用分屏。"

    private companion object {
        // Asks the reader process for the AVM result with the current RVC and CarInfo binders.
        suspend fun avmResult(manager: VehicleDataManager, mode: Int): Bundle {
            val deferred = CompletableDeferred<Bundle>()
            val callback = object : ISnapshotCallback.Stub() {
                override fun onSnapshot(snapshot: Bundle?) {
                    if (snapshot == null) deferred.completeExceptionally(IllegalStateException("空快照")) else deferred.complete(snapshot)
                }
            }
            (manager.bridge ?: throw IllegalStateException("读取进程未连接")).requestAvm(manager.rvc, manager.car, mode, callback)
            // There is no timeout here; requestAvm's 7 s withTimeout bounds the wait.
            return deferred.await()
        }

        // A pushed partial snapshot counts only while the connection it was read under is current.
        fun applyPartialSnapshot(manager: VehicleDataManager, generation: Long, snapshot: Bundle) {
            // Launched on the main scope, so the generation read here happens on the same thread
            // that bumps it.
            if (generation == manager.connectionGeneration) manager.repository.accept(snapshot)
        }
    }
}
