/*
 * Draws a small line icon, chosen by exact match on name, onto a Canvas. The canvas is scaled so
 * every shape is laid out on a fixed 24 by 24 grid. Two local helpers draw round-capped lines and
 * outlined rounded boxes in the given color. Any name not listed falls through to a default glyph.
 */
package dev.veldania.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale

@Composable
fun DesktopIcon(name: String, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Scale factors map grid units to pixels: a 48x48 canvas gives sx = sy = 2, so grid point
        // (12, 13) lands at pixel (24, 26). A non-square canvas stretches the icon unevenly.
        val sx = size.width / 24f
        val sy = size.height / 24f
        // Icons are drawn on a 24x24 grid scaled to the canvas size.
        scale(sx, sy, Offset.Zero) {
            // Widths are applied inside the scale, so they are in grid units; 1.8 becomes 3.6 px
            // on a 48 px canvas. This round-capped stroke is used only for the path in the 驾驶
            // case.
            val stroke = Stroke(width = 1.8f, cap = StrokeCap.Round)
            val half = Stroke(width = 1.6f)
            fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
                drawLine(color, Offset(x1, y1), Offset(x2, y2), 1.6f, cap = StrokeCap.Round)
            }
            fun box(x: Float, y: Float, w: Float, h: Float) {
                drawRoundRect(color, Offset(x, y), Size(w, h), CornerRadius(2f, 2f), style = half)
            }
            // Any other name, including an empty one, takes the else branch.
            when (name) {
                "全景" -> {
                    box(2f, 6f, 20f, 14f)
                    drawCircle(color, 4f, Offset(12f, 13f), style = half)
                    line(8f, 3f, 16f, 3f)
                }
                "传声" -> {
                    box(9f, 2f, 6f, 12f)
                    drawArc(color, 0f, 180f, false, Offset(5f, 7f), Size(14f, 12f), style = half)
                    line(12f, 19f, 12f, 22f)
                    line(8f, 22f, 16f, 22f)
                }
                "显示" -> {
                    box(2f, 3f, 20f, 15f)
                    line(12f, 18f, 12f, 22f)
                    line(8f, 22f, 16f, 22f)
                }
                "分屏" -> {
                    box(2f, 4f, 20f, 16f)
                    line(9f, 4f, 9f, 20f)
                }
                "驾驶" -> {
                    line(3f, 3f, 3f, 21f)
                    line(3f, 21f, 22f, 21f)
                    // Open polyline stroked rather than filled, drawn inside the two axis lines
                    // above.
                    val path = Path().apply { moveTo(6f, 16f); lineTo(10f, 10f); lineTo(15f, 13f); lineTo(21f, 5f) }
                    drawPath(path, color, style = stroke)
                }
                "车辆" -> {
                    box(3f, 9f, 18f, 10f)
                    line(5f, 9f, 7f, 4f); line(7f, 4f, 17f, 4f); line(17f, 4f, 19f, 9f)
                    line(6f, 14f, 8f, 14f); line(16f, 14f, 18f, 14f)
                    line(6f, 19f, 6f, 21f); line(18f, 19f, 18f, 21f)
                }
                "接口" -> {
                    box(6f, 6f, 12f, 12f)
                    // Each offset is the x of a top and bottom pin and the y of a left and right
                    // pin, so there are three pins per side and twelve in all.
                    listOf(8f, 12f, 16f).forEach { x ->
                        line(x, 2f, x, 6f); line(x, 18f, x, 22f); line(2f, x, 6f, x); line(18f, x, 22f, x)
                    }
                }
                else -> {
                    line(10f, 5f, 10f, 18f)
                    line(10f, 5f, 20f, 3f)
                    line(20f, 3f, 20f, 16f)
                    // These circles are given no style, so they are filled, unlike the outlined
                    // shapes elsewhere.
                    drawCircle(color, 3f, Offset(7f, 18f))
                    drawCircle(color, 3f, Offset(17f, 16f))
                }
            }
        }
    }
}
