/*
 * Keeps a split-screen backend connection, reached through Shizuku or through ADB, and mirrors its
 * reports into one observable SplitState. start() loads the launchable apps and begins a probe
 * loop, while the public commands each run through action() as a single in-flight operation. The
 * probe loop, selectActivation and action all take the gate mutex before they call connect() and
 * rpc(), so only one of them talks to the backend at a time. Every reply goes through receive(),
 * which refreshes the cached setting values and the diagnostics. The original system settings are
 * saved to preferences before any change, so restoreSettings() can put them back later.
 */
package dev.veldania.split.data

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import dev.veldania.split.bridge.AdbSplitConnection
import dev.veldania.split.bridge.ISplitBridge
import dev.veldania.split.bridge.SplitUserService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import rikka.shizuku.Shizuku

class SplitScreenManager(private val context: Context) {
    /**
     * The SupervisorJob keeps one failed child, such as a probe or an action, from cancelling the
     * others. Main.immediate runs every state update on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val mutable = MutableStateFlow(SplitState())
    val state: StateFlow<SplitState> = mutable.asStateFlow()
    internal val prefs = context.getSharedPreferences("split_recovery", Context.MODE_PRIVATE)
    internal var started = false
    internal var service: ISplitBridge? = null
    private var loop: Job? = null
    /**
     * Holds the last freeform setting the backend reported. It starts as the text "null" until a
     * reply carries freeformSetting.
     */
    private var rawSetting = "null"
    private var rawForceSetting = "null"
    /**
     * Serializes connect() and rpc() between the probe loop, selectActivation and action(). The
     * mutex is not reentrant, so code holding it must not take it again.
     */
    private val gate = Mutex()
    /**
     * The chosen mode is saved and reused across restarts. A missing or null value falls back to
     * "shizuku".
     */
    internal var activationMode = prefs.getString("activationMode", "shizuku") ?: "shizuku"

    private val args = Shizuku.UserServiceArgs(
        ComponentName(context.packageName, SplitUserService::class.java.name)
    ).daemon(true).processNameSuffix("split_windows").debuggable(false).version(6)

    /**
     * connect() compares this identity inside its callbacks, so callbacks from a replaced
     * connection are ignored.
     */
    private var connection: ServiceConnection? = null
    /**
     * The one running action(). While it is active, further commands return at once and the probe
     * loop skips its turns.
     */
    private var operation: Job? = null

    private val received = Shizuku.OnBinderReceivedListener {
        scope.launch(block = ShizukuBinderReceived(this@SplitScreenManager))
    }
    private val dead = Shizuku.OnBinderDeadListener {
        scope.launch(block = ShizukuBinderDead(this@SplitScreenManager))
    }
    /**
     * Only results for this class's own request code are handled. Others are dropped.
     */
    private val permission = Shizuku.OnRequestPermissionResultListener { code, result ->
        if (code == REQUEST_CODE) scope.launch(block = ShizukuPermissionResult(result, this@SplitScreenManager))
    }

    init {
        // The sticky variant also fires when a binder is already present at registration.
        Shizuku.addBinderReceivedListenerSticky(received)
        Shizuku.addBinderDeadListener(dead)
        Shizuku.addRequestPermissionResultListener(permission)
        // Restores state at startup. A journal other than "{}" means a session is still open, and
        // a saved original setting means it can be restored.
        mutable.value = mutable.value.copy(
            activationMode = activationMode,
            hasSession = prefs.getString(KEY_JOURNAL, "{}") != "{}",
            canRestore = prefs.contains(KEY_FREEFORM_BEFORE)
        )
    }

