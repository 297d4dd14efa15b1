/*
 * Gathers display, window, metrics and inset readings for the activity's root view into labeled
 * text rows plus a few numeric fields, and publishes each snapshot through a StateFlow. start
 * registers display-change, layout-change and apply-insets callbacks and begins a one-second poll
 * on the main looper. Each of those sources calls refresh, which rebuilds the whole Info from
 * scratch. stop undoes each registration, and start is guarded so that a repeated call does
 * nothing until stop runs.
 */
package dev.veldania.display

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DisplayInfoTracker(
    private val activity: Activity,
    private val root: View,
) {
    /**
     * canvasWidth and canvasHeight are the root view size in px, and safe is the per-side union of
     * system bars, cutout and mandatory gestures. The defaults describe the state before the first
     * refresh.
     */
    data class Info(
        val rows: List<Pair<String, String>> = emptyList(),
        val canvasWidth: Int = 0,
        val canvasHeight: Int = 0,
        val density: Float = 1f,
        val safe: Insets = Insets.NONE,
        // 系统栏当前是否可见，沉浸时为 false。
        val barsVisible: Boolean = false,
    )

    /**
     * Holds the latest snapshot, and every refresh replaces it as a whole.
     */
    private val mutable = MutableStateFlow(Info())
    val info: StateFlow<Info> = mutable.asStateFlow()

    /**
     * Display-listener callbacks and the tick both run on this main-looper handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * refresh declares its own local dm, so inside refresh that name refers to a DisplayMetrics,
     * not to this service.
     */
    private val dm = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    /**
     * Blocks a second start and stops the tick from rescheduling itself once stop has cleared it.
     */
    private var running = false

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = refresh()
        override fun onDisplayRemoved(displayId: Int) = refresh()
        override fun onDisplayChanged(displayId: Int) = refresh()
    }
    private val layoutListener = android.view.View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        refresh()
    }
    /**
     * Refreshes and then reposts itself 1000 ms later while running is true. Without the check, a
     * run already queued when stop is called could restart the cycle.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            refresh()
            handler.postDelayed(this, 1000)
        }
    }

    fun start() {
        if (running) return
        running = true
        dm.registerDisplayListener(displayListener, handler)
        root.addOnLayoutChangeListener(layoutListener)
        // Hands the delivered insets straight to refresh so it uses them instead of querying root,
        // and returns them unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            refresh(insets)
            insets
        }
        // Asks for an inset pass so the listener fires soon after it is registered, not only on
        // the next system change.
        ViewCompat.requestApplyInsets(root)
        // Runs the first refresh at once, and the tick schedules each later one.
        tick.run()
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
        dm.unregisterDisplayListener(displayListener)
        root.removeOnLayoutChangeListener(layoutListener)
        ViewCompat.setOnApplyWindowInsetsListener(root, null)
    }

    /**
     * provided comes from the insets listener. When it is null, root's current insets are used,
     * and if those are also null, every inset below falls back to Insets.NONE.
     */
    fun refresh(provided: WindowInsetsCompat? = null) {
        // root.display is null while the view is not attached, so the default display is used
        // instead.
        val display = root.display ?: activity.windowManager.defaultDisplay
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        display.getRealMetrics(dm)
        val realSize = Point()
        @Suppress("DEPRECATION")
        display.getRealSize(realSize)

        val appDm = DisplayMetrics()
        @Suppress("DEPRECATION")
        display.getMetrics(appDm)

        // Density, DPI and scaledDensity rows read the resources' metrics rather than the
        // display's.
        val cfgDm = activity.resources.displayMetrics
        val windowMetrics = activity.windowManager.currentWindowMetrics.bounds
        val maxMetrics = activity.windowManager.maximumWindowMetrics.bounds
        val insets = provided ?: ViewCompat.getRootWindowInsets(root)
        // visible gives insets as they are now and is zero for hidden bars. stable gives them
        // while ignoring visibility, so the two can differ in immersive mode.
        fun visible(type: Int): Insets = insets?.getInsets(type) ?: Insets.NONE
        fun stable(type: Int): Insets = insets?.getInsetsIgnoringVisibility(type) ?: Insets.NONE
        fun Insets.show(): String = "L=$left, T=$top, R=$right, B=$bottom px"
        // Subtracts the insets from the root size and clamps each side at 0. For example, 1920 ×
        // 720 with T=48 and B=96 gives 1920 × 576 px.
        fun area(insetsValue: Insets): String {
            val w = (root.width - insetsValue.left - insetsValue.right).coerceAtLeast(0)
            val h = (root.height - insetsValue.top - insetsValue.bottom).coerceAtLeast(0)
            return "$w × $h px"
        }

        val statusBars = visible(WindowInsetsCompat.Type.statusBars())
        val navigationBars = visible(WindowInsetsCompat.Type.navigationBars())
        val systemBars = visible(WindowInsetsCompat.Type.systemBars())
        val cutout = visible(WindowInsetsCompat.Type.displayCutout())
        val systemGestures = visible(WindowInsetsCompat.Type.systemGestures())
        val mandatoryGestures = visible(WindowInsetsCompat.Type.mandatorySystemGestures())
        // Takes the larger inset on each side, so a system-bar top of 48 and a cutout top of 80
        // give a top of 80.
        val safeDrawing = Insets.max(systemBars, cutout)
        val safeTouch = Insets.max(safeDrawing, mandatoryGestures)

        val mode = display.mode
        val rows = listOf(
            "Android / Display ID" to "${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT} / ${display.displayId}",
            "Resolution · 实际 View canvas" to "${root.width} × ${root.height} px",
            "Logical Resolution · Display" to "${realSize.x} × ${realSize.y} px",
            "Physical Resolution · 当前 Display.Mode" to "${mode.physicalWidth} × ${mode.physicalHeight} px（显示模式，非面板测量）",
            "App DisplayMetrics" to "${appDm.widthPixels} × ${appDm.heightPixels} px",
            "Real DisplayMetrics" to "${dm.widthPixels} × ${dm.heightPixels} px",
            "Density" to cfgDm.density.toString(),
            "DPI · densityDpi" to cfgDm.densityDpi.toString(),
            "Physical DPI · xdpi / ydpi" to "${cfgDm.xdpi} / ${cfgDm.ydpi}（系统报告）",
            "scaledDensity / fontScale" to "${cfgDm.scaledDensity} / ${activity.resources.configuration.fontScale}",
            "Refresh Rate / Mode rate" to "${display.refreshRate} / ${mode.refreshRate} Hz",
            "Rotation" to "${display.rotation * 90}°",
            "Window Width / Height" to "${windowMetrics.width()} × ${windowMetrics.height()} px",
            "Current WindowMetrics bounds" to "${windowMetrics.toShortString()} ",
            "Maximum WindowMetrics bounds" to maxMetrics.toShortString(),
            "Insets · 当前系统栏" to systemBars.show(),
            "Status Bar Height · 当前 / 稳定" to "${statusBars.top} / ${stable(WindowInsetsCompat.Type.statusBars()).top} px",
            "Navigation Bar · 当前 / 稳定" to "${navigationBars.show()} / ${stable(WindowInsetsCompat.Type.navigationBars()).show()}",
            "Navigation Bar Height" to "${navigationBars.bottom} px（横屏时可能位于侧边，见 L/R）",
            "System Gestures" to systemGestures.show(),
            "Mandatory Gestures" to mandatoryGestures.show(),
            "Cutout safe insets" to cutout.show(),
            "Cutout bounding rectangles" to (insets?.displayCutout?.boundingRects?.joinToString { it.toShortString() } ?: "无 / API 不提供"),
            "Waterfall" to (insets?.displayCutout?.waterfallInsets?.show() ?: "无"),
            "Available Drawing Area" to area(Insets.NONE),
            "Safe Drawing Area" to area(safeDrawing),
            "Safe Content / Touch Area" to area(safeTouch),
            "Full Screen 状态" to "status=${insets?.isVisible(WindowInsetsCompat.Type.statusBars())}; nav=${insets?.isVisible(WindowInsetsCompat.Type.navigationBars()) ?: null}; multiWindow=${activity.isInMultiWindowMode}",
            "Insets available" to (insets != null).toString(),
            "Supported Display Modes" to display.supportedModes.joinToString { "${it.physicalWidth}×${it.physicalHeight}@${it.refreshRate}" },
            "来源说明" to "WindowMetrics≠物理分辨率；原车系统保留区/信号无效区可能不属于应用窗口",
        )
        // barsVisible is false when no insets are available.
        mutable.value = Info(rows, root.width, root.height, cfgDm.density, safeTouch,
            insets?.isVisible(WindowInsetsCompat.Type.systemBars()) ?: false)
    }
}
