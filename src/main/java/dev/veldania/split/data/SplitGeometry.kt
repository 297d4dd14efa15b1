/*
 * Divides a landscape display area into two side-by-side window bounds separated by a
 * density-scaled gap. It rejects ratios outside 30–70%, bad coordinates, and panes narrower than
 * 220dp.
 */
package dev.veldania.split.data

import kotlin.math.roundToInt

object SplitGeometry {
    fun calculate(area: SplitArea, ratio: Float, gapDp: Float = 8f): Pair<Bounds, Bounds> {
        require(ratio in 0.30f..0.70f) { "比例必须介于 30% 和 70%" }
        require(area.density in 0.1f..10f) { "无效 density" }
        require(area.left >= 0 && area.top >= 0 && area.right <= 32_768 && area.bottom <= 32_768) {
            "无效显示坐标"
        }
        val width = area.right - area.left
        val height = area.bottom - area.top
        require(width > height && height > 0) { "请在横屏显示器上使用" }
        require(gapDp in 0f..32f) { "无效窗口间隔" }
        val gap = (gapDp * area.density).roundToInt()
        // Example: width 2000, density 2, gap 16 px, ratio 0.5 gives (2000-16)*0.5 = 992. With
        // left 0, that yields panes [0,992) and [1008,2000).
        val left = ((width - gap) * ratio).roundToInt()
        val minimum = (220 * area.density).roundToInt()
        // Each pane must be at least 220dp wide, which is 440 px at density 2, and the height must
        // be at least 160dp.
        require(left >= minimum && width - gap - left >= minimum && height >= 160 * area.density) {
            "当前可用区域过小；请调整比例或显示缩放"
        }
        val x = area.left + left
        return Bounds(area.left, area.top, x, area.bottom) to
            Bounds(x + gap, area.top, area.right, area.bottom)
    }
}

data class Bounds(val left: Int, val top: Int, val right: Int, val bottom: Int)
