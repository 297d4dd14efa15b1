/*
 * Lays out a home dashboard that switches between a two-column arrangement and a single scrolling
 * column, based on the space measured by BoxWithConstraints and the user's font scale. The same
 * values map is passed down to the stage and diagram cards. openFeature is only ever called with
 * fixed key strings from click handlers. openSplit is optional and decides whether a split-screen
 * shortcut appears. The caller's footer is told which layout it sits in: true for the two-column
 * layout, false for the scrolling one. Colour constants at the end style the cards.
 */
package dev.veldania.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.veldania.data.VehicleValue

@Composable
fun DrivingDashboard(
    values: Map<String, VehicleValue>,
    openFeature: (String) -> Unit,
    openSplit: (() -> Unit)? = null,
    footer: @Composable (Boolean) -> Unit
) {
    // Clamped at 1 so scaled sizes only ever grow with larger text and never shrink below their
    // base values: a scale of 0.85 becomes 1, while 1.3 stays 1.3.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Two columns only when the height still fits the scaled text
        val wide = maxWidth >= 1000.dp && maxHeight >= 480.dp * fontScale
        if (wide) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("home-two-columns"),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The width is half of the whole box, not of the Row, and the right column takes
                // what remains after the 24 dp gap. At 1200 dp that is 600 dp for the left column
                // and 576 dp for the right.
                Column(
                    modifier = Modifier
                        .width(this@BoxWithConstraints.maxWidth * 0.5f)
                        .fillMaxHeight()
                        .testTag("home-left-column"),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The weight lets the stage absorb all height left after the footer has been
                    // measured, so the footer sits at the bottom of the left column.
                    VehicleStage(values, Modifier.weight(1f).fillMaxWidth())
                    footer(true)
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .testTag("home-right-cards"),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // AllVehicleStates has no weight, so it is measured first; the remaining
                    // height is then split 1.7 to 1. In a 600 dp column: 600 minus two 12 dp gaps
                    // minus 56 dp leaves 520, giving about 327 dp for the diagrams and 193 dp for
                    // the shortcuts.
                    BodyDiagrams(values, Modifier.weight(1.7f).fillMaxWidth())
                    // Keyed on openFeature, so the click lambda stays the same object across
                    // recompositions until the callback itself changes.
                    AllVehicleStates(remember(openFeature) { { openFeature("车辆状态") } })
                    DesktopShortcuts(
                        openFeature = openFeature,
                        openSplit = openSplit,
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        expanded = true
                    )
                }
            }
        } else {
            // Decides whether both diagrams share one row. At 800 dp wide and scale 1.3 the
            // threshold is 832 dp, so doors and windows become two stacked items instead.
            val fourCards = maxWidth >= 640.dp * fontScale
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The list builder is rebuilt only when one of these keys changes. A new values
                // map therefore yields new item content.
                val lazyItems: LazyListScope.() -> Unit = remember(
                    values,
                    fourCards,
                    fontScale,
                    openFeature,
                    openSplit
                ) {
                    {
                        // Lazy items are measured without a height limit, so the minimum height
                        // gives the stage's weighted model area room to draw.
                        item { VehicleStage(values, Modifier.fillMaxWidth().heightIn(min = 360.dp)) }
                        if (fourCards) {
                            // Fixed heights grow with the clamped scale: 280 dp becomes 364 dp at
                            // scale 1.3.
                            item { BodyDiagrams(values, Modifier.fillMaxWidth().height(280.dp * fontScale)) }
                        } else {
                            item { VehicleDiagramCard(values, VehicleDiagramKind.DOORS, Modifier.fillMaxWidth().height(244.dp * fontScale)) }
                            item { VehicleDiagramCard(values, VehicleDiagramKind.WINDOWS, Modifier.fillMaxWidth().height(244.dp * fontScale)) }
                        }
                        item { AllVehicleStates(remember(openFeature) { { openFeature("车辆状态") } }) }
                        item { DesktopShortcuts(openFeature, openSplit, Modifier.fillMaxWidth(), expanded = false) }
                    }
                }
                // The weight gives the list every pixel not used by the footer, so the footer
                // stays below the scrolling content rather than scrolling with it.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .testTag("home-scroll-content"),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    content = lazyItems
                )
                footer(false)
            }
        }
    }
}

