package dev.veldania

import dev.veldania.features.AlertChannel
import dev.veldania.features.DrivingFeatures
import dev.veldania.host.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

class DrivingFeaturesTest : AppTest() {
    @Test
    fun eachEnabledChannelPlaysOncePerStableChangeAndTheSwitchesAreKept() {
        launch()
        screen.click("驾驶")
        assertEquals(emptyList<Int>(), AndroidHost.played) // the first connection is only the baseline
        set("doorFR", 0)
        // Raw 0 closes the right front door, which the data file has open; 4 s is enough for the
        // change to count as stable.
        screen.advance(4_000)
        assertEquals(listOf(R.raw.alert_door_fr_close), AndroidHost.played)

        // This switches the D-gear channel off, so gear raw 4 below plays nothing.
        screen.click("D · 前进挡")
        set("gear", 4)
        screen.advance(4_000)
        assertEquals(listOf(R.raw.alert_door_fr_close), AndroidHost.played)
        // A fresh DrivingFeatures still sees the switch off, so the choice is kept.
        assertFalse(AlertChannel.GEAR_D in DrivingFeatures(app, app.vehicleManager).voice.value.options.enabled)

        screen.click("测试可用语音")
        screen.advance(1_000)
        assertEquals(R.raw.alert_test, AndroidHost.played.last())
        assertEquals("最近播报：测试语音", app.drivingFeatures.voice.value.detail)
    }

    @Test
    fun nothingPlaysInTheBackgroundWithoutATrip() {
        launch()
        // Backgrounded with no trip running, a door change must stay silent.
        activity.pause().stop()
        set("doorRL", 1)
        screen.advance(4_000)
        assertEquals(emptyList<Int>(), AndroidHost.played)
    }

    @Test
    fun speedHeldAboveTheLimitAddsOneSpokenReminderUntilCleared() {
        launch()
        screen.click("驾驶")
        screen.click("超过设定车速")
        screen.advance(1_500) // a changed rule first takes its baseline
        set("speed", 0, 130)
        screen.advance(8_000)
        // the right front door is open in the data file: moving with it open is a reminder too
        val said = listOf("车速超过设定的120公里每小时", "车辆正在移动，请检查车门是否关好")
        // Events are listed newest first, while the speech queue is oldest first.
        assertEquals(said.reversed(), app.drivingFeatures.events.value.map { it.text })
        assertEquals(said, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
        // Another 30 s with the speed still high adds no event.
        screen.advance(30_000)
        assertEquals(2, app.drivingFeatures.events.value.size)
        screen.scrollTo("清空提醒记录")
        screen.click("清空提醒记录")
        assertTrue(app.drivingFeatures.events.value.isEmpty())
        assertTrue(screen.shows("暂无提醒"))
    }
}
