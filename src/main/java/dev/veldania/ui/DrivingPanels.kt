/*
 * Compose panels that show driving-feature state and send the user's choices back to it.
 * ReminderPanel collects four flows from DrivingFeatures and draws every switch from that
 * collected state. Each toggle or slider change goes back through configureChannel or
 * configureRules, so a control only changes after the feature publishes new state.
 * TripSummaryPanel formats one TripStats, and optionally a second one beside it. Both columns come
 * from the same row builder, so their rows line up by index.
 */
package dev.veldania.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.veldania.data.ValueState
import dev.veldania.features.AlertChannel
import dev.veldania.features.DrivingFeatures
import dev.veldania.features.TripStats
import java.util.Locale

@Composable
fun ReminderPanel(features: DrivingFeatures) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values pause in the background.
    val voice by features.voice.collectAsStateWithLifecycle()
    val rules by features.options.collectAsStateWithLifecycle()
    val events by features.events.collectAsStateWithLifecycle()
    val values by features.vehicleValues.collectAsStateWithLifecycle()
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        FeatureCard("车辆语音提醒") {
            Text("四门独立提醒", style = MaterialTheme.typography.titleMedium)
            AlertChannel.doors.forEach {
                // There is no local toggle state: the switch reads the enabled set from the voice
                // flow and moves only after configureChannel publishes a new set.
                ReminderSwitch("${it.label} · 开门与关门", it in voice.options.enabled) { value ->
                    features.configureChannel(it, value)
                }
            }
            HorizontalDivider()
            Text("挡位独立提醒", style = MaterialTheme.typography.titleMedium)
            AlertChannel.gears.forEach {
                ReminderSwitch(it.label, it in voice.options.enabled) { value ->
                    features.configureChannel(it, value)
                }
            }
            Text("右前门、左后门、右后门打开时固定播报：注意后方来车和行人。仅提示挡位变化，不控制换挡。")
            Text(voice.detail)
            OutlinedButton(onClick = { features.speak() }) { Text("测试可用语音") }
            Text("车门与挡位使用内置离线语音。首次连接、恢复连接与刚开启开关时保持静默，之后稳定变化才播报。提醒在应用前台或记录行程期间生效。")
        }
        FeatureCard("辅助驾驶语音提示") {
            AlertChannel.assistance.forEach { channel ->
                ReminderSwitch(channel.label, channel in voice.options.enabled) {
                    features.configureChannel(channel, it)
                }
                // The notice text is shown only when the field exists and its state is VALID; a
                // missing or invalid field shows "--".
                val value = values[channel.field]
                    ?.takeIf { it.state == ValueState.VALID }
                    ?.value ?: "--"
                Text("原厂通知：$value", style = MaterialTheme.typography.bodySmall)
            }
            Text("根据原厂仪表通知出现时播报；通知消失不代表系统退出。模式切换也不代表辅助驾驶已激活。")
            Text("车道居中：尚未确认独立运行状态接口，暂不播报。")
        }
        FeatureCard("自定义状态提醒") {
            // Each change copies the rules snapshot from this composition with one field replaced,
            // then hands the whole object to configureRules.
            ReminderSwitch("超过设定车速", rules.speeding) {
                features.configureRules(rules.copy(speeding = it))
            }
            // The slider is disabled while its switch is off, but its threshold value is kept.
            ThresholdSlider("车速阈值", rules.speedLimit, 30..150, "km/h", rules.speeding) {
                features.configureRules(rules.copy(speedLimit = it))
            }
            ReminderSwitch("剩余燃油偏低", rules.lowFuel) {
                features.configureRules(rules.copy(lowFuel = it))
            }
            ThresholdSlider("燃油阈值", rules.fuelLimit, 5..40, "%", rules.lowFuel) {
                features.configureRules(rules.copy(fuelLimit = it))
            }
            ReminderSwitch("动力电池电量偏低", rules.lowSoc) {
                features.configureRules(rules.copy(lowSoc = it))
            }
            ThresholdSlider("电量阈值", rules.socLimit, 5..50, "%", rules.lowSoc) {
                features.configureRules(rules.copy(socLimit = it))
            }
            ReminderSwitch("移动车辆的车门未关", rules.movingDoor) {
                features.configureRules(rules.copy(movingDoor = it))
            }
            Text("首次连接、恢复连接或修改规则时只建立基线；之后跨越阈值且持续2秒才提醒。同类提醒间隔至少60秒，数据过期时停止判断。燃油参考值会明确提示核对仪表。")
        }
        FeatureCard("本次运行的最近提醒") {
            if (events.isEmpty()) Text("暂无提醒")
            events.forEach {
                // This assumes event times use the elapsedRealtime clock. Negative gaps are
                // clamped to 0, and integer division floors, so 119,999 ms shows as 1 minute. The
                // clock read is not observed state, so the label only changes on some other
                // recomposition.
                val minutes = ((SystemClock.elapsedRealtime() - it.time)
                    .coerceAtLeast(0) / 60_000)
                Text("$minutes 分钟前 · ${it.text}")
            }
            if (events.isNotEmpty()) OutlinedButton(onClick = ClearReminderEvents(features)) { Text("清空提醒记录") }
            Text("最多保留30条，退出进程后清除。")
        }
    }
}

