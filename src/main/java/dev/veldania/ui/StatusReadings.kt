/*
 * Shows seven vehicle readings in one horizontally scrollable row, each as a label plus a value
 * text looked up by key in the given map. The invoke operator takes the enclosing
 * BoxWithConstraintsScope so the row is at least as wide as the space offered. Items spread apart
 * when they fit and scroll when they do not. Each entry's text comes from its reading's state, and
 * the dense flag picks stacked or side-by-side layout.
 */
package dev.veldania.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.veldania.data.ValueState
import dev.veldania.data.VehicleValue

/**
 * Keys absent from the values map show as "--".
 */
internal class StatusReadings(
    private val values: Map<String, VehicleValue>,
    private val dense: Boolean,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // This width is used as the row's minimum, so SpaceBetween has the full width to spread
        // items over instead of packing them at the start.
        val readingsWidth = scope.maxWidth
        Row(
            Modifier
                .horizontalScroll(rememberScrollState())
                .widthIn(min = readingsWidth)
                .testTag("vehicle-status-items"),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This list fixes display order and test tags; map entries under any other key are
            // never shown.
            listOf(
                "speed" to "仪表显示车速",
                "gear" to "挡位",
                "ready" to "动力",
                "range" to "显示续航",
                "fuel" to "剩余燃油",
                "soc" to "动力电量",
                "odometer" to "总里程",
            ).forEach { (key, label) ->
                val item = values[key]
                // True only for a VALID entry whose value is exactly "READY"; a missing entry or
                // any other state or value gives false.
                val ready = key == "ready" && item?.state == ValueState.VALID && item.value == "READY"
                // The "ready" key is decided before the usable check, so it never shows its own
                // value: a RAW entry holding "READY" still shows "--".
                val text = when {
                    key == "ready" && ready -> "READY"
                    key == "ready" -> "--"
                    // A null entry and a usable of false both give "--".
                    item?.usable != true -> "--"
                    else -> {
                        // REFERENCE and RAW readings get a marker so they stay distinct from VALID
                        // ones; other states add nothing.
                        val suffix = when (item.state) {
                            ValueState.REFERENCE -> " · 参考"
                            ValueState.RAW -> " · 原始"
                            else -> ""
                        }
                        // A blank unit adds no text; e.g. value "62", unit "km/h", state RAW
                        // yields "62 km/h" followed by the raw marker.
                        val unit = item.unit.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
                        item.value + unit + suffix
                    }
                }
                // Dense mode stacks label over value with smaller fonts; otherwise they sit side
                // by side with a trailing gap.
                if (dense) {
                    Column(
                        Modifier
                            .padding(horizontal = 5.dp)
                            .testTag("vehicle-status-$key"),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // No soft wrap and one line keep each item at its natural width, so long
                        // text makes the row scroll rather than wrap.
                        Text(
                            label,
                            color = Muted,
                            fontSize = 11.sp,
                            lineHeight = 14.sp,
                            softWrap = false,
                            maxLines = 1,
                        )
                        // Only a ready reading gets the fixed highlight color; every other value
                        // uses Ink.
                        Text(
                            text,
                            color = if (ready) Color(0xFF16804A) else Ink,
                            fontSize = 16.sp,
                            lineHeight = 22.sp,
                            fontWeight = FontWeight.Medium,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                } else {
                    Row(
                        Modifier
                            .padding(end = 22.dp)
                            .testTag("vehicle-status-$key"),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            label,
                            color = Muted,
                            fontSize = 12.sp,
                            softWrap = false,
                            maxLines = 1,
                        )
                        Text(
                            text,
                            color = if (ready) Color(0xFF16804A) else Ink,
                            fontSize = 18.sp,
                            lineHeight = 24.sp,
                            fontWeight = FontWeight.Medium,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
