/*
 * Gathers display, window and inset measurements from an Activity and its root View into labelled
 * text rows, and publishes them as an Info snapshot through a StateFlow along with canvas size,
 * density, safe insets and bar visibility. start hooks a display listener, a layout listener, an
 * insets listener and a one-second poll on the main looper, and every one of them funnels into
 * refresh; stop removes them again. Each refresh rebuilds the whole snapshot and calls targetArea,
 * which derives a SplitArea from the maximum window bounds minus the stable system bars and
 * cutout.
 */
package dev.veldania.split.display

import android.app.Activity
import android.content.Context
import android.graphics.Insets
import android.graphics.Point
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.view.WindowInsets
import android.view.WindowMetrics

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import dev.veldania.split.data.SplitArea

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the activity and root view for its whole lifetime; start and stop must be paired by the
 * caller.
 */
class DisplayInfoTracker(private val activity: Activity, private val root: View) {
    /**
     * Immutable snapshot; the defaults stand for the state before the first refresh, with no rows,
     * zero size and density 1.
     */
    data class Info(
        val rows: List<Pair<String, String>> = emptyList(),
        val canvasWidth: Int = 0,
        val canvasHeight: Int = 0,
        val density: Float = 1f,
        val safe: androidx.core.graphics.Insets = androidx.core.graphics.Insets.NONE,
        val barsVisible: Boolean = false
    )

    /**
     * Each refresh assigns a fresh Info; because Info is a data class, StateFlow skips emitting a
     * value equal to the current one.
     */
    private val _info = MutableStateFlow(Info())
    val info: StateFlow<Info> = _info.asStateFlow()
    /**
     * Main-looper handler that delivers display callbacks and drives the poll, so refresh runs on
     * the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val displays = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    /**
     * Guards start and stop against double registration and stops the poll from reposting.
     */
    private var running = false