    /**
     * The first call starts the work and every later call only refreshes.
     */
    fun start() {
        if (!started) {
            started = true
            scope.launch(Dispatchers.IO) {
                val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                val apps = context.packageManager.queryIntentActivities(intent, 0)
                    .mapNotNull { resolve ->
                        val info = resolve.activityInfo
                        // Leaves out activities that are not exported, disabled ones, and this
                        // app's own activities. The result is de-duplicated by component and
                        // sorted with LaunchAppLabelOrder.
                        if (!info.exported || !info.enabled || info.packageName == context.packageName) null
                        else LaunchApp(
                            ComponentName(info.packageName, info.name).flattenToString(),
                            resolve.loadLabel(context.packageManager).toString()
                        )
                    }.distinctBy { it.component }.sortedWith(LaunchAppLabelOrder())
                withContext(Dispatchers.Main, PublishLaunchApps(this@SplitScreenManager, apps))
            }
            loop = scope.launch {
                var failures = 0
                while (isActive) {
                    // Skips probing while an action is running, so the two never compete for the
                    // gate. The delay below still runs.
                    if (operation != null && operation?.isActive == true) {
                        // 操作进行中时本轮不探测
                    } else try {
                        gate.withLock {
                            if (!authorized()) {
                                service = null
                                mutable.value = mutable.value.copy(
                                    connected = false,
                                    authorized = false,
                                    phase = if (activationMode == "adb") "等待 ADB 激活" else if (Shizuku.pingBinder()) "等待 Shizuku 授权" else "Shizuku 未运行"
                                )
                            } else {
                                connect()
                                val probe = rpc("probe")
                                receive(probe)
                                // An error in the probe counts as a failure, just as a thrown
                                // exception does.
                                probe.getString("error")?.let { throw IllegalStateException(it) }
                                failures = 0
                            }
                        }
                    } catch (timeout: TimeoutCancellationException) {
                        failures++
                        detach(true)
                        mutable.value = mutable.value.copy(connected = false, phase = "连接超时，等待恢复")
                    } catch (cause: CancellationException) {
                        // A genuine cancellation is rethrown so the loop stops.
                        throw cause
                    } catch (cause: Exception) {
                        failures++
                        detach(false)
                        mutable.value = mutable.value.copy(connected = false, phase = "连接等待恢复", detail = description(cause))
                    }
                    // 失败后按指数退避，最长 30 秒
                    delay(if (failures == 0) 4_000L else (1000L shl failures.coerceAtMost(5)).coerceAtMost(30_000L))
                }
            }
        } else refresh()
    }

    /**
     * Any mode other than "adb" or "shizuku" throws IllegalArgumentException. Switching is refused
     * while busy or while a session is open.
     */
    fun selectActivation(mode: String) {
        require(mode == "adb" || mode == "shizuku")
        if (mode == activationMode || mutable.value.busy) return
        if (mutable.value.hasSession) {
            mutable.value = mutable.value.copy(detail = "请先恢复应用全屏，再切换激活方式")
            return
        }
        // Set before launching so that a repeated call returns early.
        mutable.value = mutable.value.copy(busy = true)
        scope.launch {
            try {
                gate.withLock {
                    detach(false)
                    activationMode = mode
                    prefs.edit().putString("activationMode", mode).apply()
                    mutable.value = mutable.value.copy(
                        activationMode = mode,
                        phase = "准备连接",
                        detail = "",
                        authorized = false,
                        connected = false,
                        diagnostics = ""
                    )
                }
            } finally {
                mutable.value = mutable.value.copy(busy = false)
            }
            // Runs after the lock is released and busy is cleared, so the new mode is probed right
            // away.
            refresh()
        }
    }

    /**
     * The bare returns exit this whole function because runCatching is inline. Exceptions only
     * change detail.
     */
    fun requestAuthorization() {
        runCatching {
            if (!Shizuku.pingBinder()) {
                mutable.value = mutable.value.copy(phase = "Shizuku 未运行", detail = "请先打开 Shizuku 启动服务")
                return
            }
            if (authorized()) {
                reconnect()
                return
            }
            if (Shizuku.shouldShowRequestPermissionRationale()) {
                mutable.value = mutable.value.copy(phase = "授权被拒绝", detail = "请在 Shizuku 的已授权应用中允许 A8L调度中心")
                return@runCatching
            }
            // The answer arrives later through the permission listener with REQUEST_CODE.
            Shizuku.requestPermission(REQUEST_CODE)
        }.onFailure { mutable.value = mutable.value.copy(detail = it.message.orEmpty()) }
    }

    /**
     * Does nothing while an operation is running, so its connection is not torn down mid-call.
     */
    fun reconnect() {
        if (operation?.isActive != true) {
            detach(false)
            refresh()
        }
    }

    fun refresh() = action("probe")

    fun apply(
        left: String,
        right: String,
        ratio: Float,
        area: SplitArea,
        freeform: Boolean = true,
        relaunch: Boolean = false
    ) {
        // A throw from SplitGeometry.calculate or from the require stops the apply and shows its
        // message. Until the app list has loaded the component set is empty, so every apply is
        // rejected.
        runCatching {
            SplitGeometry.calculate(area, ratio)
            val componentSet = mutable.value.apps.map(LaunchApp::component).toSet()
            require(left != right && left in componentSet && right in componentSet) { "请选择两个有效、不同的应用" }
        }.onFailure {
            mutable.value = mutable.value.copy(phase = "检查未通过", detail = it.message.orEmpty())
            return
        }
        action("apply", Bundle().apply {
            putString("leftComponent", left)
            putString("rightComponent", right)
            putFloat("ratio", ratio)
            putInt("display", area.displayId)
            putInt("left", area.left)
            putInt("top", area.top)
            putInt("right", area.right)
            putInt("bottom", area.bottom)
            putFloat("density", area.density)
            // Android gives each user a range of 100000 uids, so for example uid 1010123 gives
            // user 10.
            putInt("user", android.os.Process.myUid() / 100000)
            putBoolean("freeform", freeform)
            putBoolean("relaunch", relaunch)
        })
    }

