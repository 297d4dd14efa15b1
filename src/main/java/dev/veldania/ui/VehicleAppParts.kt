package dev.veldania.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.veldania.data.ValueState
import dev.veldania.data.VehicleDataManager
import dev.veldania.data.VehicleValue

/**
 * Border colour for the surrounding views.
 */
internal val Line = Color(0xFFD3DFEA)

// Clock, date, lunar date and the outside temperature of the header.
@Composable
internal fun HeaderEnvironment(clock: String, calendar: String, lunarDate: String, outside: VehicleValue?, wide: Boolean) {
    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(clock, color = Ink, fontSize = if (wide) 24.sp else 20.sp)
        // The narrow layout drops the lunar date, so the line still fits within maxLines 1.
        Text(if (wide) "$calendar · $lunarDate" else calendar, color = Muted, fontSize = 12.sp, maxLines = 1)
        // The reading appears only when its state is VALID. A missing value or any other state
        // shows "--", whereas ChargingStatusPanel goes by usable instead.
        Text("车外 ${outside?.takeIf { it.state == ValueState.VALID }?.let { "${it.value} ${it.unit}" } ?: "--"}", color = Muted, fontSize = 12.sp, maxLines = 1)
    }
}

@Composable
internal fun SettingsIconButton(onClick: () -> Unit) {
    // The accessibility label names the connection status rather than settings.
    IconButton(onClick) { Icon(Icons.Filled.Settings, contentDescription = "连接状态", tint = Muted) }
}

@Composable
internal fun NavigationItem(title: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, narrowLabel: Boolean = false) {
    // The 48 dp minimum keeps the item a full touch target even with the smaller narrow label.
    Surface(onClick, modifier.heightIn(min = 48.dp), shape = RoundedCornerShape(18.dp), color = if (selected) Color(0xFFDCE9F8) else Color.Transparent) {
        Column(Modifier.padding(vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            DesktopIcon(title, if (selected) Blue else Muted, Modifier.size(20.dp))
            Text(title, color = if (selected) Blue else Ink, fontSize = if (narrowLabel) 11.sp else 13.sp, maxLines = 1)
        }
    }
}

@Composable
internal fun TabRail(tabs: List<String>, selected: String, onSelect: (String) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // weight(1f) gives every tab the same width, whatever its title length.
        tabs.forEach { NavigationItem(it, it == selected, { onSelect(it) }, Modifier.weight(1f)) }
    }
}

@Composable
internal fun TabSelector(tabs: List<String>, selected: String, onSelect: (String) -> Unit) {
    // Scrolls sideways instead of squeezing, so any number of chips keeps its natural width.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        tabs.forEach { FilterChip(it == selected, { onSelect(it) }, label = { Text(it) }) }
    }
}

@Composable
internal fun DrivingControlBar(page: MutableState<String>, fullScreen: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // Going back means writing a page name into the shared state, so "车辆" must equal the name
        // the page selection compares against.
        TextButton({ page.value = "车辆" }) { Text("返回车辆") }
        TextButton(fullScreen) { Text("全屏") }
    }
}

@Composable
internal fun ConnectionDialogDismissLabel() = Text("关闭")

@Composable
internal fun InterfacePageNote(modifier: Modifier) {
    Text("以上为只读接口数据；本应用不向车辆发送控制命令。", modifier, color = Muted, style = MaterialTheme.typography.bodySmall)
}

@Composable
internal fun DisplayPageNote(modifier: Modifier) {
    Text("显示数据每秒刷新；旋转、分屏或系统栏变化时立即更新。", modifier, color = Muted, style = MaterialTheme.typography.bodySmall)
}

@Composable
internal fun ChargingStatusPanel(connection: State<VehicleDataManager.ConnectionState>, values: State<Map<String, VehicleValue>>, modifier: Modifier) {
    // The title carries the connection phase, so it changes with the connection state.
    FeatureCard("补能状态 · ${connection.value.phase}", modifier) {
        // Fixed order. A key absent from the map gives no row at all, while a present but unusable
        // value shows "--".
        listOf("chargeConnection", "dcCharge", "soc", "range").forEach { key ->
            values.value[key]?.let { Text("${it.label}：${if (it.usable) "${it.value} ${it.unit}" else "--"}") }
        }
    }
}
