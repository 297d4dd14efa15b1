/*
 * Builds the app's top-level screen from state handles passed in by the caller: a header row, then
 * a body whose layout depends on the available size and on the selected page. The `page` and
 * `drivingTab` states are shared throughout. The tab controls, `selectFeature` and the page
 * content all read or write them, so any change recomposes the body with another page. Breakpoints
 * come from the caller's constraints: 760dp wide, 400dp high, and 1000dp for the side column. The
 * body arranges `VehicleAppContent`, `VehicleAppHome` and the status footer around each other
 * according to `page`.
 */
package dev.veldania.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.veldania.data.ValueState
import dev.veldania.data.VehicleDataManager
import dev.veldania.data.VehicleValue
import dev.veldania.display.DisplayInfoTracker

/**
 * Holds only state handles and callbacks, and keeps no state of its own. Setting `page`,
 * `drivingTab`, `showAboutApp` or `showConnection` here is how user actions reach whoever owns
 * those states.
 */
internal class VehicleAppBoxContent(
    private val onConnectionStatus: (() -> Unit)?,
    private val showConnection: MutableState<Boolean>,
    private val splitContent: @Composable (() -> Unit)?,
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
    private val display: State<DisplayInfoTracker.Info>,
) {
    /**
     * Takes the caller's BoxWithConstraintsScope so the breakpoints follow the measured bounds.
     * For example, 800×380dp gives `wide` true and `shallow` true, which means 32dp side padding,
     * 6dp vertical padding and a 48dp minimum header height.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
            val wide = scope.maxWidth >= 760.dp
            val shallow = scope.maxHeight < 400.dp
            val edge = if (wide) 32.dp else 14.dp
            // Uses the external handler when one is given, otherwise opens the built-in connection dialog.
            val openConnectionStatus: () -> Unit = remember(onConnectionStatus) { { if (onConnectionStatus != null) { onConnectionStatus() } else { showConnection.value = true } } }

            Column(Modifier.fillMaxSize().padding(horizontal = edge, vertical = if (shallow) 6.dp else 12.dp)) {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = if (shallow) 48.dp else 60.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    // The weight lets the title column take whatever width remains after the
                    // environment block and the button, so long titles are cut off with an
                    // ellipsis instead of pushing those aside.
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp), modifier = Modifier.weight(1f)) {
                        Text("\ud835\udc6d\ud835\udc7c\ud835\udc73\ud835\udc7e\ud835\udc70\ud835\udc75 A8L调度中心", color = Ink, fontSize = if (wide) 22.sp else 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = if (wide) 30.sp else 24.sp, maxLines = if (shallow) 1 else 2, overflow = TextOverflow.Ellipsis)
                        // The VIN appears only if the entry exists and its state is VALID;
                        // otherwise it shows "--". Turning off soft wrap and adding horizontal
                        // scrolling keeps it on one scrollable line instead of cutting it off.
                        Text("VIN：${values.value["vin"]?.takeIf { it.state == ValueState.VALID }?.value ?: "--"}", modifier = Modifier.horizontalScroll(rememberScrollState()), color = Muted, fontSize = 12.sp, lineHeight = 16.sp, maxLines = 1, softWrap = false)
                    }
                    HeaderEnvironment(clock.value, calendar.value, lunarDate.value, values.value["tempOutside"], wide)
                    // Keying `remember` on `showAboutApp` keeps the same click lambda across
                    // recompositions while that state object stays the same.
                    TextButton(remember(showAboutApp) { { showAboutApp.value = true } }, Modifier.heightIn(min = 48.dp)) {
                        Text(if (wide) "关于软件" else "关于", fontWeight = FontWeight.SemiBold, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                    }
                }
                Spacer(Modifier.height(if (shallow) 6.dp else 14.dp))
                // "分屏" is added as the second tab only when `splitContent` is given. That makes
                // five tabs without it and six with it.
                val tabs = if (splitContent == null) listOf("车辆", "驾驶", "全景", "接口", "显示") else listOf("车辆", "分屏", "驾驶", "全景", "接口", "显示")
                // Sets the driving sub-tab first, then switches `page` to "驾驶". `VehicleAppHome`
                // uses it to jump straight into a given driving view.
                val selectFeature = remember(drivingTab, page) { { name: String -> drivingTab.value = name; page.value = "驾驶" } }
                // The caller supplies the modifier: a fixed-width side column in the two-pane
                // layout, or full width under the content in the stacked layout.
                val footer: @Composable (Modifier) -> Unit = {
                            modifier: Modifier ->
                        Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // Receives `!wide`, so narrow screens pass true.
                                Box(Modifier.weight(1f)) { VehicleStatusRibbon(connection.value, values.value, openConnectionStatus, !wide) }
                                Spacer(Modifier.width(8.dp))
                                SettingsIconButton(openConnectionStatus)
                            }
                            // Short screens get TabSelector and taller ones get TabRail. Both
                            // write the chosen tab name into `page`.
                            if (shallow) TabSelector(tabs, page.value, { page.value = it }) else TabRail(tabs, page.value, { page.value = it })
                        }
                }

                val statusFooter = VehicleAppStatusFooter(shallow, openConnectionStatus, connection, values, wide, tabs, page)
                // Builds a VehicleAppHome and invokes it immediately. The footer is passed as a
                // lambda so home can call it with its `half` argument.
                val home: @Composable () -> Unit = {
                    VehicleAppHome(selectFeature, splitContent, page, { half -> statusFooter(half) }, values)()
                }
                // Receives the same `page` and `drivingTab` states, so it renders whichever page
                // they name.
                val pages = VehicleAppContent(splitContent, home, manager, fullScreen, background, page, drivingTab, display, connection, values)

                // Adds the extras around `pages()` for each page, giving it the weighted remaining
                // height.
                val content: @Composable () -> Unit = {
                        if (page.value == "驾驶" && drivingTab.value == "全景") {
                            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                DrivingControlBar(page, fullScreen)
                                Box(Modifier.weight(1f).fillMaxWidth()) { pages() }
                            }
                        } else {
                            // The body below handles "车辆" before it ever calls `content`, so the
                            // `else` branch is reached by any page value not listed here. If
                            // `splitContent` is null, "分屏" shows an empty box.
                            when (page.value) {
                                "分屏" -> BoxWithConstraints(Modifier.fillMaxSize()) { splitContent?.invoke() }
                                "驾驶", "全景" -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                    Box(Modifier.weight(1f).fillMaxWidth()) { pages() }
                                    DrivingControlBar(page, fullScreen)
                                }
                                "接口" -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                    Box(Modifier.weight(1f).fillMaxWidth()) { pages() }
                                    InterfacePageNote(Modifier.fillMaxWidth())
                                }
                                "显示" -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                    Box(Modifier.weight(1f).fillMaxWidth()) { pages() }
                                    DisplayPageNote(Modifier.fillMaxWidth())
                                }
                                else -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                    home()
                                    ChargingStatusPanel(connection, values, Modifier.weight(1f))
                                }
                            }
                        }
                }

                // This inner BoxWithConstraints measures the body after the horizontal padding,
                // not the whole screen. For example, an 800dp scope is `wide`, so 32dp comes off
                // each side, leaving 736dp. The body then uses the stacked layout even though the
                // header uses its wide sizes.
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                    // The vehicle page shows only home, with neither the footer nor `content`.
                    if (page.value == "车辆") {
                        home()
                    } else if (maxWidth >= 760.dp) {
                        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                            // The side column is 360dp wide once the body reaches 1000dp, and
                            // 300dp below that. It scrolls vertically so the footer stays
                            // reachable when it is taller than the body.
                            Column(Modifier.width(if (this@BoxWithConstraints.maxWidth >= 1000.dp) 360.dp else 300.dp).fillMaxHeight().verticalScroll(rememberScrollState())) { footer(Modifier.fillMaxWidth()) }
                            VerticalDivider(color = Line.copy(alpha = .66f))
                            Box(Modifier.weight(1f).fillMaxHeight()) { content() }
                        }
                    } else {
                        // In the narrow layout, `content` takes the leftover height and the footer
                        // sits underneath at its natural height.
                        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Box(Modifier.weight(1f).fillMaxWidth()) { content() }
                            footer(Modifier.fillMaxWidth())
                        }
                    }
                }
            }
    }
}
