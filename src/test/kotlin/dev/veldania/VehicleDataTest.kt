package dev.veldania

import android.view.WindowManager
import dev.veldania.data.ValueState
import dev.veldania.host.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VehicleDataTest : AppTest() {
    @Test
    fun startShowsTheDecodedVehicleOnTheFullScreenHomeDashboard() {
        launch()
        // The main activity must keep the display on while it is shown.
        assertTrue(activity.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals("已连接", app.vehicleManager.state.value.phase)
        // Each text passes as the assertion message, so a failure names the missing one.
        for (text in listOf("VIN：LVVDB11B7PD000123", "车外 10.0 °C", "600 km", "62 %", "78 %", "12345 km", "READY", "右前 开启", "右前 已打开", "全部车辆状态")) {
            assertTrue(text, screen.shows(text))
        }
    }

    @Test
    fun pushedChangesShowAndMalformedValuesAreInvalidWithTheirReason() {
        launch()
        set("speed", 0, 87)
        set("gear", 4)
        Thread.sleep(300) // the reader process hands pushes on every 80 ms of real time
        // After the real-time wait, a short clock step lets the UI collect the push.
        screen.advance(40)
        assertEquals("87", values.getValue("speed").value)
        assertTrue(values.getValue("speed").detail.contains("推送"))
        assertTrue(screen.shows("87 km/h") && screen.shows("D"))
        set("doorFR", 7)
        set("soc", 0, 0, 0)
        screen.advance(2_500)
        // Door code 7 is not a known switch value, so the door is INVALID rather than shown.
        assertEquals(ValueState.INVALID, values.getValue("doorFR").state)
        assertTrue(values.getValue("doorFR").detail.startsWith("未确认开关编码"))
        // Three zero bytes do not fit the percentage structure.
        assertTrue(values.getValue("soc").detail.startsWith("百分比范围或结构不符"))
    }

    @Test
    fun carInfoGoneTurnsDisconnectedAndStaleAndReconnectBringsTheValuesBack() {
        launch()
        AndroidHost.kill(app, AndroidHost.carInfoComponent, car)
        screen.advance(300)
        // Within 300 ms every value is marked stale with the disconnection as its reason.
        assertEquals(ValueState.STALE, values.getValue("speed").state)
        assertEquals("CarInfo 服务断开", values.getValue("speed").detail)
        screen.advance(3_000)
        // The link is only reported as not connected after the longer wait.
        assertEquals("车辆 VDBUS 未连接", app.vehicleManager.state.value.phase)
        assertTrue(screen.shows("未连接"))

        car = data.carInfo()
        AndroidHost.serve(app, AndroidHost.carInfoComponent, car)
        screen.click("VDBUS")
        screen.click("重新连接")
        screen.advance(3_000)
        assertEquals("已连接", app.vehicleManager.state.value.phase)
        assertEquals(ValueState.VALID, values.getValue("speed").state)
        screen.click("关闭")
        // Closing the dialog must remove its reconnect button from the screen.
        assertTrue(!screen.shows("重新连接"))
    }

    @Test
    fun interfacePageShowsEachValueAndTheStandardPropertiesUnavailable() {
        launch()
        screen.click("接口")
        assertTrue(screen.shows("speed · VALID · 原始 [0, 0]"))
        assertTrue(screen.shows("已订阅命令变化；定期核对服务缓存"))
        screen.scrollTo("aaosTires")
        // The standard properties cannot be read without android.car.jar, so they stay NO_DATA
        // with that reason.
        assertTrue(screen.texts().any { it.startsWith("aaosTires · NO_DATA") && "android.car.jar unavailable" in it })
        // Takes the part of the detail between " / " and the first "；", which holds the status of
        // the standard range property.
        assertEquals("NO_SERVICE", values.getValue("aaosRange").detail.substringAfter(" / ").substringBefore("；"))
    }

    @Test
    fun vehicleStatusPageGroupsTheValues() {
        launch()
        screen.click("全部车辆状态")
        screen.click("车身")
        assertTrue(screen.shows("主驾车门"))
        assertTrue(screen.shows("尾门状态码"))
        screen.click("仅显示已解释数据")
        // The filter hides raw status codes but keeps fields that have an interpretation.
        assertTrue(!screen.shows("尾门状态码") && screen.shows("右前车窗开度"))
    }
}
