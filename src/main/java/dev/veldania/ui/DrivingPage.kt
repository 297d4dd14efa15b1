/*
 * Builds the driving page for the tab the caller names: vehicle status, the mic relay, or trip
 * curves with saved trips. Any other tab shows the reminder panel. Trip-tab state lives in
 * remembered holders passed by reference to the card functions, so a saved-trip card can set the
 * selected, comparison, export or delete id and this page reacts. Loading a saved trip's series
 * and stats runs in effects keyed on those ids. Begin, end, export and delete run in coroutines
 * from the page's scope and report errors through message.
 */
package dev.veldania.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.veldania.VeldaNiaApplication
import dev.veldania.data.VehicleDataManager
import dev.veldania.features.TripPoint
import dev.veldania.features.TripStats
import kotlinx.coroutines.launch

// The 驾驶 page: the panel of the tab that the home shortcuts open; reminders otherwise.
@Composable
fun DrivingPage(manager: VehicleDataManager, tab: String) {
    val context = LocalContext.current
    // The features object comes from the application, not from this composition, so trip, mic and
    // alert state is shared with it.
    val features = (context.applicationContext as VeldaNiaApplication).drivingFeatures
    val values by manager.repository.values.collectAsStateWithLifecycle()
    val micState = features.mic.state.collectAsStateWithLifecycle()
    val trip = features.trips.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<String?>(null) }
    val comparisonId = remember { mutableStateOf<String?>(null) }
    val exportId = remember { mutableStateOf<String?>(null) }
    val deleteId = remember { mutableStateOf<String?>(null) }
    val metric = remember { mutableStateOf("speed") }
    val history = remember { mutableStateOf(emptyList<TripPoint>()) }
    // derivedStateOf tracks trip.value.points, so readers of live recompose only when the point
    // list changes.
    val live = remember { androidx.compose.runtime.derivedStateOf { trip.value.points } }
    // linkedMapOf keeps insertion order, so iterating the metrics yields them in this order.
    val metrics = remember { linkedMapOf("speed" to "车速", "soc" to "电量", "fuel" to "燃油", "rpm" to "转速", "instantFuel" to "瞬时油耗", "odometer" to "总里程") }
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { features.mic.start() }
    // Both export launchers read exportId when the file picker returns. Nothing is written when
    // the picker returns a null uri or no trip id was set.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/jsonl")) { uri ->
        val id = exportId.value
        if (uri != null && id != null) scope.launch(block = TripFileExport(id, context, uri, trip, features, message))
    }
    val csv = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        val id = exportId.value
        if (uri != null && id != null) scope.launch(block = TripCsvExport(context, uri, features, id, message))
    }
    LaunchedEffect(selected.value, metric.value) {
        // Reloads when the selection or the metric changes. A read failure gives an empty series,
        // and no selection clears it.
        history.value = selected.value?.let { id -> runCatching { features.trips.series(id, metric.value) }.getOrDefault(emptyList()) }.orEmpty()
    }
    // Recomputed in a coroutine when its id changes. A failed load or a null id sets null.
    val selectedStats by produceState<TripStats?>(null, selected.value) { value = selected.value?.let { runCatching { features.trips.stats(it) }.getOrNull() } }
    val comparison by produceState<TripStats?>(null, comparisonId.value) { value = comparisonId.value?.let { runCatching { features.trips.stats(it) }.getOrNull() } }

    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        when (tab) {
            "车辆状态" -> item { VehicleStatusPanel(values) }
            "无麦传声" -> item { FeatureCard("无麦传声") { MicRelayPanel(features, micState, microphone)(this) } }
            "行车曲线" -> {
                item {
                    FeatureCard("行程记录") {
                        Text(trip.value.detail)
                        Text("本次样本 ${trip.value.samples}")
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // begin and end run in coroutines, and any failure goes into message
                            // instead of propagating.
                            Button({ scope.launch { runCatching { features.trips.begin() }.onFailure { message.value = "开始失败：${it.message}" } } }, enabled = !trip.value.recording) { Text("开始行程") }
                            OutlinedButton({ scope.launch { runCatching { features.trips.end() }.onFailure { message.value = "结束失败：${it.message}" } } }, enabled = trip.value.recording) { Text("结束行程") }
                            // Clearing the selection makes the summary below show the live trip
                            // again.
                            if (selected.value != null) OutlinedButton({ selected.value = null }) { Text("返回实时曲线") }
                        }
                        if (message.value.isNotEmpty()) Text(message.value)
                    }
                }
                item { TripCurveCard(selected, metrics, metric, live, history)(this) }
                item {
                    val compared = trip.value.files.firstOrNull { it.id == comparisonId.value }
                    // With nothing selected the summary uses the live trip's stats, otherwise the
                    // loaded ones, and a missing value falls back to an empty TripStats. The
                    // comparison label is the compared trip's start time formatted as MM-dd HH:mm,
                    // or empty when no comparison is set.
                    TripSummaryPanel(
                        if (selected.value == null) "本次行程" else "所选行程",
                        (if (selected.value == null) trip.value.stats else selectedStats) ?: TripStats(),
                        comparison,
                        compared?.let { java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.getDefault()).format(java.util.Date(it.started)) }.orEmpty(),
                    )
                }
                // One card per saved file, given its list index. The cards share the state holders
                // they may set.
                items(trip.value.files.size) { SavedTripCard(trip, selected, comparisonId, export, csv, exportId, deleteId)(this, it) }
            }
            else -> item { ReminderPanel(features) }
        }
    }

    // A non-null deleteId shows the confirmation. Every dismissal path clears it first, so the
    // dialog closes before the delete finishes.
    deleteId.value?.let { id ->
        AlertDialog(
            onDismissRequest = { deleteId.value = null },
            confirmButton = {
                TextButton({
                    deleteId.value = null
                    scope.launch {
                        runCatching { features.trips.delete(id) }.onSuccess {
                            // After a successful delete, a selection or comparison pointing at the
                            // deleted trip is dropped, so the page stops loading it.
                            if (selected.value == id) selected.value = null
                            if (comparisonId.value == id) comparisonId.value = null
                            message.value = "行程已删除"
                        }.onFailure { message.value = "删除失败：${it.message}" }
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton({ deleteId.value = null }) { Text("取消") } },
            title = { Text("删除行程") },
            text = { Text("删除后无法恢复。") },
        )
    }
}