    private val listener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = refresh()
        override fun onDisplayChanged(displayId: Int) = refresh()
        override fun onDisplayRemoved(displayId: Int) = refresh()
    }
    private val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> refresh() }
    private val tick = object : Runnable {
        override fun run() {
            // Reposts itself every 1000 ms only while running is true, which catches changes that
            // no listener reports.
            if (running) { refresh(); handler.postDelayed(this, 1000L) }
        }
    }

    fun start() {
        // A repeated start returns here, so listeners are never added twice.
        if (running) return
        running = true
        displays.registerDisplayListener(listener, handler)
        root.addOnLayoutChangeListener(layoutListener)
        // Feeds the dispatched insets straight into refresh, so the newest values are used rather
        // than the root's cached ones, and returns them unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets -> refresh(insets); insets }
        // Forces an inset dispatch so the listener fires soon after start.
        ViewCompat.requestApplyInsets(root)
        // Runs one refresh synchronously and schedules the next poll.
        tick.run()
    }

    fun stop() {
        if (!running) return
        // Cleared before removing callbacks; a tick that still runs sees false and does not
        // repost.
        running = false
        handler.removeCallbacks(tick)
        displays.unregisterDisplayListener(listener)
        root.removeOnLayoutChangeListener(layoutListener)
        // Passing null detaches the insets listener installed in start.
        ViewCompat.setOnApplyWindowInsetsListener(root, null)
    }

    // Maximum window bounds minus the stable system bars and cutout.
    fun targetArea(): SplitArea {
        // The root has no display until it is attached, so the default display is used instead.
        val display: Display = root.display ?: activity.windowManager.defaultDisplay
        // The WindowMetrics calls here need API 30 or later.
        val metrics: WindowMetrics = activity.windowManager.maximumWindowMetrics
        val bounds: Rect = metrics.bounds
        // Ignoring visibility subtracts bars even while they are hidden; bounds [0,0,1920,1080]
        // with stable top 48 and bottom 96 give [0,48,1920,984].
        val stable: Insets = metrics.windowInsets
            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
        return SplitArea(
            display.displayId,
            bounds.left + stable.left,
            bounds.top + stable.top,
            bounds.right - stable.right,
            bounds.bottom - stable.bottom,
            activity.resources.displayMetrics.density
        )
    }

    /**
     * provided comes from the insets listener; otherwise the root's insets are read, and when
     * those are null every inset below becomes NONE.
     */
    fun refresh(provided: WindowInsetsCompat? = null) {
        val display = root.display ?: activity.windowManager.defaultDisplay
        val real = DisplayMetrics(); display.getRealMetrics(real)
        val size = Point(); display.getRealSize(size)
        val app = DisplayMetrics(); display.getMetrics(app)
        val resources = activity.resources.displayMetrics
        val current = activity.windowManager.currentWindowMetrics.bounds
        val maximum = activity.windowManager.maximumWindowMetrics.bounds
        val insets = provided ?: ViewCompat.getRootWindowInsets(root)
        val bars = insets?.getInsets(WindowInsetsCompat.Type.systemBars()) ?: androidx.core.graphics.Insets.NONE
        val status = insets?.getInsets(WindowInsetsCompat.Type.statusBars()) ?: androidx.core.graphics.Insets.NONE
        val nav = insets?.getInsets(WindowInsetsCompat.Type.navigationBars()) ?: androidx.core.graphics.Insets.NONE
        val cutout = insets?.getInsets(WindowInsetsCompat.Type.displayCutout()) ?: androidx.core.graphics.Insets.NONE
        val gestures = insets?.getInsets(WindowInsetsCompat.Type.systemGestures()) ?: androidx.core.graphics.Insets.NONE
        val mandatory = insets?.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures()) ?: androidx.core.graphics.Insets.NONE
        // Per-edge maximum: bars top 48 with cutout top 80 give a top of 80.
        val safeDrawing = androidx.core.graphics.Insets.max(bars, cutout)
        // Widens the safe drawing insets by mandatory gesture zones; this value is stored in
        // Info.safe.
        val safe = androidx.core.graphics.Insets.max(safeDrawing, mandatory)
        val mode = display.mode
        // Recomputed on every refresh, so the shown target follows rotation and window changes.
        val target = targetArea()
        // Rows appear in this order; when insets are null, visibility entries print null and the
        // cutout entries print the fallback text.
        val rows = listOf(
            "Android / Display ID" to "${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT} / ${display.displayId}",
            "Resolution · 实际 View canvas" to "${root.width} × ${root.height} px",
            "Logical Resolution · Display" to "${size.x} × ${size.y} px",
            "Physical Resolution · Display.Mode" to "${mode.physicalWidth} × ${mode.physicalHeight} px（当前显示模式）",
            "App DisplayMetrics" to "${app.widthPixels} × ${app.heightPixels} px",
            "Real DisplayMetrics" to "${real.widthPixels} × ${real.heightPixels} px",
            "Density" to resources.density.toString(),
            "DPI · densityDpi" to resources.densityDpi.toString(),
            "Physical DPI · xdpi / ydpi" to "${resources.xdpi} / ${resources.ydpi}（系统报告）",
            "scaledDensity / fontScale" to "${resources.scaledDensity} / ${activity.resources.configuration.fontScale}",
            "Refresh Rate / Mode rate" to "${display.refreshRate} / ${mode.refreshRate} Hz",
            "Rotation" to "${display.rotation * 90}°",
            "Window Width / Height" to "${current.width()} × ${current.height()} px",
            "Current WindowMetrics bounds" to current.toShortString(),
            "Maximum WindowMetrics bounds" to maximum.toShortString(),
            "Insets · 当前系统栏" to bars.boxText(),
            "Status Bar Height · 当前 / 稳定" to "${status.top} / ${insets?.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars())?.top ?: 0} px",
            "Navigation Bar Height · 当前" to "${nav.bottom} px（侧边导航栏见 L/R）",
            "Navigation Bar Insets · 当前 / 稳定" to "${nav.boxText()} / ${(insets?.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars()) ?: androidx.core.graphics.Insets.NONE).boxText()}",
            "System Gestures" to gestures.boxText(),
            "Mandatory Gestures" to mandatory.boxText(),
            "Cutout safe insets" to cutout.boxText(),
            "Cutout bounding rectangles" to (insets?.displayCutout?.boundingRects?.joinToString { it.toShortString() } ?: "无"),
            "Waterfall" to (insets?.displayCutout?.waterfallInsets?.boxText() ?: "无"),
            "Available Drawing Area" to availableArea(root.width, root.height, androidx.core.graphics.Insets.NONE),
            "Safe Drawing Area" to availableArea(root.width, root.height, safeDrawing),
            "Safe Content / Touch Area" to availableArea(root.width, root.height, androidx.core.graphics.Insets.max(safe, mandatory)),
            "Full Screen 状态" to "status=${insets?.isVisible(WindowInsetsCompat.Type.statusBars())}; nav=${insets?.isVisible(WindowInsetsCompat.Type.navigationBars())}; multiWindow=${activity.isInMultiWindowMode}",
            "Insets available" to (insets != null).toString(),
            "目标双窗口区域 · Display coordinates" to "[${target.left},${target.top}][${target.right},${target.bottom}] / display=${target.displayId}",
            "Supported Display Modes" to display.supportedModes.joinToString { "${it.physicalWidth}×${it.physicalHeight}@${it.refreshRate}" },
            "来源说明" to "目标区域使用 Maximum WindowMetrics 扣除稳定系统栏与刘海。其他应用的系统栏、标题栏与原车保留区由系统决定。"
        )
        // barsVisible is true only when insets exist and the system bars are visible.
        _info.value = Info(rows, root.width, root.height, resources.density, safe, insets?.isVisible(WindowInsetsCompat.Type.systemBars()) == true)
    }

    /**
     * Formats the four edges in left, top, right, bottom order.
     */
    private fun androidx.core.graphics.Insets.boxText() = "L=$left, T=$top, R=$right, B=$bottom px"
    /**
     * Subtracts opposite edges and clamps at 0: 1080 × 2400 with T=80 and B=48 gives 1080 × 2272,
     * and an unmeasured 0 × 0 root stays 0 × 0.
     */
    private fun availableArea(width: Int, height: Int, insets: androidx.core.graphics.Insets): String {
        val usableWidth = (width - insets.left - insets.right).coerceAtLeast(0)
        val usableHeight = (height - insets.top - insets.bottom).coerceAtLeast(0)
        return "$usableWidth × $usableHeight px"
    }
}
