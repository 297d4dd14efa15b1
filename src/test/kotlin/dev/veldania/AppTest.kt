package dev.veldania

import dev.veldania.data.VehicleFields
import dev.veldania.data.VehicleValue
import dev.veldania.host.AndroidHost
import dev.veldania.host.CarInfoStandIn
import dev.veldania.host.RvcStandIn
import dev.veldania.host.Screen
import dev.veldania.host.VehicleData
import java.io.File
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Runs the app as the start does: the stand-ins serving the vehicle data file, MainActivity through its lifecycle. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication() as VeldaNiaApplication
    val data = VehicleData(File("stubs/vehicle-data.properties"))
    /**
     * A var, so a test can serve a fresh one after killing the service.
     */
    var car = data.carInfo()
    val rvc: RvcStandIn = data.rvc()
    lateinit var activity: ActivityController<MainActivity>
    lateinit var screen: Screen
    val values: Map<String, VehicleValue> get() = app.vehicleManager.repository.values.value

    fun launch(carInfo: CarInfoStandIn? = car): Screen {
        // played is shared by all tests; clearing it makes each launch start with no recorded
        // sounds.
        AndroidHost.played.clear()
        AndroidHost.install(app, carInfo, rvc)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen = Screen(activity.get())
        // Time for the first connection, since tests assert "已连接" straight after launch.
        screen.advance(3_000)
        return screen
    }

    /** The car changes one field's raw value. */
    fun set(key: String, vararg raw: Int) = VehicleFields.all.first { it.key == key }.let { car.set(it.module, it.command, raw) }
}
