// The start (README): `mvn test -Dtest=AppStart` runs the app under Robolectric, its host, with the
// stand-ins serving the vehicle data file (robolectric.properties: a 1280×720 landscape display), prints the text of each page and writes its screenshot to target/start.
package dev.veldania.host

import dev.veldania.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val file = File(System.getProperty("vehicle.data") ?: "stubs/vehicle-data.properties")
        val data = VehicleData(file)
        val app = RuntimeEnvironment.getApplication()
        AndroidHost.install(app, data.carInfo(), data.rvc())
        listOf("com.example.music" to "音乐", "com.example.navigation" to "导航", "com.example.video" to "视频")
            .forEach { (pkg, label) -> AndroidHost.installLauncherApp(app, pkg, label) }
        println("A8L调度中心 under Robolectric; vehicle data from ${file.path}")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Screen(activity)
        screen.advance(6_000)
        var count = 0
        fun show(name: String) {
            screen.advance(1_500)
            println("\n==== $name ====")
            screen.texts().forEach(::println)
            screen.screenshot(File("target/start/%02d-%s.png".format(++count, name)))
        }
        show("车辆")
        screen.click("驾驶"); show("驾驶-提醒")
        for ((shortcut, tab) in listOf("全部车辆状态" to "车辆状态", "车内传声" to "无麦传声", "行程记录" to "行车曲线", "应用与音乐" to "工具")) {
            screen.click("车辆"); screen.click(shortcut); show("驾驶-$tab")
        }
        for (page in listOf("全景", "接口", "显示", "分屏")) { screen.click(page); show(page) }
        // The ADB activation: the user runs AdbSplitCommand's command, which starts the backend in the shell.
        screen.click("ADB"); screen.advance(500)
        println("\nADB activation accepted: ${AndroidHost.ShellProcess().activate(app)}")
        screen.click("重新连接"); show("分屏-ADB")
        println("\nscreenshots in target/start")
    }
}
