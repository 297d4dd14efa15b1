package dev.veldania

import dev.veldania.bridge.AvmAccess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AvmTest : AppTest() {
    @Test
    fun statusAndInventoryChecksThenOpeningOnlyWhenParked() {
        launch()
        screen.click("全景")
        screen.advance(2_000)
        assertTrue(screen.shows("RVC 控制接口已连接"))
        assertTrue(screen.shows("全景窗口：隐藏（1）") && screen.shows("倒车状态：空闲（1）"))

        screen.click("检查四路")
        screen.advance(2_000)
        screen.scrollTo("四路嵌入：尚无已验证取帧 ABI")
        assertTrue(screen.shows("/dev/video55: "))

        set("speed", 0, 30)
        screen.advance(2_500)
        // Raw speed [0, 30] set above is not 0 km/h, so this open is refused and the FLOATING
        // entry stays 1.
        screen.scrollTo("打开原厂全景")
        screen.click("打开原厂全景")
        screen.advance(2_000)
        app.vehicleManager.avmState.value.action.let { assertTrue(it, it.startsWith("打开未确认") && "需有效的车速0 km/h与P挡；当前 speed=[0, 30]" in it) }
        assertEquals(1, rvc.statuses[AvmAccess.FLOATING])

        set("speed", 0, 0)
        screen.advance(2_500)
        screen.click("打开原厂全景")
        screen.advance(2_000)
        // Only the parked attempt changes rvc.statuses for FLOATING, from 1 to 2.
        assertEquals(2, rvc.statuses[AvmAccess.FLOATING])
        screen.scrollTo("已发送打开原厂全景请求；请观察原车画面，发送成功不等于已有四路图像")
        assertTrue(screen.shows("已发送打开原厂全景请求；请观察原车画面，发送成功不等于已有四路图像"))
        assertTrue("全景窗口：全屏（2）" in app.vehicleManager.avmState.value.statuses)
    }
}
