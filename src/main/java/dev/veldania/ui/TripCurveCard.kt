/*
 * Shows the trip chart in a card whose title depends on whether a saved trip is selected. All
 * state holders pass through to TripCurveContent, which is built on each recomposition and invoked
 * with the card's content scope as receiver.
 */
package dev.veldania.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import dev.veldania.features.TripPoint

internal class TripCurveCard(
    private val selected: MutableState<String?>,
    private val metrics: LinkedHashMap<String, String>,
    private val metric: MutableState<String>,
    private val live: State<List<TripPoint>>,
    private val history: MutableState<List<TripPoint>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Without a selected trip the chart shows live data, otherwise the whole saved trip
        FeatureCard(
            if (selected.value == null) "实时曲线 · 最近10分钟" else "完整行程曲线"
        ) { TripCurveContent(metrics, selected, metric, live, history)(this) }
    }
}
