/*
 * Lays out the 接口 page as one lazy list. The connection card comes first, showing the current
 * phase and the shared ConnectionDetails lines. Below it is one block per vehicle value: the label
 * and the value with its unit side by side, then a small grey line of key, state, optional raw
 * data and detail, then a divider.
 */
package dev.veldania.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.veldania.data.VehicleDataManager
import dev.veldania.data.VehicleValue

// 接口: the connection's details and every value with its state and detail.
@Composable
internal fun InterfacePage(connection: VehicleDataManager.ConnectionState, values: Map<String, VehicleValue>) {
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            FeatureCard("VDBUS 连接") {
                Text(connection.phase)
                ConnectionDetails(connection)
            }
        }
        // Rows are keyed by each value's own key, so they keep their identity when the map is
        // refreshed. LazyColumn requires these keys to be distinct.
        items(values.values.toList(), key = { it.key }) { value ->
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(Modifier.fillMaxWidth()) {
                    Text(value.label, Modifier.weight(1f), color = Ink)
                    // trim removes the trailing space when the unit is empty, so a value of 12
                    // with no unit shows as "12".
                    Text("${value.value} ${value.unit}".trim(), Modifier.weight(1f), color = Ink)
                }
                // The raw segment is left out when raw is empty, so such a line reads like "key ·
                // VALID · detail".
                Text("${value.key} · ${value.state.name}${if (value.raw.isEmpty()) "" else " · 原始 ${value.raw}"} · ${value.detail}", color = Muted, style = MaterialTheme.typography.bodySmall)
                HorizontalDivider(color = Line)
            }
        }
    }
}

// The connection's details, in the connection dialog and on 接口.
@Composable
internal fun ConnectionDetails(state: VehicleDataManager.ConnectionState) {
    // An empty detail adds no line at all, rather than a blank one.
    if (state.detail.isNotEmpty()) Text(state.detail)
    // A null backendUid shows as "--". The snapshot time is formatted through rememberUpdatedAt.
    Text("读取进程 UID：${state.backendUid ?: "--"} · 连续失败 ${state.attempts} 次 · 最近有效快照 ${rememberUpdatedAt(state.lastSnapshotAt)}")
    // A placeholder stands in until the permissions text is filled in.
    Text(state.permissions.ifEmpty { "权限说明在首次读取后显示" }, style = MaterialTheme.typography.bodySmall)
}
