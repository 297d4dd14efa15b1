/*
 * Acts as a suspending action that runs the CSV export on the IO dispatcher, then turns either
 * success or any non-cancellation exception into one message string. The string is written to the
 * shared MutableState only after the IO block returns.
 */
package dev.veldania.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import dev.veldania.features.DrivingFeatures
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Writes the trip's CSV to the chosen document and reports the outcome in the page message.
internal class TripCsvExport(
    private val context: Context,
    private val uri: Uri,
    private val features: DrivingFeatures,
    private val id: String,
    private val message: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val text = try {
            // A null output stream from the resolver becomes an error via error(), so it reports
            // like any other failure, and use closes the stream even if exportCsv throws.
            withContext(Dispatchers.IO) { context.contentResolver.openOutputStream(uri)?.use { features.trips.exportCsv(id, it) } ?: error("无法写入所选文件") }
            "CSV已导出（数值与质量状态）"
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the coroutine instead of being reported as an export
            // failure by the broader catch below.
            throw e
        } catch (e: Exception) {
            "CSV导出失败：${e.message}"
        }
        message.value = text
    }
}
