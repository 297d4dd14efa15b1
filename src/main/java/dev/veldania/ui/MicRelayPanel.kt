/*
 * Renders the microphone relay controls as the body of a column: the object holds the feature set,
 * an observed relay state and a permission launcher, and is invoked inside a Column. Reading
 * micState.value makes the panel recompose when the relay state changes. The buttons, slider and
 * switch send user input back to features.mic or to the permission request.
 */
package dev.veldania.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.veldania.features.DrivingFeatures
import dev.veldania.features.MicRelay

/**
 * Because it has a composable function type, an instance can go wherever a ColumnScope content
 * lambda is expected; the body ignores columnScope.
 */
internal class MicRelayPanel(
    private val features: DrivingFeatures,
    private val micState: State<MicRelay.State>,
    private val microphone: ManagedActivityResultLauncher<String, Boolean>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Text("使用车机自带麦克风，将说话声实时播放到车内音响；不保存录音。")
        Text(micState.value.detail)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Starting the relay first asks for the microphone permission
            val startRelay = remember(microphone) {
                    { microphone.launch("android.permission.RECORD_AUDIO") }
                }

            // Start is disabled while the relay reports busy, which blocks repeated permission
            // launches.
            Button(onClick = startRelay, enabled = !micState.value.busy) {
                Text("开始")
            }
            // Stop has no enabled condition, so it stays usable while the relay is busy.
            val stopRelay = remember(features) {
                    { features.mic.stop() }
                }

            OutlinedButton(onClick = stopRelay) {
                Text("停止")
            }
        }
        // Gain is a fraction, and toInt truncates: 0.357 shows as 35.
        val gainPercent = micState.value.gain.times(100f).toInt()
        Text("播放强度 $gainPercent% · 建议从低音量开始")
        val gain = micState.value.gain
        val mic = features.mic
        // The key on mic keeps one listener across recompositions and rebuilds it only when the
        // mic instance changes.
        val onGainChange = remember(mic) {
                MicGainChange(mic)
            }

        // Slider input alone reaches at most 0.6, so the label tops out at 60%.
        Slider(value = gain, onValueChange = onGainChange, valueRange = 0f..0.6f)
        Row(verticalAlignment = Alignment.CenterVertically) {
            val communication = micState.value.communication
            val onCommunicationChange = remember(mic) {
                    MicCommunicationChange(mic)
                }

            Switch(checked = communication, onCheckedChange = onCommunicationChange, enabled = !micState.value.busy)
            Text(if (micState.value.communication) "通话处理模式" else "普通麦克风模式")
        }
        // The lambda lets the indicator read peak when it draws, not only on recomposition.
        val peakProgress = remember(micState) {
                { micState.value.peak }
            }
        LinearProgressIndicator(progress = peakProgress, modifier = Modifier.fillMaxWidth())
        val peakPercent = micState.value.peak.times(100f).toInt()
        val frames = micState.value.frames
        Text("输入峰值 $peakPercent% · 48 kHz / 双声道输出 · 已送出 $frames 帧")
        Text("实际输入：${micState.value.input}\n实际输出：${micState.value.output}\n缓冲欠载：${micState.value.underruns}")
        Text("来电或音频焦点被占用、退出本应用时自动停止。实际延迟与回声效果需车机验证。")
    }
}
