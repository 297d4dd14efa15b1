/*
 * Runs in a root or shell process as a Binder service and carries out window operations for a
 * client: probing capability, placing two chosen apps side by side, returning them to fullscreen,
 * and switching the freeform and force-resizable settings. execute runs every request on one
 * worker thread, one at a time, and answers through the callback with a report Bundle. apply
 * records each task and root it touches in the session journal before changing it, then polls
 * until the layout reads back as requested. restore walks that journal and undoes only what it
 * still owns. The journal goes back to the client in each report and can be passed in again with a
 * later request, tied to the current boot id.
 */
package dev.veldania.split.bridge

import android.content.ComponentName
import android.graphics.Rect
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Process
import dev.veldania.split.data.SplitArea
import dev.veldania.split.data.SplitGeometry
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject

class SplitUserService : ISplitBridge.Stub() {
    /**
     * Created on the first request, on the worker thread, and reused by later requests; report
     * receives null if that creation threw.
     */
    private var api: Android11WindowApi? = null
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * A second request while one is running gets an immediate error instead of queueing; the flag
     * is cleared in execute's finally block.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Read once when the service is built and falls back to an empty value if the file can't be
     * read, in which case apply refuses to start and no client journal is adopted.
     */
    private val boot = runCatching { File("/proc/sys/kernel/random/boot_id").readText().trim() }.getOrDefault("")
    /**
     * Journal of the form {"boot", "tasks": [...], "roots": [...]}; an empty object means there is
     * nothing to undo.
     */
    private var session = JSONObject()
    private var lastMessage = "连接后先检测系统能力"
    /**
     * Last polled bounds of the two target tasks, kept across requests and appended to every
     * diagnostics report.
     */
    private var lastGeometry = ""

    override fun execute(request: Bundle?, callback: ISplitCallback?) {
        // With a missing request or callback the call returns without any reply.
        if (request == null || callback == null) return
        if (!busy.compareAndSet(false, true)) {
            callback.onResult(Bundle().apply { putBoolean("final", true); putString("error", "另一个操作尚未完成") })
            return
        }
        executor.execute {
            // System calls on the worker run under this process's identity rather than the
            // caller's; the finally block restores the caller's identity.
            val identity = Binder.clearCallingIdentity()
            try {
                val windows = api ?: Android11WindowApi().also { api = it }
                check(Process.myUid() in listOf(0, 2000)) { "后端必须由 ADB/Shizuku 的 shell/root 进程运行" }
                // A saved journal is only trusted if it was recorded during the current boot
                if (session.length() == 0) request.getString("journal")?.takeIf { it.length < 32768 }?.let {
                    // A journal that fails to parse, exceeds the length limit, or carries another
                    // boot id is ignored without error, leaving session empty.
                    runCatching { JSONObject(it) }.getOrNull()?.takeIf { boot.isNotEmpty() && it.optString("boot") == boot }?.let { session = it }
                }
                when (request.getString("operation")) {
                    "probe" -> Unit
                    "apply" -> apply(windows, request) { callback.onResult(report(windows, false)) }
                    "restore" -> { restore(windows); lastMessage = "已将本次选择的应用恢复为全屏" }
                    "enableFreeform", "enableCompatibility" -> {
                        val previous = request.getString("previousSetting") ?: throw IllegalStateException("缺少设置快照")
                        // The client's snapshot must still match the live value, so nothing is
                        // written if another program changed it since the last probe.
                        check(Android11WindowApi.setting("get") == previous) { "设置已被其他程序改变，请重新检测" }
                        if (request.getString("operation") == "enableCompatibility") {
                            check(Android11WindowApi.setting("get", key = "force_resizable_activities") ==
                                request.getString("previousForceSetting")) { "兼容设置已被其他程序改变，请重新检测" }
                            // The force setting is written before the main one; afterwards only
                            // the main setting is read back to check that it took effect.
                            Android11WindowApi.setting("put", "1", "force_resizable_activities")
                        }
                        Android11WindowApi.setting("put", "1")
                        check(Android11WindowApi.setting("get") == "1") { "自由窗口设置未生效" }
                        lastMessage = "已启用自由窗口设置，可随时恢复；实际支持仍需通过窗口回读确认"
                    }
                    "restoreSetting" -> {
                        // Settings may be restored only after every journaled task and root has
                        // been undone.
                        check(!hasSession()) { "请先恢复应用全屏，再恢复系统设置" }
                        val previous = request.getString("previousSetting") ?: throw IllegalStateException("缺少原始设置")
                        val previousForce = request.getString("previousForceSetting")
                        previousForce?.let {
                            val currentForce = Android11WindowApi.setting("get", key = "force_resizable_activities")
                            // Either "1", as written by the enable operations, or the original
                            // value is accepted; any other value aborts before anything is
                            // written.
                            check(currentForce == "1" || currentForce == it) { "兼容设置已被其他程序改变，保留当前值 $currentForce" }
                        }
                        val current = Android11WindowApi.setting("get")
                        check(current == "1" || current == previous) { "设置已被其他程序改变，保留当前值 $current" }
                        // A snapshot of "null" causes the key to be deleted instead of being
                        // written back.
                        if (previous == "null") Android11WindowApi.setting("delete") else Android11WindowApi.setting("put", previous)
                        previousForce?.let {
                            if (it == "null") Android11WindowApi.setting("delete", key = "force_resizable_activities")
                            else Android11WindowApi.setting("put", it, "force_resizable_activities")
                            check(Android11WindowApi.setting("get", key = "force_resizable_activities") == it) { "兼容设置恢复失败" }
                        }
                        check(Android11WindowApi.setting("get") == previous) { "恢复设置失败" }
                        lastMessage = "自由窗口设置已恢复为 $previous"
                    }
                    else -> throw IllegalStateException("不支持的操作")
                }
                // probe reaches this line with no work done and returns only the final report.
                callback.onResult(report(windows, true))
            } catch (t: Throwable) {
                val failure = "${t.javaClass.simpleName}: ${t.message.orEmpty().take(350)}"
                lastMessage = "操作未完成：$failure"
                runCatching {
                    // If building the report throws, the reply carries only the final flag and the
                    // error; the outer runCatching also absorbs a callback that fails.
                    val bundle = runCatching { report(api, true) }.getOrDefault(Bundle())
                    bundle.putBoolean("final", true); bundle.putString("error", failure)
                    callback.onResult(bundle)
                }
            } finally {
                Binder.restoreCallingIdentity(identity)
                busy.set(false)
            }
        }
    }

