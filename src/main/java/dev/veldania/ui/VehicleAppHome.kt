/*
 * Wraps DrivingDashboard as a composable that passes it the current vehicle values map, the
 * feature-opening callback and the footer, and builds the split-screen action from the shared page
 * state.
 */
package dev.veldania.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import dev.veldania.data.VehicleValue

internal class VehicleAppHome(
    private val openFeature: (String) -> Unit,
    private val splitContent: (@Composable () -> Unit)?,
    private val page: MutableState<String>,
    private val footer: @Composable (Boolean) -> Unit,
    private val values: State<Map<String, VehicleValue>>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        DrivingDashboard(
            values = values.value,
            openFeature = openFeature,
            // Only offered when split-screen content exists; switches to the split-screen page
            openSplit = splitContent?.let { {
                // Writing the shared page state is the action's only effect, and splitContent
                // itself is never invoked here.
                page.value = "分屏"
            } },
            footer = footer,
        )
    }
}
