package dev.veldania

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import dev.veldania.ui.LunarDate
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

class DisplayAndHeaderTest : AppTest() {
    /**
     * Destroys the activity and builds a new one. The application stays, so only what was saved
     * outside the activity survives.
     */
    private fun restart() {
        activity.pause().stop().destroy()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen = dev.veldania.host.Screen(activity.get())
        screen.advance(2_000)
        screen.click("显示")
    }

    @Test
    fun displayFiguresAndAChosenPresetOrImageStayChosenAfterARestart() {
        launch()
        screen.click("显示")
        assertTrue(screen.shows("Resolution · 实际 View canvas") && screen.shows("1280 × 720 px"))
        screen.click("淡蓝背景")
        restart()
        assertTrue(screen.shows("当前：淡蓝背景"))

        // A real 4 × 3 PNG, so decoding the chosen image succeeds.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val picture = Uri.parse("content://media.documents/image/7")
        // The resolver serves those bytes for this URI, as for a document picked by the user.
        shadowOf(app.contentResolver).registerInputStreamSupplier(picture) { ByteArrayInputStream(png) }
        screen.click("选择图片")
        val request = shadowOf(activity.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // Answers the open-document request with RESULT_OK and the URI, as the picker does on
        // success.
        shadowOf(activity.get()).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picture))
        screen.advance(1_000)
        assertTrue(screen.shows("当前：自定义图片 · 已保存在本机设置中"))
        restart()
        assertTrue(screen.shows("当前：自定义图片 · 已保存在本机设置中"))
        screen.click("恢复默认")
        assertTrue(screen.shows("当前：白蓝 · 默认"))
    }

    @Test
    fun aboutDialogOpensAndCloses() {
        launch()
        screen.click("关于软件")
        assertTrue(screen.shows("车云网络"))
        screen.click("知道了")
        assertFalse(screen.shows("车云网络"))
    }

    @Test
    fun lunarDates() {
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
        // Covers a new year's first day, the first day of a leap month, and the thirtieth of a
        // long twelfth month.
        assertEquals("农历 正月初一", LunarDate.format(day.parse("2025-01-29")!!))
        assertEquals("农历 闰二月初一", LunarDate.format(day.parse("2023-03-22")!!))
        assertEquals("农历 腊月三十", LunarDate.format(day.parse("2024-02-09")!!))
        assertEquals("农历 八月二十", LunarDate.format(day.parse("2024-09-22")!!))
    }
}
