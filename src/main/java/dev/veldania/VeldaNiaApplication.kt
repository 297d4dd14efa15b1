package dev.veldania

import android.app.Application
import dev.veldania.data.VehicleDataManager
import dev.veldania.features.DrivingFeatures
import dev.veldania.split.data.SplitScreenManager

/**
 * Hält die app-weiten Manager unabhängig von der Activity; sie werden beim ersten Zugriff erzeugt.
 */
class VeldaNiaApplication : Application() {
    /**
     * by lazy is synchronized by default, so each manager is created once per process.
     */
    val vehicleManager: VehicleDataManager by lazy { VehicleDataManager(applicationContext) }
    val splitManager: SplitScreenManager by lazy { SplitScreenManager(applicationContext) }
    /**
     * Creating this also creates vehicleManager.
     */
    val drivingFeatures: DrivingFeatures by lazy { DrivingFeatures(applicationContext, vehicleManager) }

    // App-weiter Sichtbarkeits- und Fahrt-Zustand.
    var activityVisible: Boolean = false
    /**
     * onStop reads this to keep vehicleManager running.
     */
    var tripRunning: Boolean = false
}