@Composable
private fun VehicleStage(values: Map<String, VehicleValue>, modifier: Modifier) {
    Column(
        modifier = modifier.padding(top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
            Text(
                "FULWIN A8L",
                color = Ink,
                fontSize = 30.sp,
                fontWeight = FontWeight.Light,
                letterSpacing = 2.sp,
                lineHeight = 36.sp
            )
            Text("我的座舱", color = Muted, fontSize = 13.sp, letterSpacing = 2.sp)
        }
        // Takes whatever height the header texts leave, so the model view fills the rest of the
        // stage.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            VehicleModelView(values, Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun BodyDiagrams(values: Map<String, VehicleValue>, modifier: Modifier) {
    // Two equal-width cards that each fill the row height. The test tags exist only here, not on
    // the separately stacked cards of the narrow list.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        VehicleDiagramCard(values, VehicleDiagramKind.DOORS, Modifier.weight(1f).fillMaxHeight().testTag("home-door-diagram"))
        VehicleDiagramCard(values, VehicleDiagramKind.WINDOWS, Modifier.weight(1f).fillMaxHeight().testTag("home-window-diagram"))
    }
}

@Composable
private fun AllVehicleStates(onClick: () -> Unit) {
    // The whole card surface is the click target, with at least 56 dp of height.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        shape = RoundedCornerShape(18.dp),
        color = Glass
    ) {
        Row(
            Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            VehicleStateIcon(modifier = Modifier.size(20.dp))
            Text("全部车辆状态", color = Ink, fontSize = 15.sp, lineHeight = 22.sp)
        }
    }
}

@Composable
private fun DesktopShortcuts(
    openFeature: (String) -> Unit,
    openSplit: (() -> Unit)?,
    modifier: Modifier,
    expanded: Boolean = false
) {
    // Same clamp as in the dashboard, read again here because the fixed row heights below depend
    // on it.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // When expanded, the two rows split the column height equally. Otherwise each row is fixed
        // at 88 dp times the scale, for example 114.4 dp at 1.3.
        val rowModifier = if (expanded) {
            Modifier.weight(1f).fillMaxWidth()
        } else {
            Modifier.fillMaxWidth().height(88.dp * fontScale)
        }
        Row(rowModifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Each shortcut captures a fixed key for openFeature, remembered per callback
            // instance.
            SmallAction("应用与音乐", "音乐", Modifier.weight(1f).fillMaxHeight(), remember(openFeature) { { openFeature("工具") } })
            SmallAction("车内传声", "传声", Modifier.weight(1f).fillMaxHeight(), remember(openFeature) { { openFeature("无麦传声") } })
        }
        Row(rowModifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            SmallAction("行程记录", "驾驶", Modifier.weight(1f).fillMaxHeight(), remember(openFeature) { { openFeature("行车曲线") } })
            // Without openSplit, the trip action is the only weighted child, so it spans the full
            // width of the second row.
            if (openSplit != null) {
                SmallAction("分屏工作台", "分屏", Modifier.weight(1f).fillMaxHeight(), openSplit)
            }
        }
    }
}

@Composable
private fun SmallAction(
    title: String,
    icon: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // The caller's modifier supplies width and fill; a 64 dp minimum height is added on top.
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 64.dp),
        shape = RoundedCornerShape(22.dp),
        color = Glass
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            DesktopIcon(icon, Blue, Modifier.size(22.dp))
            Text(title, color = Ink, fontSize = 14.sp, lineHeight = 20.sp)
        }
    }
}

/**
 * ARGB literals. Glass uses alpha 0xCC, about 80 percent opaque white, so backgrounds show through
 * the cards.
 */
internal val Blue = Color(0xFF246AD3)
internal val Ink = Color(0xFF233C53)
internal val Muted = Color(0xFF647E92)
private val Glass = Color(0xCCFFFFFF)