    /**
     * Builds the two target rectangles, launches or reuses each app's task and moves it into
     * place, then polls until both tasks read back in the expected mode and bounds. Any failure
     * rolls back through restore.
     */
    private fun apply(w: Android11WindowApi, r: Bundle, checkpoint: () -> Unit) {
        val area = SplitArea(r.getInt("display"), r.getInt("left"), r.getInt("top"), r.getInt("right"), r.getInt("bottom"), r.getFloat("density"))
        if (area.displayId != 0) throw IllegalStateException("此版本仅适配主显示器 Display 0")
        if (boot.isEmpty()) throw IllegalStateException("无法获取本次启动标识，不能安全保存任务恢复记录")
        val (la, ra) = SplitGeometry.calculate(area, r.getFloat("ratio"))
        val left = Rect(la.left, la.top, la.right, la.bottom); val right = Rect(ra.left, ra.top, ra.right, ra.bottom)
        // Both components are required, and a name that unflattenFromString rejects raises an
        // error before any window is touched.
        val comps = listOf("leftComponent", "rightComponent").map { ComponentName.unflattenFromString(r.getString(it) ?: throw IllegalStateException("尚未选择应用")) ?: throw IllegalStateException("组件名称无效") }
        require(comps[0].packageName != comps[1].packageName) { "请选择两个不同的应用" }
        require(comps.none { it.packageName == "dev.veldania" }) { "不能将控制界面选作目标应用" }
        val freeform = r.getBoolean("freeform")
        // Compatibility mode applies only to the freeform path, and only when
        // force_resizable_activities already reads "1".
        val compatMode = freeform && Android11WindowApi.setting("get", key = "force_resizable_activities") == "1"
        val backendReady = if (freeform) w.freeformFeature() || Android11WindowApi.setting("get") == "1" else w.nativeSupported()
        check(backendReady) {
            if (freeform) {
                "请先明确启用自由窗口支持"
            } else {
                "当前系统运行时未启用原生分屏；可选自由窗口兼容模式"
            }
        }
        val currentUser = w.currentUser()
        check(currentUser == r.getInt("user", -1)) { "Android 用户已切换，请返回分屏应用刷新" }
        // The previous session is undone first, and if that throws the call stops before anything
        // new is launched.
        restore(w)
        if (!freeform) check(w.roots().none { it.mode == 3 || it.mode == 4 }) { "显示器已有其他管理器的原生分屏根任务，本版本保留它们；请选择自由窗口兼容模式" }
        // A fresh journal is started before any launch so that every task is recorded under the
        // current boot id.
        session = JSONObject().put("boot", boot).put("tasks", JSONArray()).put("roots", JSONArray())
        val targets = mutableListOf<Android11WindowApi.Task>()
        try {
            comps.forEachIndexed { index, component ->
                val base = component.flattenToString(); val matches = w.tasks().filter { it.user == currentUser && it.base == base }
                check(matches.size <= 1) { "该应用存在多个任务，请在最近任务中保留一个后重试" }
                check(matches.all { it.display == 0 && it.mode in listOf(0, 1, 5) }) { "目标应用已在其他显示器或分屏会话中" }
                check(matches.all { it.activityType in 0..1 }) { "不能操作系统特殊任务" }
                // Relaunch restarts the package, then waits 250 ms before the new start request.
                if (r.getBoolean("relaunch")) { w.restartPackage(component.packageName, currentUser); Thread.sleep(250) }
                val rect = if (index == 0) left else right; val initialMode = if (freeform) 5 else 1
                w.start(base, initialMode, rect, currentUser)
                var task = awaitTask(w, base, currentUser)
                check(task.activityType == 1 || task.activityType == 0) { "不能移动桌面、最近任务或系统特殊窗口" }
                check(task.display == 0) { "应用在其他显示器启动，已停止布局" }
                // resizeChanged is true only when compatibility mode will set resize mode 2 on a
                // task that had a different value, so restore reverts only changes made here.
                session.getJSONArray("tasks").put(JSONObject().put("id", task.id).put("user", task.user).put("base", task.base).put("freeform", freeform).put("stack", task.stack).put("resizeBefore", task.resizeMode).put("resizeChanged", compatMode && task.resizeMode != 2))
                checkpoint()
                if (compatMode) w.setResizeMode(task, 2)
                check(task.resizable || compatMode) { "$base 声明为不可调整大小；可明确启用参考兼容设置后重试" }
                if (freeform) {
                    // After the freeform switch the task is looked up again by id, so the check
                    // below sees the mode the system actually applied.
                    if (task.mode != 5) { w.freeform(task); task = w.tasks().firstOrNull { it.id == task.id } ?: throw IllegalStateException("切换窗口模式后任务消失") }
                    check(task.mode == 5) { "系统把自由窗口请求降级为模式 ${task.mode}" }
                    w.resize(task, rect)
                }
                targets += task
            }
            check(targets[0].id != targets[1].id) { "两个应用落入同一任务，无法独立排列" }
            if (!freeform) {
                // Each root is journaled and checkpointed before its mode is checked, so a root
                // created with the wrong mode is still deleted during rollback.
                val roots = listOf(3, 4).map { mode -> w.createRoot(mode).also { session.getJSONArray("roots").put(JSONObject().put("id", it.id).put("mode", mode)); checkpoint(); check(it.mode == mode) { "系统未创建所需分屏根任务" } } }
                w.placeInRoots(targets[0], targets[1], roots[0], roots[1], left, right); w.resizeNative(left, right)
            }
            var ok = false
            // Up to 12 polls at 250 ms each, about 3 s in total. Success needs both tasks present
            // in visible stacks, in modes 5/5 (freeform) or 3/4 (native), with bounds within
            // tolerance and not overlapping.
            repeat(12) {
                if (ok) return@repeat; Thread.sleep(250)
                val now = w.tasks()
                val a = now.firstOrNull { it.id == targets[0].id }; val b = now.firstOrNull { it.id == targets[1].id }; val stacks = w.stacks()
                val visible = a != null && b != null && stacks.any { it.ids.contains(a.id) && it.visible } && stacks.any { it.ids.contains(b.id) && it.visible }
                if (a != null && b != null) lastGeometry = "左 task=${a.id} mode=${a.mode} ${a.bounds.toShortString()}\n右 task=${b.id} mode=${b.mode} ${b.bounds.toShortString()}\nstack visible=$visible"
                ok = a != null && b != null && visible && a.mode == (if (freeform) 5 else 3) && b.mode == (if (freeform) 5 else 4) && matches(a.bounds, left) && matches(b.bounds, right) && !Rect.intersects(a.bounds, b.bounds)
            }
            check(ok) { "系统未接受完整布局（可能有应用最小尺寸、厂商限制或窗口不可见）。$lastGeometry" }
            lastMessage = if (freeform) "两个自由窗口的模式、边界和可见性已回读确认" else "两个原生分屏任务的模式、边界和可见性已回读确认"
        } catch (t: Throwable) {
            // The original error message is kept, with a note on whether the rollback succeeded.
            val rollback = runCatching { restore(w) }.exceptionOrNull()
            if (rollback != null) throw IllegalStateException("${t.message}；恢复未完成：${rollback.message}，请点击恢复全屏", t)
            throw IllegalStateException("${t.message}；已恢复所选任务全屏", t)
        }
    }

