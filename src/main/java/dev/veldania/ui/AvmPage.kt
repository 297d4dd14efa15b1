/*
 * Shows the AVM state that the manager publishes and offers three requests to it: a status check,
 * a four-way inventory check and an open request. A status check is sent as soon as the page
 * enters composition. Everything redraws from avmState, whose busy flag disables every button and
 * shows a progress bar while a request runs.
 */
package dev.veldania.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.veldania.bridge.AvmAccess
import dev.veldania.data.VehicleDataManager

// 全景: the original AVM's state, the inventory check and the open request.
@Composable
fun AvmPage(manager: VehicleDataManager) {
    // Collection follows the lifecycle, so updates pause while the page is below the started
    // state.
    val state by manager.avmState.collectAsStateWithLifecycle()
    // Keyed on manager, so the status request runs once per manager and not on every
    // recomposition.
    LaunchedEffect(manager) { manager.requestAvm(AvmAccess.STATUS_ONLY) }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            FeatureCard("原厂全景") {
                Text(state.phase)
                if (state.detail.isNotEmpty()) Text(state.detail)
                Text("RVC：${if (state.connected) "已连接" else "未连接"} · 驻车条件：${if (state.parked) "已满足" else "未满足"}")
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton({ manager.requestAvm(AvmAccess.STATUS_ONLY) }, enabled = !state.busy) { Text("检测状态") }
                    OutlinedButton({ manager.requestAvm(AvmAccess.INVENTORY) }, enabled = !state.busy) { Text("检查四路") }
                    Button({ manager.requestAvm(AvmAccess.OPEN) }, enabled = !state.busy) { Text("打开原厂全景") }
                }
                // The indeterminate bar is shown only while busy, when all three buttons are
                // disabled.
                if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                Text("仅在车速 0 km/h 且 P 挡时发送打开请求。")
            }
        }
        item { FeatureCard("RVC 状态") { Text(state.statuses) } }
        item { FeatureCard("四路检查") { Text(state.inventory) } }
        item { FeatureCard("打开请求") { Text(state.action) } }
        // The direction grid's builder is invoked with this item's scope.
        item { AvmDirectionGrid(260.dp)(this) }
    }
}
