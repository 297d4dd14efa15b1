/*
 * UI tests of the split-screen page. Two launcher apps are installed as the head unit would have
 * them. The first test runs without any backend and checks the app list and the refusal of one app
 * on both sides. The second offers a ShellProcess backend through ADB activation and reconnects.
 * It then enables the freeform setting, applies a layout and restores the setting. The backend
 * accepted by AdbSplitConnection lives outside the test instance, so it is cleared after every
 * test.
 */
package dev.veldania

import android.provider.Settings
import dev.veldania.host.AndroidHost
import dev.veldania.split.bridge.AdbSplitConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SplitTest : AppTest() {
    private val backend = AndroidHost.ShellProcess()
    /**
     * A getter, so every check reads the split manager's latest state.
     */
    private val split get() = app.splitManager.state.value

    @After
    fun endShell() = AdbSplitConnection.clear(backend)

    private fun open() {
        listOf("com.example.navigation" to "导航", "com.example.video" to "视频").forEach { (pkg, label) -> AndroidHost.installLauncherApp(app, pkg, label) }
        launch()
        screen.click("分屏")
        // Gives the page time to load the installed launcher apps before they are checked.
        screen.advance(1_000)
    }

    @Test
    fun withoutShizukuTheAppsAreListedAndTheSameAppTwiceIsRefused() {
        open()
        assertEquals(listOf("导航", "视频"), split.apps.map { it.label })
        assertTrue(screen.shows("Shizuku 未运行"))
        screen.click("导航")
        screen.click("导航", 1) // the right side: the same app
        screen.click("应用分屏")
        assertEquals("检查未通过", split.phase)
        assertEquals("请选择两个有效、不同的应用", split.detail)
    }

    @Test
    fun theAdbBackendIsAcceptedOnceAndRunsTheSettingsAndLayout() {
        open()
        screen.click("ADB")
        screen.advance(1_000)
        assertEquals("IllegalStateException: 请在电脑执行 ADB 激活命令", split.detail)
        assertTrue(backend.activate(app))
        // Only the first activation is accepted; a second backend offered afterwards is refused.
        assertFalse(AndroidHost.ShellProcess().activate(app))
        screen.click("重新连接")
        screen.advance(1_000)
        assertTrue(split.connected)
        assertTrue(split.diagnostics.startsWith("激活方式：直接 ADB"))
        // The app itself lacks WRITE_SECURE_SETTINGS, while the backend runs under the shell uid,
        // which AndroidHost.install granted it.
        assertTrue("android.permission.WRITE_SECURE_SETTINGS: App=false; Backend=true" in split.diagnostics)
        // The setting starts unset; the restore at the end must bring back exactly this null.
        assertTrue("enable_freeform_support=null" in split.diagnostics)

        screen.scrollTo("启用自由窗口")
        screen.click("启用自由窗口")
        screen.advance(1_000)
        assertEquals("1", Settings.Global.getString(app.contentResolver, "enable_freeform_support"))
        assertTrue(split.freeformEnabled && split.canRestore)

        val apps = split.apps.map { it.component }
        // Calls apply directly, with the target area measured from the activity's decor view.
        app.splitManager.apply(apps[0], apps[1], 0.5f, activity.get().let { dev.veldania.split.display.DisplayInfoTracker(it, it.window.decorView).targetArea() })
        screen.advance(1_000)
        // The layout does not complete here. The check is that the manager reports this and puts
        // the chosen tasks back to full screen.
        assertEquals("操作未完成", split.phase)
        assertTrue(split.detail, split.detail.endsWith("；已恢复所选任务全屏"))

        screen.scrollTo("恢复系统设置")
        screen.click("恢复系统设置")
        screen.advance(1_000)
        assertEquals("自由窗口设置已恢复为 null", split.detail)
        // The restore deletes the setting rather than writing a value, because it was null before.
        assertEquals(null, Settings.Global.getString(app.contentResolver, "enable_freeform_support"))
    }
}
