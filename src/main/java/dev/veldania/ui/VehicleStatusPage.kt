/*
 * Renders a read-only list of vehicle values for one selected group, where chips pick the group
 * and a switch can hide values that are not yet interpreted. The field list for the group comes
 * from VehicleFields.all, and each field's key is looked up in the values map passed in. Each
 * shown value gets a row with its label and its value and unit, then a status line and a divider.
 */
package dev.veldania.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.veldania.data.ValueState
import dev.veldania.data.VehicleFields
import dev.veldania.data.VehicleValue

@Composable
fun VehicleStatusPanel(values: Map<String, VehicleValue>) {
    // The selected group survives recreation through rememberSaveable; it starts on the first
    // chip's label.
    var group by rememberSaveable { mutableStateOf("空调") }
    var supported by rememberSaveable { mutableStateOf(false) }

    FeatureCard("分组车辆状态 · 只读") {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            listOf("空调", "能源", "驾驶", "车身", "灯光", "辅助驾驶", "轮胎").forEach {
                FilterChip(selected = group == it, onClick = { group = it }, label = { Text(it) })
            }
        }
        Row {
            Switch(checked = supported, onCheckedChange = { supported = it }); Text("仅显示已解释数据")
        }
        Text("空调温度为设定值；状态码未确认时原样显示，不推断开关或故障。")
        // Rows follow the order of VehicleFields.all, and fields whose key is missing from values
        // are dropped.
        val fields = VehicleFields.all.filter { it.group == group }
        val visible = fields.mapNotNull { values[it.key] }
            .filter { !supported || it.state == ValueState.VALID || it.state == ValueState.REFERENCE }
        // The empty message shows both when the group has no values and when the switch filters
        // all of them out.
        if (visible.isEmpty()) Text("本组暂无已解释数据")
        visible.forEach { value ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(value.label, modifier = Modifier.weight(1f))
                // When usable is false the cell shows "--" whatever value and unit hold; the two
                // weights split the row in half.
                Text(if (value.usable) "${value.value} ${value.unit}" else "--", modifier = Modifier.weight(1f))
            }
            val state = when (value.state) {
                ValueState.VALID -> "已解释"
                ValueState.REFERENCE -> "参考解析 · 待核对"
                ValueState.RAW -> "原始状态 · 尚未解释"
                ValueState.STALE -> "数据已过期"
                else -> value.detail
            }
            Text(state, style = MaterialTheme.typography.bodySmall)
            HorizontalDivider()
        }
    }
}