    fun restore() = action("restore")
    fun enableFreeform() {
        if (mutable.value.busy || !mutable.value.connected) return
        // Saves the original setting only if none is stored, so a second enable does not overwrite
        // the true original. commit() is synchronous, and a failed write stops before the system
        // is changed.
        if (!prefs.contains(KEY_FREEFORM_BEFORE) && !prefs.edit().putString(KEY_FREEFORM_BEFORE, rawSetting).commit()) {
            mutable.value = mutable.value.copy(detail = "无法保存原始设置，未修改系统")
            return
        }
        action("enableFreeform", Bundle().apply { putString("previousSetting", rawSetting) })
    }
    fun restoreSettings() {
        // Nothing is sent if no original was saved. The force setting may be null when only
        // freeform was enabled.
        val value = prefs.getString(KEY_FREEFORM_BEFORE, null) ?: return
        action("restoreSetting", Bundle().apply {
            putString("previousSetting", value)
            putString("previousForceSetting", prefs.getString(KEY_FORCE_RESIZABLE_BEFORE, null))
        })
    }
    fun enableCompatibility() {
        if (mutable.value.busy || !mutable.value.connected) return
        // Both originals go into one commit, and each is kept if already present.
        val editor = prefs.edit()
        if (!prefs.contains(KEY_FREEFORM_BEFORE)) editor.putString(KEY_FREEFORM_BEFORE, rawSetting)
        if (!prefs.contains(KEY_FORCE_RESIZABLE_BEFORE)) editor.putString(KEY_FORCE_RESIZABLE_BEFORE, rawForceSetting)
        if (!editor.commit()) {
            mutable.value = mutable.value.copy(detail = "保存原始设置失败，未修改系统")
            return
        }
        action("enableCompatibility", Bundle().apply {
            putString("previousSetting", rawSetting)
            putString("previousForceSetting", rawForceSetting)
        })
    }

    private fun action(name: String, extra: Bundle = Bundle()) {
        if (operation?.isActive == true) return
        operation = scope.launch {
            mutable.value = mutable.value.copy(
                busy = true,
                detail = if (name == "apply") "正在启动所选应用并验证窗口，请等待…" else mutable.value.detail
            )
            try {
                gate.withLock {
                    // Checked inside the lock so the mode cannot change between the check and the
                    // call.
                    if (!authorized()) throw IllegalStateException(if (activationMode == "adb") "请在电脑执行 ADB 激活命令" else "请先启动并授权 Shizuku")
                    val permission = when (name) {
                        "apply", "restore" -> "android.permission.MANAGE_ACTIVITY_STACKS"
                        "enableFreeform", "enableCompatibility", "restoreSetting" -> "android.permission.WRITE_SECURE_SETTINGS"
                        else -> null
                    }
                    connect()
                    // For commands that change the system, a probe first confirms that the backend
                    // holds the needed permission. Without it the command is not sent.
                    if (permission != null) {
                        val preflight = rpc("probe")
                        receive(preflight)
                        preflight.getString("error")?.let { throw IllegalStateException(it) }
                        if (preflight.getBundle("permissions")?.getBoolean(permission) != true) {
                            throw IllegalStateException("当前分屏后台缺少系统权限 $permission")
                        }
                    }
                    val bundle = rpc(name, extra)
                    receive(bundle)
                    bundle.getString("error")?.let { throw IllegalStateException(it) }
                    // The saved originals are cleared only after the backend confirms the restore.
                    if (name == "restoreSetting") prefs.edit().remove(KEY_FREEFORM_BEFORE).remove(KEY_FORCE_RESIZABLE_BEFORE).commit()
                    mutable.value = mutable.value.copy(
                        phase = if (name == "apply") "布局已验证" else "已连接",
                        detail = bundle.getString("message").orEmpty(),
                        canRestore = prefs.contains(KEY_FREEFORM_BEFORE)
                    )
                }
            } catch (timeout: TimeoutCancellationException) {
                // Stops the remote side because the result is unknown. The journal in preferences
                // is left as it is for a later restore.
                detach(true)
                mutable.value = mutable.value.copy(connected = false, phase = "操作超时", detail = "操作结果未确认，恢复记录已保留。重新连接后可恢复全屏。")
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                mutable.value = mutable.value.copy(phase = "操作未完成", detail = description(cause), authorized = authorized())
            } finally {
                // canRestore is recomputed even on failure, since the saved keys may have changed.
                mutable.value = mutable.value.copy(busy = false, canRestore = prefs.contains(KEY_FREEFORM_BEFORE))
            }
        }
    }

