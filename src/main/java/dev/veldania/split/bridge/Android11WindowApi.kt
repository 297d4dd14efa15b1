/*
 * Reaches the system's activity task manager, task organizer and settings provider through
 * reflection. This lets the split backend list tasks and stacks, create and delete root tasks, and
 * move two tasks into roots with given bounds. It can also start launcher activities in a
 * windowing mode and switch single tasks between modes. Most service calls go through the
 * name-and-arity lookup in call, and returned info objects are read through public fields with
 * field, then converted into Task, Stack and Root records. The organizer objects are fetched
 * lazily, so methods that never touch roots keep working where no organizer can be obtained.
 */
package dev.veldania.split.bridge

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.provider.Settings

/**
 * The split backend's access to Android 11's task, window-organizer and settings services,
 * reached through hidden APIs as the shell or root process may use them.
 */
class Android11WindowApi {
    data class Task(
        val id: Int, val user: Int, val display: Int, val mode: Int, val bounds: Rect, val base: String, val top: String,
        val stack: Int, val activityType: Int, val resizeMode: Int, val resizable: Boolean, internal val token: Any?,
    )
    data class Stack(val ids: List<Int>, val visible: Boolean)
    data class Root(val id: Int, val mode: Int, internal val token: Any?)

    /**
     * Fetched at construction, so creating this class fails at once when the service cannot be
     * reached.
     */
    private val atm: Any = Class.forName("android.app.ActivityTaskManager").getMethod("getService").invoke(null)
        ?: error("activity_task service unavailable")
    private val organizer: Any? by lazy { call(atm, "getWindowOrganizerController") }
    /**
     * A failure here surfaces at the first root operation, not at construction.
     */
    private val tasksOrganizer: Any by lazy { call(organizer ?: error("window organizer unavailable"), "getTaskOrganizerController") ?: error("task organizer unavailable") }

    /**
     * Int.MAX_VALUE as the count asks for every task the service will return.
     */
    fun tasks(): List<Task> = (call(atm, "getTasks", Int.MAX_VALUE) as List<*>).map { task(it!!) }

    fun stacks(): List<Stack> = (call(atm, "getAllStackInfos") as List<*>).map {
        Stack((field(it!!, "taskIds") as IntArray).toList(), field(it, "visible") as Boolean)
    }

    /**
     * Each root task is parsed as a full Task, then cut down to its id, mode and token.
     */
    fun roots(): List<Root> = (call(tasksOrganizer, "getRootTasks", 0, null) as List<*>).map { task(it!!).let { t -> Root(t.id, t.mode, t.token) } }

    fun createRoot(mode: Int): Root = task(call(tasksOrganizer, "createRootTask", 0, mode) ?: error("系统未创建根任务 mode=$mode"))
        .let { Root(it.id, it.mode, it.token) }

    fun deleteEmptyRoot(root: Root) {
        // Deleting is refused while the root still has children. Either failed check throws
        // IllegalStateException naming the root id.
        check((call(tasksOrganizer, "getChildTasks", root.token, null) as List<*>).isEmpty()) { "根任务 ${root.id} 仍有子任务" }
        check(call(tasksOrganizer, "deleteRootTask", root.token) == true) { "根任务 ${root.id} 未删除" }
    }

    fun placeInRoots(first: Task, second: Task, firstRoot: Root, secondRoot: Root, left: Rect, right: Rect) {
        // All four changes go into one transaction that is applied at the end, so both reparent
        // operations and both bounds reach the organizer together.
        val transaction = Class.forName("android.window.WindowContainerTransaction").getConstructor().newInstance()
        call(transaction, "reparent", first.token, firstRoot.token, true)
        call(transaction, "reparent", second.token, secondRoot.token, true)
        call(transaction, "setBounds", firstRoot.token, left)
        call(transaction, "setBounds", secondRoot.token, right)
        call(organizer ?: error("window organizer unavailable"), "applyTransaction", transaction)
    }

    fun resizeNative(left: Rect, right: Rect) {
        // left and right fill the first and fourth bound arguments, and the other three are passed
        // as null.
        call(atm, "resizeDockedStack", left, null, null, right, null)
    }

    fun start(component: String, mode: Int, bounds: Rect, user: Int) {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName.unflattenFromString(component)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // ActivityOptions carries the windowing mode and launch bounds into the start call as a
        // Bundle.
        val options = Class.forName("android.app.ActivityOptions").getMethod("makeBasic").invoke(null)!!
        call(options, "setLaunchWindowingMode", mode)
        call(options, "setLaunchBounds", bounds)
        // The activity is started under the shell's package name for the given user. A negative
        // result code becomes an exception naming the component and the code.
        val result = call(atm, "startActivityAsUser", null, SHELL, null, intent, null, null, null, 0, 0, null, call(options, "toBundle") as Bundle, user) as Int
        check(result >= 0) { "启动 $component 失败，结果 $result" }
    }

