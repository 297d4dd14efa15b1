/*
 * Routes the app's visible page and frames it within the display's safe insets. VehicleAppContent
 * reads the current page key from mutable state and composes the matching page, falling back to
 * the home composable. VehicleAppSafeArea pads a full-size constrained box by the tracked safe
 * insets and hands the remaining space to VehicleAppBoxContent, passing through the page, tab,
 * data and connection states and callbacks it was given.
 */
package dev.veldania.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.veldania.data.VehicleDataManager
import dev.veldania.data.VehicleValue
import dev.veldania.display.DisplayInfoTracker

/**
 * Holds the states and callbacks the pages need; nothing is computed until invoke runs, and
 * because the State values are read during composition, a change to any of them recomposes the
 * page selection.
 */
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
        // The page key is matched as an exact string; any key not listed here, including an empty
        // one, shows home, so adding a page needs a new branch here as well as code that writes
        // its key into the page state.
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

// The safe-inset frame around VehicleAppBoxContent.
internal class VehicleAppSafeArea(
    private val density: Float,
    private val display: State<DisplayInfoTracker.Info>,
    private val onConnectionStatus: () -> Unit,
    private val showConnection: MutableState<Boolean>,
    private val splitContent: (@Composable () -> Unit)?,
    private val drivingTab: MutableState<String>,
    private val page: MutableState<String>,
    private val showAboutApp: MutableState<Boolean>,
    private val values: State<Map<String, VehicleValue>>,
    private val clock: MutableState<String>,
    private val calendar: MutableState<String>,
    private val lunarDate: MutableState<String>,
    private val connection: State<VehicleDataManager.ConnectionState>,
    private val manager: VehicleDataManager,
    private val fullScreen: () -> Unit,
    private val background: BackgroundSettingsController,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Each inset is divided by the density factor, e.g. a left inset of 48 px at density 2.0
        // becomes 24.dp; display is read here, so a change in the safe insets recomposes and
        // re-pads the box.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                // Safe insets are in pixels; convert them to dp
                .padding(
                    start = (display.value.safe.left / density).dp,
                    top = (display.value.safe.top / density).dp,
                    end = (display.value.safe.right / density).dp,
                    bottom = (display.value.safe.bottom / density).dp,
                ),
        ) {
            // The box content object is rebuilt on each recomposition and invoked with this
            // BoxWithConstraints scope, which gives it the padded area's constraints.
            VehicleAppBoxContent(
                onConnectionStatus = onConnectionStatus,
                showConnection = showConnection,
                splitContent = splitContent,
                drivingTab = drivingTab,
                page = page,
                showAboutApp = showAboutApp,
                values = values,
                clock = clock,
                calendar = calendar,
                lunarDate = lunarDate,
                connection = connection,
                manager = manager,
                fullScreen = fullScreen,
                background = background,
                display = display,
            )(this)
        }
    }
}