    private fun authorized(): Boolean {
        // In ADB mode, authorization just means a backend binder is cached.
        if (activationMode == "adb") return AdbSplitConnection.service() != null
        return runCatching {
            Shizuku.pingBinder() && !Shizuku.isPreV11() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
    }

    private suspend fun connect() {
        // A live binder is reused. Otherwise a new one is bound.
        if (service?.asBinder()?.isBinderAlive == true) return
        if (activationMode == "adb") {
            service = AdbSplitConnection.service()
                ?: throw IllegalStateException("ADB 后台未激活")
            return
        }
        val ready = CompletableDeferred<ISplitBridge>()
        // Drops any earlier Shizuku connection so that only the new one counts as current.
        detach(false)
        val value = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                if (connection === this && binder != null) {
                    service = ISplitBridge.Stub.asInterface(binder)
                    ready.complete(service!!)
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                if (connection === this) {
                    service = null
                    mutable.value = mutable.value.copy(connected = false, phase = "分屏进程断开")
                }
            }
        }
        connection = value
        Shizuku.bindUserService(args, value)
        // If no binder arrives within 12 s, a TimeoutCancellationException is thrown and callers
        // treat it as a timeout.
        withTimeout(12_000, AwaitSplitBridge(ready))
    }

    /**
     * Copies extra, then adds the operation name and the stored journal, which defaults to "{}". A
     * missing service throws before anything is sent. apply gets 45 s and every other operation 15
     * s.
     */
    private suspend fun rpc(name: String, extra: Bundle = Bundle()): Bundle {
        val callback = CompletableDeferred<Bundle>()
        val value = Bundle(extra).apply {
            putString("operation", name)
            putString("journal", prefs.getString(KEY_JOURNAL, "{}"))
        }
        service?.execute(value, OperationResultCallback(callback, this))
            ?: throw IllegalStateException("分屏进程尚未连接")
        return withTimeout(if (name == "apply") 45_000L else 15_000L, AwaitOperationResult(callback))
    }

    private fun receive(bundle: Bundle) {
        // A value missing from the reply keeps the last known one.
        rawSetting = bundle.getString("freeformSetting") ?: rawSetting
        rawForceSetting = bundle.getString("forceResizeSetting") ?: rawForceSetting
        val authorized = authorized()
        val connected = bundle.getString("error") == null
        // Keeps the current phase text when already connected, and otherwise shows the connected
        // phase.
        val phase = if (mutable.value.connected) mutable.value.phase else "已连接"
        val mode = if (activationMode == "adb") "直接 ADB" else "Shizuku"
        // Builds the mode line, then the backend diagnostics, then one line per permission, such
        // as "android.permission.WRITE_SECURE_SETTINGS: App=false; Backend=true". Backend prints
        // null when the reply has no permissions bundle.
        val diagnostic = "激活方式：$mode\n" + bundle.getString("diagnostics").orEmpty() + listOf(
            "android.permission.MANAGE_ACTIVITY_STACKS",
            "android.permission.WRITE_SECURE_SETTINGS"
        ).joinToString(separator = "\n", prefix = "\n") { permission ->
            val app = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
            val backend = bundle.getBundle("permissions")?.getBoolean(permission)
            "$permission: App=$app; Backend=$backend"
        }
        // Compatibility counts as on only when the force setting is "1" and freeform is enabled.
        val compatibilityEnabled = rawForceSetting == "1" && bundle.getBoolean("freeformEnabled")
        mutable.value = mutable.value.copy(
            authorized = authorized,
            connected = connected,
            phase = phase,
            diagnostics = diagnostic,
            hasSession = bundle.getBoolean("hasSession"),
            freeformEnabled = bundle.getBoolean("freeformEnabled"),
            canRestore = prefs.contains(KEY_FREEFORM_BEFORE),
            nativeSplitSupported = bundle.getBoolean("nativeSplitSupported"),
            freeformForced = compatibilityEnabled
        )
    }

    /**
     * With stopRemote in ADB mode, the remote process is destroyed and the cached binder cleared.
     * That must happen before service is nulled. Unbind errors are swallowed.
     */
    private fun detach(stopRemote: Boolean) {
        if (stopRemote && activationMode == "adb") {
            runCatching { service?.destroy() }
            AdbSplitConnection.clear(service?.asBinder())
        }
        service = null
        runCatching { connection?.let { Shizuku.unbindUserService(args, it, stopRemote) } }
        connection = null
    }

    /**
     * Keeps at most 650 characters of the message after the class name, for example
     * "IllegalStateException: ADB 后台未激活".
     */
    private fun description(cause: Exception): String {
        val text = cause.message.orEmpty().take(650)
        return "${cause.javaClass.simpleName}: $text"
    }

    companion object {
        private const val REQUEST_CODE = 7002
        private const val KEY_JOURNAL = "journal"
        private const val KEY_FREEFORM_BEFORE = "settingBefore"
        private const val KEY_FORCE_RESIZABLE_BEFORE = "forceBefore"
    }
}