    // Waits until the launched task shows up with a top activity
    private fun awaitTask(w: Android11WindowApi, base: String, user: Int): Android11WindowApi.Task {
        // Up to 24 polls at 200 ms each, about 4.8 s, for a task of this user and base that has a
        // non-empty top activity.
        repeat(24) { w.tasks().firstOrNull { it.user == user && it.base == base && it.top.isNotEmpty() }?.let { return it }; Thread.sleep(200) }
        throw IllegalStateException("启动后未找到匹配任务：$base")
    }
    /**
     * Each edge may differ by at most the tolerance; with expected left 100, an actual left of 104
     * passes and 105 fails.
     */
    private fun matches(actual: Rect, expected: Rect, tolerance: Int = 4) = abs(actual.left - expected.left) <= tolerance && abs(actual.top - expected.top) <= tolerance && abs(actual.right - expected.right) <= tolerance && abs(actual.bottom - expected.bottom) <= tolerance

    /**
     * Undoes journaled work and leaves unfinished entries in the journal. Each entry is attempted
     * even after others fail, and all errors are reported together at the end.
     */
    private fun restore(w: Android11WindowApi) {
        if (session.length() == 0) return
        // A task id is trusted only within the boot that recorded it.
        if (session.optString("boot") != boot) throw IllegalStateException("任务记录来自另一轮系统启动，拒绝复用 taskId")
        val errors = mutableListOf<String>(); val tasks = session.optJSONArray("tasks") ?: JSONArray(); val keep = JSONArray()
        for (i in 0 until tasks.length()) {
            val j = tasks.getJSONObject(i); val task = w.tasks().firstOrNull { it.id == j.getInt("id") }
            // A task that no longer exists is dropped from the journal without an error.
            if (task == null) continue
            if (task.user != j.getInt("user") || task.base != j.getString("base")) { errors += "任务 ${task.id} 身份已改变，未操作"; keep.put(j); continue }
            runCatching {
                check(task.display == 0 && task.activityType in 0..1) { "任务 ${task.id} 已移到其他显示器或特殊窗口，保留当前状态" }
                // Tasks already in mode 0 or 1 need no mode change; only a resize mode set here is
                // reverted.
                if (task.mode !in 0..1) {
                    val ownedRootIds = session.optJSONArray("roots") ?: JSONArray()
                    val recordedRootIds = (0 until ownedRootIds.length()).map { index ->
                        ownedRootIds.getJSONObject(index).getInt("id")
                    }
                    val ownedNativeRoot = task.mode in listOf(3, 4) && task.stack in recordedRootIds
                    val ownedFreeform = task.mode == 5 && j.optBoolean("freeform") && task.stack == j.optInt("stack", -1)
                    // A task is changed only if it sits in a root this journal created, or is
                    // still freeform on the stack recorded for it.
                    check(ownedNativeRoot || ownedFreeform) { "任务 ${task.id} 已转入其他窗口会话，未修改" }
                    w.fullscreen(task)
                    if (j.optBoolean("resizeChanged")) w.setResizeMode(task, j.getInt("resizeBefore"))
                    // A task that disappeared after the fullscreen call counts as restored.
                    check(w.tasks().firstOrNull { it.id == task.id }?.mode?.let { it == 0 || it == 1 } ?: true) { "任务 ${task.id} 未恢复全屏" }
                } else if (j.optBoolean("resizeChanged") && task.resizeMode == 2) {
                    w.setResizeMode(task, j.getInt("resizeBefore"))
                }
            }.onFailure { errors += it.message.orEmpty(); keep.put(j) }
        }
        session.put("tasks", keep)
        val recordedRoots = session.optJSONArray("roots") ?: JSONArray(); val remainingRoots = JSONArray()
        for (i in 0 until recordedRoots.length()) {
            // Roots that no longer exist are dropped; a root whose mode changed stays in the
            // journal as an error.
            val j = recordedRoots.getJSONObject(i); val root = w.roots().firstOrNull { it.id == j.getInt("id") } ?: continue
            runCatching { check(root.mode == j.getInt("mode")) { "根任务身份已改变" }; w.deleteEmptyRoot(root) }
                .onFailure { errors += it.message.orEmpty(); remainingRoots.put(j) }
        }
        // Once nothing remains, the journal is reset to empty, so the next request may adopt a
        // client journal again.
        session.put("roots", remainingRoots); if (!hasSession()) session = JSONObject()
        if (errors.isNotEmpty()) throw IllegalStateException(errors.joinToString("；"))
    }