    /**
     * Each mode switch is checked, and anything other than true from the service throws with the
     * task id.
     */
    fun freeform(task: Task) = check(call(atm, "setTaskWindowingMode", task.id, 5, true) == true) { "任务 ${task.id} 未切换为自由窗口" }

    fun fullscreen(task: Task) = check(call(atm, "setTaskWindowingMode", task.id, 1, true) == true) { "任务 ${task.id} 未恢复全屏" }

    fun resize(task: Task, bounds: Rect) { call(atm, "resizeTask", task.id, bounds, 0) }

    fun setResizeMode(task: Task, mode: Int) { call(atm, "setTaskResizeable", task.id, mode) }

    fun restartPackage(pkg: String, user: Int) {
        // Force-stops pkg for the given user through the activity manager service.
        call(Class.forName("android.app.ActivityManager").getMethod("getService").invoke(null)!!, "forceStopPackage", pkg, user)
    }

    fun currentUser(): Int = Class.forName("android.app.ActivityManager").getMethod("getCurrentUser").invoke(null) as Int

    // The framework's own switches for split-screen multi-window.
    fun nativeSupported(): Boolean = listOf("config_supportsMultiWindow", "config_supportsSplitScreenMultiWindow").all {
        // Both framework bool resources must be true; a false in either one gives false.
        android.content.res.Resources.getSystem().run { getBoolean(getIdentifier(it, "bool", "android")) }
    }

    fun freeformFeature(): Boolean {
        val pm = Class.forName("android.app.AppGlobals").getMethod("getPackageManager").invoke(null)!!
        // Anything other than true, including null, counts as unsupported.
        return call(pm, "hasSystemFeature", "android.software.freeform_window_management", 0) == true
    }

    private fun task(info: Any): Task {
        // Bounds are copied into a new Rect, so the Task does not share the configuration's
        // object. Missing component names become empty strings.
        val window = field(field(info, "configuration")!!, "windowConfiguration")!!
        return Task(
            field(info, "taskId") as Int, field(info, "userId") as Int, field(info, "displayId") as Int,
            call(window, "getWindowingMode") as Int, Rect(call(window, "getBounds") as Rect),
            (field(info, "baseActivity") as ComponentName?)?.flattenToString().orEmpty(),
            (field(info, "topActivity") as ComponentName?)?.flattenToString().orEmpty(),
            field(info, "stackId") as Int, call(window, "getActivityType") as Int,
            field(info, "resizeMode") as Int, field(info, "isResizeable") as Boolean, field(info, "token"),
        )
    }

    companion object {
        private const val SHELL = "com.android.shell"

        /**
         * Searches the public methods, inherited ones included, for the first one with this name
         * and argument count. Parameter types are not compared, so when overloads share a count
         * the result follows the order of getMethods. A miss throws NoSuchMethodException naming
         * the class, the method and the count.
         */
        private fun call(target: Any, name: String, vararg args: Any?): Any? =
            (target.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == args.size }
                ?: throw NoSuchMethodException("${target.javaClass.name}.$name/${args.size}")).apply { isAccessible = true }.invoke(target, *args)

        /**
         * getField sees only public fields, inherited ones included.
         */
        private fun field(target: Any, name: String): Any? = target.javaClass.getField(name).get(target)

        // Global settings as the shell's `settings` command sees them: "null" when unset.
        fun setting(op: String, value: String? = null, key: String = "enable_freeform_support"): String {
            // Needs an ActivityThread in this process. Its system context yields the shell
            // package's context, and that context's resolver is used for every op.
            val thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null)
                ?: error("no ActivityThread in this process")
            val system = thread.javaClass.getMethod("getSystemContext").invoke(thread) as Context
            val resolver = system.createPackageContext(SHELL, 0).contentResolver
            when (op) {
                "get" -> return Settings.Global.getString(resolver, key) ?: "null"
                "put" -> check(Settings.Global.putString(resolver, key, value)) { "写入 $key 失败" }
                "delete" -> check(Settings.Global.putString(resolver, key, null)) { "删除 $key 失败" }
                else -> throw IllegalArgumentException(op)
            }
            // put and delete return an empty string. A failed write throws from check, and an
            // unknown op throws IllegalArgumentException.
            return ""
        }
    }
}
