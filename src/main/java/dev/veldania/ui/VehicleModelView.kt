/*
 * Shows a vehicle model that turns door readings into open, closed or unknown flags and passes
 * them to a NativeCarView embedded through AndroidView, with a flattened shadow drawn beneath it.
 * The native view is active only while the lifecycle is at least RESUMED. A DisposableEffect keyed
 * on the lifecycle and on the view instance saved by the factory keeps that flag up to date. If
 * the native view reports failure through its callback, failed becomes true and a static image
 * replaces both the shadow and the 3D view. carAnimationTime turns a progress fraction into a time
 * that stays inside an animation's length.
 */
package dev.veldania.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.veldania.R
import dev.veldania.data.ValueState
import dev.veldania.data.VehicleValue

/**
 * linkedMapOf keeps insertion order, so the doors map and its values are iterated front-left,
 * front-right, rear-left, rear-right.
 */
internal val doorAnimations = linkedMapOf(
    "doorFL" to "open_lf_door",
    "doorFR" to "open_rf_door",
    "doorRL" to "open_lr_door",
    "doorRR" to "open_rr_door",
)

@Composable
fun VehicleModelView(
    values: Map<String, VehicleValue>,
    modifier: Modifier = Modifier,
) {
    var failed by remember { mutableStateOf(false) }
    var nativeView by remember { mutableStateOf<NativeCarView?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Only VALID readings are read, and only the listed texts map to true or false. A missing key,
    // any other state or unrecognized text gives null, meaning unknown rather than closed.
    val doors = doorAnimations.keys.associateWith { key ->
        val value = values[key]?.takeIf { it.state == ValueState.VALID }?.value
        when (value) {
            "开启", "打开", "已打开" -> true
            "关闭", "已关闭" -> false
            else -> null
        }
    }

    // Keying on nativeView reruns this effect once the factory stores the view. Before that, view
    // is null and both the initial assignment and the observer do nothing.
    DisposableEffect(lifecycle, nativeView) {
        val view = nativeView
        view?.active = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        // Each event rereads currentState instead of inspecting the event, so any transition lands
        // on the correct flag.
        val observer = LifecycleEventObserver { _, _ ->
            view?.active = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            view?.active = false
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        if (failed) {
            Image(
                painter = painterResource(R.drawable.fulwin_a8l_black),
                contentDescription = "风云 A8L 黑色车身",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        if (!failed) {
            Canvas(Modifier.fillMaxSize()) {
                // The shadow sits at 70% of the height. For example, a 400 by 300 canvas gives
                // center (200, 210) and radius 96.
                val center = Offset(size.width * 0.50f, size.height * 0.70f)
                val radius = size.width * 0.24f
                // Vertically flattened radial gradient used as a ground shadow
                withTransform({ scale(1.0f, 0.20f, center) }) {
                    // The vertical scale of 0.20 about center squashes that radius-96 circle into
                    // an ellipse 192 wide and about 38 tall.
                    drawCircle(
                        brush = Brush.radialGradient(listOf(Color(0x260C2238), Color.Transparent), center, radius),
                        radius = radius,
                        center = center,
                    )
                }
            }
        }
        if (!failed) {
            // The factory stores the view in state, which restarts the effect above. The failure
            // callback sets failed, which drops this AndroidView, and onRelease then clears
            // nativeView. update reassigns doors on each recomposition.
            AndroidView(
                factory = { context ->
                    NativeCarView(context) { failed = true }.also { nativeView = it }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.active = false; nativeView = null },
                update = { it.doors = doors },
            )
        }
        Text(
            text = when {
                failed -> "3D 渲染不可用 · 已恢复车图"
                // If even one door is unknown, the label says so instead of claiming all four are
                // in sync.
                doors.values.any { it == null } -> "本地 3D 车模 · 未确认的门窗状态以右侧为准"
                else -> "本地 3D 车模 · 四门状态同步"
            },
            modifier = Modifier.align(Alignment.BottomCenter).padding(8.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Progress is clamped to 0..1 and scaled by duration. The result is capped just below duration, so
 * duration 2 and progress 1 give 1.9999, while a zero duration gives 0.
 */
fun carAnimationTime(progress: Float, duration: Float): Float {
    val q = progress.coerceIn(0f, 1f)
    return (q * duration).coerceAtMost((duration - 0.0001f).coerceAtLeast(0f))
}
