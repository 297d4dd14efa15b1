/*
 * Draws a card for either the doors or the windows: a car outline with one coloured dot per
 * corner, and a two-by-two grid of each corner's reading. Each corner's value is looked up from
 * the key prefix and the corner code. Only VALID values count, and their text is mapped to open,
 * closed or unknown, which picks the dot's colour.
 */
package dev.veldania.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.veldania.data.ValueState
import dev.veldania.data.VehicleValue

// Top view of the car with the four doors or windows, from their values.
@Composable
internal fun VehicleDiagramCard(values: Map<String, VehicleValue>, kind: VehicleDiagramKind, modifier: Modifier) {
    val corners = listOf("FL" to "左前", "FR" to "右前", "RL" to "左后", "RR" to "右后")
    val items = corners.map { (corner, name) ->
        val value = values[(if (kind == VehicleDiagramKind.DOORS) "door" else "window") + corner]?.takeIf { it.state == ValueState.VALID }
        // Any text not listed here, including an absent value, falls to UNKNOWN.
        val position = when (value?.value) {
            "开启", "已打开", "开启中", "舒适位置" -> DoorPosition.OPEN
            "关闭", "已关闭" -> DoorPosition.CLOSED
            else -> DoorPosition.UNKNOWN
        }
        // An absent value reads "--" in the text grid.
        Triple(name, value?.value ?: "--", position)
    }
    Surface(modifier, shape = RoundedCornerShape(18.dp), color = Color(0xCCFFFFFF)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (kind == VehicleDiagramKind.DOORS) "车门" else "车窗", color = Ink, fontSize = 15.sp)
            // weight(1f) gives the canvas the height left over after the title and the two text
            // rows.
            Canvas(Modifier.fillMaxWidth().weight(1f)) {
                // The outline is sized from the canvas height: a canvas 200 px tall gives a 90 ×
                // 180 body starting 10 px down, centred across the width.
                val body = Size(size.height * 0.45f, size.height * 0.9f)
                val origin = Offset((size.width - body.width) / 2, size.height * 0.05f)
                drawRoundRect(Muted, origin, body, CornerRadius(body.width * 0.3f), style = Stroke(2.dp.toPx()))
                items.forEachIndexed { index, (_, _, position) ->
                    val x = origin.x + if (index % 2 == 0) 0f else body.width
                    val y = origin.y + body.height * if (index < 2) 0.35f else 0.65f
                    // Orange marks open, green marks closed, and Muted marks unknown.
                    val color = when (position) { DoorPosition.OPEN -> Color(0xFFE07A1F); DoorPosition.CLOSED -> Color(0xFF16804A); DoorPosition.UNKNOWN -> Muted }
                    drawCircle(color, 6.dp.toPx(), Offset(x, y))
                }
            }
            // chunked(2) gives the rows FL/FR and RL/RR, matching where the dots sit.
            items.chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth()) { row.forEach { (name, text) -> Text("$name $text", Modifier.weight(1f), color = Ink, fontSize = 12.sp) } }
            }
        }
    }
}

@Composable
internal fun VehicleStateIcon(modifier: Modifier = Modifier) = DesktopIcon("车辆", Blue, modifier)
