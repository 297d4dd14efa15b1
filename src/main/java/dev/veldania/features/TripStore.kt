/*
 * Records trips into one append-only JSON-lines file per trip, holding a start line, one sample
 * line per sample() call and an end line, and publishes progress through a StateFlow. begin()
 * opens the writer, sample() appends a snapshot of the tracked vehicle values, and end() writes
 * the end marker and closes the writer; sample() and end() do nothing while no writer is open. The
 * gate mutex serialises these calls and the folder listing. stats(), series() and exportCsv()
 * reread a finished file without taking the gate.
 */
package dev.veldania.features

import android.content.Context
import android.os.SystemClock
import dev.veldania.data.ValueState
import dev.veldania.data.VehicleValue
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores its trip files in the given directory, which defaults to a trips folder under the app's
 * files directory.
 */
class TripStore(
    context: Context,
    private val directory: File = File(context.filesDir, "trips"),
) {
    /**
     * UI snapshot: points holds at most the last 600 samples of the current trip, while samples
     * counts every written sample.
     */
    data class State(
        val recording: Boolean = false,
        val id: String? = null,
        val started: Long = 0,
        val samples: Long = 0,
        val detail: String = "点击开始行程后持续记录；结束后保存完整曲线",
        val points: List<TripPoint> = emptyList(),
        val files: List<TripFile> = emptyList(),
        val stats: TripStats = TripStats(),
    )

    private val mutable = MutableStateFlow(State())
    val state: StateFlow<State> = mutable.asStateFlow()

    /**
     * Guards writer, startElapsed, accumulator and the file listing; Mutex is not reentrant, so
     * locked code calls refreshLocked() rather than refresh().
     */
    private val gate = Mutex()
    /**
     * Non-null exactly while a trip is being written; it doubles as the recording flag for begin,
     * sample and end.
     */
    private var writer: BufferedWriter? = null
    private var startElapsed = 0L
    /**
     * Replaced with a fresh instance on each begin(), so stats never mix trips.
     */
    private var accumulator = TripAccumulator()
    /**
     * Fixed field order for every sample line and for the CSV columns; a value outside this list
     * is never recorded.
     */
    val keys = listOf(
        "speed",
        "gear",
        "engine",
        "rpm",
        "instantFuel",
        "tripFuelAverage",
        "tripElectricAverage",
        "soc",
        "odometer",
        "torqueRaw",
        "fuel",
        "fuelAverage50",
        "fuelAverageReset",
        "speedAverageReset",
        "speedAverage50",
        "speedAverageTrip",
    )

    init { directory.mkdirs() }

    suspend fun refresh() = withContext(Dispatchers.IO) {
        gate.withLock { refreshLocked() }
    }

    /**
     * Rebuilds the file list from at most 50 .jsonl files, taken in the order given by
     * TripFileNameDescending.
     */
    private fun refreshLocked() {
        val files = directory.listFiles { f -> f.name.endsWith(".jsonl") }.orEmpty()
            .sortedWith(TripFileNameDescending())
            .take(50)
            .mapNotNull { file ->
                runCatching {
                    var first: JSONObject? = null
                    var ended = false
                    // Lines that fail to parse are skipped, so a partly written last line does not
                    // drop the whole file.
                    file.forEachLine { line ->
                        val obj = runCatching { JSONObject(line) }.getOrNull() ?: return@forEachLine
                        if (first == null) first = obj
                        if (obj.optString("type") == "end") {
                            // The last end line decides; a file whose last end line says
                            // interrupted, or that has no end line, is reported as not ended.
                            ended = obj.optString("status") == "complete"
                        }
                    }
                    // A file with no parseable line, or whose first line lacks started, throws
                    // here and runCatching leaves it out of the list.
                    TripFile(file.name, first!!.getLong("started"), ended)
                }.getOrNull()
            }
        mutable.value = mutable.value.copy(files = files)
    }

    suspend fun begin() = withContext(Dispatchers.IO) {
        gate.withLock {
            // A second begin() while recording is ignored rather than opening a second file.
            if (writer != null) return@withLock
            val now = System.currentTimeMillis()
            // Names look like 123-<random UUID>.jsonl, which is the pattern that file() accepts
            // later.
            val name = "$now-${UUID.randomUUID()}.jsonl"
            val file = File(directory, name)
            val next = BufferedWriter(OutputStreamWriter(file.outputStream(), Charsets.UTF_8), 8192)
            // If the start line cannot be written, the stream is closed and the error rethrown;
            // writer stays null, so state is unchanged.
            try {
                next.appendLine(JSONObject().put("type", "start").put("schema", 1).put("started", now).toString())
                next.flush()
            } catch (e: Exception) {
                runCatching { next.close() }
                throw e
            }
            writer = next
            // elapsedMs is measured on the monotonic clock, so changes to the wall clock do not
            // bend the time axis.
            startElapsed = SystemClock.elapsedRealtime()
            accumulator = TripAccumulator()
            mutable.value = mutable.value.copy(
                recording = true,
                id = name,
                started = now,
                samples = 0,
                points = emptyList(),
                stats = TripStats(),
                detail = "记录中 · 每秒保存，缺失数据保留断点",
            )
        }
    }

    suspend fun sample(values: Map<String, VehicleValue>) = withContext(Dispatchers.IO) {
        gate.withLock {
            val active = writer ?: return@withLock
            val now = SystemClock.elapsedRealtime()
            val fields = JSONObject()
            val plotFields = linkedMapOf<String, Double?>()
            keys.forEach { key ->
                val value = values[key]
                // A value is fresh only if it was checked 0 to 6000 ms ago on the elapsed-realtime
                // clock; with now 10000 and checkedAt 3500 the age is 6500, so the field is
                // written as MISSING.
                val fresh = value != null && value.checkedAt > 0 && now - value.checkedAt in 0..6000
                val supported = fresh && value!!.state in listOf(ValueState.VALID, ValueState.REFERENCE)
                val plotValue = if (supported) {
                    // Text that does not parse as a finite number keeps its value string in the
                    // file, but number and the plot point become null.
                    value!!.value.toDoubleOrNull()?.takeIf { it.isFinite() }
                } else null
                plotFields[key] = plotValue
                fields.put(
                    key,
                    JSONObject()
                        .put("value", if (supported) value!!.value else JSONObject.NULL)
                        .put("number", plotValue ?: JSONObject.NULL)
                        .put("unit", value?.unit.orEmpty())
                        .put("state", if (fresh) value!!.state.name else "MISSING")
                        .put("raw", JSONArray(value?.raw.orEmpty())),
                )
            }
            val elapsed = now - startElapsed
            active.appendLine(
                JSONObject()
                    .put("type", "sample")
                    .put("elapsedMs", elapsed)
                    .put("time", System.currentTimeMillis())
                    .put("fields", fields)
                    .toString(),
            )
            // Flushed after every sample, so a crash loses at most the line being written.
            active.flush()
            val point = TripPoint(elapsed, plotFields)
            accumulator.add(point)
            mutable.value = mutable.value.copy(
                samples = mutable.value.samples + 1,
                points = (mutable.value.points + point).takeLast(600),
                stats = accumulator.result(),
            )
        }
    }

    /**
     * complete = false writes status interrupted, which refreshLocked later reports as not ended.
     */
    suspend fun end(complete: Boolean = true) = withContext(Dispatchers.IO) {
        gate.withLock {
            val active = writer ?: return@withLock
            try {
                active.appendLine(
                    JSONObject()
                        .put("type", "end")
                        .put("ended", System.currentTimeMillis())
                        .put("status", if (complete) "complete" else "interrupted")
                        .toString(),
                )
                active.flush()
            } catch (e: Throwable) {
                writer = null
                runCatching { active.close() }
                mutable.value = mutable.value.copy(recording = false, detail = "结束标记写入失败，现有记录可能不完整")
                throw e
            }
            writer = null
            runCatching { active.close() }
            mutable.value = mutable.value.copy(
                recording = false,
                detail = if (complete) "行程已保存" else "记录中断，已保留现有样本",
            )
            // Called directly because the gate is already held; refresh() here would suspend
            // forever.
            refreshLocked()
        }
    }

    fun file(id: String): File {
        // Only digit-hyphen-hex names pass, so an id with slashes or dots cannot reach outside the
        // directory; anything else throws IllegalArgumentException.
        require(id.matches(Regex("[0-9]+-[0-9a-f-]+\\.jsonl")))
        return File(directory, id)
    }

    /**
     * Runs TripSeriesReader, built from this store, key and id, as the block on the IO dispatcher.
     */
    suspend fun series(id: String, key: String): List<TripPoint> =
        withContext(Dispatchers.IO, TripSeriesReader(this, key, id))

    fun error(message: String) { mutable.value = mutable.value.copy(detail = message) }

    /**
     * Replays every sample line through a new accumulator; a missing or non-finite number becomes
     * null for that key.
     */
    suspend fun stats(id: String): TripStats = withContext(Dispatchers.IO) {
        val trip = TripAccumulator()
        file(id).forEachLine { line ->
            val obj = runCatching { JSONObject(line) }.getOrNull() ?: return@forEachLine
            if (obj.optString("type") != "sample") return@forEachLine
            val fields = obj.optJSONObject("fields")
            trip.add(TripPoint(
                obj.optLong("elapsedMs"),
                keys.associateWith { key ->
                    fields?.optJSONObject(key)?.optDouble("number", Double.NaN)?.takeIf { it.isFinite() }
                },
            ))
        }
        trip.result()
    }

    suspend fun delete(id: String) = withContext(Dispatchers.IO) {
        gate.withLock {
            // Refuses to delete the file currently being written; both checks throw
            // IllegalStateException.
            check(!(mutable.value.recording && mutable.value.id == id)) { "请先结束行程" }
            check(file(id).delete()) { "未能删除行程" }
            refreshLocked()
        }
    }

    suspend fun exportCsv(id: String, output: OutputStream) = withContext(Dispatchers.IO) {
        check(!(mutable.value.recording && mutable.value.id == id)) { "请先结束行程再导出" }
        val out = BufferedWriter(OutputStreamWriter(output, Charsets.UTF_8), 8192)
        // Header is elapsed_ms, time_ms, then a value column and a _state column for each key, in
        // keys order.
        out.appendLine((listOf("elapsed_ms", "time_ms") + keys.flatMap { listOf(it, "${it}_state") }).joinToString(","))
        file(id).forEachLine { line ->
            val obj = runCatching { JSONObject(line) }.getOrNull() ?: return@forEachLine
            if (obj.optString("type") != "sample") return@forEachLine
            val fields = obj.optJSONObject("fields")
            val row = keys.flatMap { key ->
                val field = fields?.optJSONObject(key)
                listOf(
                    field?.optDouble("number", Double.NaN)?.takeIf { it.isFinite() }?.toString().orEmpty(),
                    field?.optString("state").orEmpty().takeIf { it.matches(Regex("[A-Z_]+")) } ?: "MISSING",
                )
            }
            out.appendLine((listOf(obj.optLong("elapsedMs").toString(), obj.optLong("time").toString()) + row)
                .joinToString(","))
        }
        // Flushes but does not close, leaving the output stream to the caller.
        out.flush()
    }
}
