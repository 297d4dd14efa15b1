package dev.veldania.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import dev.veldania.data.VehicleDataManager
import dev.veldania.data.VehicleValue
import dev.veldania.display.DisplayInfoTracker

class VehicleAppContent(
    private val splitContent: (@Composable () -> Unit)?,
    private val home: @Composable () -> Unit,
    private val manager: VehicleDataManager,
    private val fullScreen: () -> Unit,
    private val background: BackgroundSettingsController,
    private val page: MutableState<String>,
    private val drivingTab: MutableState<String>,
    private val display: State<DisplayInfoTracker.Info>,
    private val connection: State<VehicleDataManager.ConnectionState>,
    private val values: State<Map<String, VehicleValue>>
) {
    @Composable
    operator fun invoke() {
        when (page.value) {
            "驾驶" -> DrivingPage(manager, drivingTab.value)
            "接口" -> InterfacePage(connection.value, values.value)
            "显示" -> DisplayPage(display.value, fullScreen, background)
            "全景" -> AvmPage(manager)
            // Without dedicated split content the split page shows the home screen.
            "分屏" -> splitContent?.invoke() ?: home()
            else -> home()
        }
    }
}
