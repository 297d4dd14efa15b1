package dev.veldania

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import dev.veldania.ui.TripCsvExport
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TripTest : AppTest() {
    private val trips get() = app.drivingFeatures.trips

    // The system's create-document picker answers with a file.
    private fun export(button: String, file: File): String {
        screen.scrollTo(button)
        screen.click(button)
        // The click must have started an activity for result; the helper answers that request
        // instead of a real picker.
        val request = shadowOf(activity.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        shadowOf(activity.get()).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Lets the app finish writing to the chosen file before it is read.
        screen.advance(500)
        return file.readText()
    }

    @Test
    fun aRecordedMinuteIsSavedWithItsCurveSummaryComparisonExportsAndDelete() {
        launch()
        screen.click("行程记录")
        screen.click("开始行程")
        val recording = trips.state.value.id!!
        val context = activity.get()
        val refused = mutableStateOf("")
        // Exporting the trip that is still being recorded must fail and write its reason into the
        // refused state.
        runBlocking { TripCsvExport(context, Uri.fromFile(File(context.cacheDir, "x.csv")), app.drivingFeatures, recording, refused).invoke(this) }
        assertEquals("CSV导出失败：请先结束行程再导出", refused.value)
        // The speed goes from 0 to 118 km/h over 60 s. The odometer bytes 0,0,48,57 read 12345 km
        // and rise by one every 20 s, to 12347. The SOC falls from 78 to 76.
        for (second in 0 until 60) {
            set("speed", 0, second * 2)
            set("odometer", 0, 0, 48, 57 + second / 20)
            set("soc", 78 - second / 20)
            screen.advance(1_000)
        }
        screen.advance(3_000)
        assertTrue(app.tripRunning)
        screen.click("结束行程")
        screen.advance(500)
        assertFalse(app.tripRunning)
        val stats = trips.state.value.stats
        assertTrue(stats.samples >= 60 && stats.maxKph!! >= 110.0)
        // 12347 − 12345 = 2 km from the odometer, and 76 − 78 = −2 for the SOC.
        assertEquals(2.0, stats.odometerKm!!, 0.0)
        assertEquals(-2.0, stats.socChange!!, 0.0)
        assertTrue(stats.estimatedKm!! > 0.5)
        screen.scrollTo("已结束")
        assertTrue(screen.shows("已结束"))

        screen.scrollTo("查看曲线")
        screen.click("查看曲线")
        screen.advance(500)
        screen.scrollTo("完整行程曲线")
        // The point count varies, but the minimum is the first speed of 0 and the maximum lies
        // between 100 and 119 km/h.
        assertTrue(screen.texts().any { it.matches(Regex("\\d+ 点 · 最小 0\\.0 · 最大 1[01]\\d\\.0")) })

        screen.click("开始行程")
        set("speed", 0, 20)
        screen.advance(4_000)
        screen.click("结束行程")
        screen.advance(500)
        // The short second trip is saved as a second file.
        assertEquals(2, trips.state.value.files.size)
        screen.scrollTo("设为对照")
        screen.click("设为对照")
        screen.advance(500)
        screen.scrollTo("右列对照")
        assertTrue(screen.texts().any { it.startsWith("右列对照：") })

        // The first listed file is the one the delete below must remove.
        val newest = trips.state.value.files.first()
        val jsonl = export("导出JSONL", File(context.cacheDir, "trip.jsonl"))
        assertTrue(jsonl.lines().first().contains("\"type\":\"start\""))
        val csv = export("导出CSV", File(context.cacheDir, "trip.csv")).lines()
        assertTrue(csv.first().startsWith("elapsed_ms,time_ms,speed,speed_state"))
        assertTrue(csv.size > 3)

        screen.scrollTo("删除")
        screen.click("删除")
        // Delete is pressed twice; only after both presses is one file gone.
        screen.click("删除")
        screen.advance(500)
        assertEquals(1, trips.state.value.files.size)
        // Removing the trip from the list also removes its file on disk.
        assertFalse(trips.file(newest.id).exists())
    }
}
