/*
 * Lays out a screen inside a BoxWithConstraints, showing either the home composable alone or a
 * content area stacked above a footer. The page state is read on each call, so changing page.value
 * recomposes which branch is shown.
 */
package dev.veldania.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.max

class VehicleAppPageLayout(
    private val home: @Composable () -> Unit,
    private val page: MutableState<String>,
    private val content: @Composable () -> Unit,
    private val footer: @Composable (Boolean) -> Unit,
) {
    /**
     * The constraints decide the footer width. Font scale is clamped to at least 1, so at
     * fontScale 1.5 the height must reach 720.dp, while at 0.8 it stays 480.dp.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Half-width footer only when the screen is wide and tall enough for the current font scale
        val halfFooter = boxScope.maxWidth >= 1000.dp && boxScope.maxHeight >= 480.dp * max(LocalDensity.current.fontScale, 1f)
        if (page.value == "车辆") home() else Column(Modifier.fillMaxSize()) {
            // Weight 1f gives the content all the height left after the footer is measured.
            Box(Modifier.weight(1f).fillMaxWidth()) { content() }
            // The footer is told whether it is half width, and a half-width footer sits at the
            // start edge.
            Box(Modifier.fillMaxWidth(if (halfFooter) .5f else 1f).align(Alignment.Start)) { footer(halfFooter) }
        }
    }
}