@Composable
private fun ReminderSwitch(title: String, value: Boolean, change: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        // Weight lets long labels wrap while the switch keeps its size.
        Text(title, Modifier.weight(1f))
        Switch(
            checked = value,
            onCheckedChange = change,
            modifier = Modifier.semantics { contentDescription = title }
        )
    }
}

@Composable
private fun ThresholdSlider(
    title: String,
    value: Int,
    range: IntRange,
    unit: String,
    enabled: Boolean,
    change: (Int) -> Unit
) {
    // Keyed on value, so the draft resets when the committed threshold changes from outside.
    // During a drag only the draft moves, and change runs once when the drag finishes.
    val draft = remember(value) { mutableFloatStateOf(value.toFloat()) }
    Text("$title ${draft.floatValue.toInt()} $unit")
    // steps = last - first - 1 gives one stop per integer. For 30..150 that is 119 inner steps and
    // 121 positions, so toInt returns the snapped integer.
    Slider(
        value = draft.floatValue,
        onValueChange = { draft.floatValue = it },
        enabled = enabled,
        valueRange = range.first.toFloat()..range.last.toFloat(),
        steps = range.last - range.first - 1,
        onValueChangeFinished = { change(draft.floatValue.toInt()) }
    )
}

@Composable
fun TripSummaryPanel(
    title: String,
    stats: TripStats,
    comparison: TripStats? = null,
    comparisonTitle: String = ""
) {
    FeatureCard(title) {
        comparison?.let { Text("右列对照：$comparisonTitle") }
        // Both columns are built by the same rows function, so they have the same length and
        // order, and it[index] matches the left row.
        val right = comparison?.let(::rows)
        rows(stats).forEachIndexed { index, (name, left) ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(name, Modifier.weight(1.4f))
                Text(left, Modifier.weight(1f))
                right?.let { Text(it[index].second, Modifier.weight(1f)) }
            }
        }
        Text("仅积分相邻间隔不超过3秒的有效车速；断点不补值。里程、电量首末值可能未覆盖全程，电量下降为负数；不据此推算燃油升数或用电总量。")
    }
}

/**
 * A null value becomes "--". Other values use two decimals in the device locale, so 3.14159 with
 * "km" gives "3.14 km".
 */
private fun number(v: Double?, unit: String) = v?.let { String.format(Locale.getDefault(), "%.2f %s", it, unit) } ?: "--"

/**
 * Hours are not wrapped at 24. For example, 3,725,000 ms gives 1小时 2分 5秒.
 */
private fun time(ms: Long) = "${ms / 3_600_000}小时 ${ms / 60_000 % 60}分 ${ms / 1_000 % 60}秒"

private fun rows(s: TripStats) = listOf(
    "记录时长" to time(s.durationMs),
    "车速有效覆盖" to "${(s.coverage * 100).toInt()}%",
    "有效采样段估算里程" to number(s.estimatedKm, "km"),
    "有效采样段平均车速" to number(s.averageKph, "km/h"),
    "最高已采样车速" to number(s.maxKph, "km/h"),
    "有效采样段移动时长" to time(s.movingMs),
    "仪表总里程首末差" to number(s.odometerKm, "km"),
    "电量首末变化" to number(s.socChange, "百分点")
)
