/*
 * Renders one saved trip from the shared store as a lazy-list card with a timestamp title, a
 * status line and a row of action buttons. Each button only writes this trip's id into a
 * caller-owned state holder, and the two export buttons then also open a launcher. Every button
 * depends on the same recording check.
 */
package dev.veldania.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.veldania.features.TripStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class SavedTripCard(
    private val trip: State<TripStore.State>,
    private val selected: MutableState<String?>,
    private val comparisonId: MutableState<String?>,
    private val export: ManagedActivityResultLauncher<String, Uri?>,
    private val csv: ManagedActivityResultLauncher<String, Uri?>,
    private val exportId: MutableState<String?>,
    private val deleteId: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the store's file list; the card rereads the list on each
        // recomposition instead of caching an entry.
        val file = trip.value.files[index]
        // Date takes the started value as epoch milliseconds, and the title shows month, day and
        // time with no year.
        val s = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(file.started))
        FeatureCard(s) {
            // The status text comes only from the complete flag, so an interrupted trip and one
            // still being recorded look the same here.
            Text(if (file.complete) "已结束" else "中断或仍在记录")
            // Actions stay disabled while this trip is still being recorded
            val saved = !(trip.value.recording && trip.value.id == file.id)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A non-null selected id switches TripCurveCard from live data to this trip's full
                // curve.
                OutlinedButton({ selected.value = file.id }, enabled = saved) { Text("查看曲线") }
                OutlinedButton({ comparisonId.value = file.id }, enabled = saved) { Text("设为对照") }
                // The export id is set before launch, so it already names this trip when the
                // launcher's result comes back; the CSV button shares the same holder.
                OutlinedButton({ exportId.value = file.id; export.launch("行程-${file.started}.jsonl") }, enabled = saved) { Text("导出JSONL") }
                OutlinedButton({ exportId.value = file.id; csv.launch("行程-${file.started}.csv") }, enabled = saved) { Text("导出CSV") }
                // This only records which trip to delete; nothing is removed here.
                OutlinedButton({ deleteId.value = file.id }, enabled = saved) { Text("删除") }
            }
        }
    }
}