    private fun hasSession() = (session.optJSONArray("tasks")?.length() ?: 0) > 0 || (session.optJSONArray("roots")?.length() ?: 0) > 0

    /**
     * Collects the journal, the last message, the permission grants, the setting values and
     * capability flags, and a diagnostics text. final tells the client whether this is the last
     * reply for the request.
     */
    private fun report(w: Android11WindowApi?, final: Boolean) = Bundle().apply {
        putBoolean("final", final); putString("journal", session.toString()); putBoolean("hasSession", hasSession()); putString("message", lastMessage); putInt("uid", Process.myUid())
        val granted = Bundle()
        val pm = Class.forName("android.app.AppGlobals").getMethod("getPackageManager").invoke(null)
        val checkUidPermission = Class.forName("android.content.pm.IPackageManager").getMethod("checkUidPermission", String::class.java, Int::class.javaPrimitiveType)
        // Permissions are checked for this process's uid through IPackageManager reached by
        // reflection; a result of 0 means granted.
        for (p in listOf("android.permission.MANAGE_ACTIVITY_STACKS", "android.permission.WRITE_SECURE_SETTINGS")) granted.putBoolean(p, checkUidPermission.invoke(pm, p, Process.myUid()) as Int == 0)
        putBundle("permissions", granted)
        val setting = Android11WindowApi.setting("get")
        val forceResizeSetting = Android11WindowApi.setting("get", key = "force_resizable_activities")
        val nativeReady = runCatching { w != null && w.nativeSupported() }.getOrDefault(false)
        val freeformReady = runCatching { w != null && w.freeformFeature() }.getOrDefault(false)
        // Uses the same rule that apply uses to decide whether the freeform path may run.
        val effectiveFreeform = freeformReady || setting == "1"
        putString("freeformSetting", setting); putString("forceResizeSetting", forceResizeSetting); putBoolean("nativeSplitSupported", nativeReady); putBoolean("freeformEnabled", effectiveFreeform)
        putString("diagnostics", buildString {
            append("Android ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}").append('\n')
            append("Split backend UID=${Process.myUid()} / activity_task=${w != null}").append('\n')
            append("Native split runtime=$nativeReady / freeform feature=$freeformReady / enable_freeform_support=$setting").append('\n')
            append("force_resizable_activities=$forceResizeSetting（参考兼容设置，可恢复原值）").append('\n')
            append("\u6062\u590d\u8bb0\u5f55 tasks=${session.optJSONArray("tasks")?.length() ?: 0} roots=${session.optJSONArray("roots")?.length() ?: 0}").append('\n')
            append("\u6700\u8fd1\u64cd\u4f5c\uff1a$lastMessage").append('\n')
            append(lastGeometry).append('\n')
            // Lists at most 20 tasks; an error while listing is ignored and any lines already
            // written are kept.
            runCatching { w?.tasks()?.take(20)?.forEach { append("task=${it.id}, user=${it.user}, display=${it.display}, mode=${it.mode}, ${it.bounds.toShortString()}, ${it.base}").append('\n') } }
            append("\u56de\u8bfb\u8303\u56f4\uff1a\u4efb\u52a1\u914d\u7f6e\u548c stack \u53ef\u89c1\u6027\uff1b\u662f\u5426\u88ab\u5382\u5546\u8986\u76d6\u5c42\u906e\u6321\u9700\u5c4f\u5e55\u6838\u5bf9\u3002").append('\n')
        })
    }
    /**
     * Ending the service ends the whole process.
     */
    override fun destroy() = exitProcess(0)
}
