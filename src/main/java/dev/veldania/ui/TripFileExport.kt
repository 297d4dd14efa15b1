/*
 * Acts as a suspending action that copies the stored trip file byte for byte into a document Uri
 * on the IO dispatcher. It first checks the shared trip state, then maps success or any
 * non-cancellation failure to a message. The message goes into the shared MutableState after the
 * IO block finishes.
 */
package dev.veldania.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.veldania.features.DrivingFeatures
import dev.veldania.features.TripStore
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Copies the recorded trip file to the chosen document and reports the outcome in the page message.
internal class TripFileExport(
    private val id: String,
    private val context: Context,
    private val uri: Uri,
    private val trip: State<TripStore.State>,
    private val features: DrivingFeatures,
    private val message: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val text = try {
            withContext(Dispatchers.IO) {
                // Blocks export only when this same id is still recording; recording of a
                // different trip does not stop the copy, and the check reads the state once at the
                // start.
                if (trip.value.recording && trip.value.id == id) error("请先结束行程再导出")
                // Both streams are closed by use; a null output stream raises an error and shows
                // up as a failure message with its text.
                context.contentResolver.openOutputStream(uri)?.use { output ->
                    FileInputStream(features.trips.file(id)).use { input -> input.copyTo(output) }
                } ?: error("无法写入所选文件")
            }
            "行程已导出"
        } catch (e: CancellationException) {
            // Cancellation passes through so it is not turned into a failure message.
            throw e
        } catch (e: Exception) {
            "导出失败：${e.message}"
        }
        message.value = text
    }
}
