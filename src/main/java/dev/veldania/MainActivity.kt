/*
 * Hosts the whole UI in one full-screen ComposeView whose content is VehicleApp, which is given a
 * lambda that composes SplitApp for the split-screen view. The vehicle and split managers and the
 * driving features come from VeldaNiaApplication, so the activity only fetches them and starts or
 * stops them along with its own visibility. Two display trackers are bound to the same root view.
 * fullScreen is reapplied on create, on focus gain and on configuration change, and is also handed
 * to both UIs as a callback.
 */
package dev.veldania

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import dev.veldania.data.VehicleDataManager
import dev.veldania.split.data.SplitScreenManager
import dev.veldania.split.display.DisplayInfoTracker
import dev.veldania.split.ui.SplitApp
import dev.veldania.ui.VehicleApp

class MainActivity : ComponentActivity() {

    private lateinit var manager: VehicleDataManager
    /**
     * This one is fully qualified because the imported name DisplayInfoTracker already refers to
     * the split package's class.
     */
    private lateinit var tracker: dev.veldania.display.DisplayInfoTracker
    private lateinit var splitTracker: DisplayInfoTracker
    // App-weiter SplitScreenManager aus der Application.
    private val splitManager: SplitScreenManager
        get() = (application as VeldaNiaApplication).splitManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // App-weiter Manager (überlebt Rotationen).
        manager = (application as VeldaNiaApplication).vehicleManager
        fullScreen()

        val root = ComposeView(this)
        setContentView(root)
        tracker = dev.veldania.display.DisplayInfoTracker(this, root)
        splitTracker = DisplayInfoTracker(this, root)
        root.setContent {
            // The split-screen UI is passed as a composable lambda, so SplitApp is composed only
            // where and when VehicleApp calls it.
            VehicleApp(manager, tracker, ::fullScreen, { SplitApp(splitManager, splitTracker, ::fullScreen, true) })
        }
    }

    override fun onStart() {
        super.onStart()
        val a = application as VeldaNiaApplication
        a.activityVisible = true
        a.drivingFeatures   // erzeugt die Fahr-Hinweise beim ersten Zugriff
        tracker.start()
        splitTracker.start()
        manager.start()
        splitManager.start()
    }

    override fun onStop() {
        val a = application as VeldaNiaApplication
        a.activityVisible = false
        a.drivingFeatures.background()
        tracker.stop()
        splitTracker.stop()
        // Während einer laufenden Fahrt bleibt der Manager aktiv.
        if (!a.tripRunning) manager.stop()
        super.onStop()
    }

    // Bei erneutem Fokus Vollbild wiederherstellen und Anzeige-Infos aktualisieren.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            fullScreen()
            // The tracker is refreshed only once onCreate has assigned it, because reading an
            // unassigned lateinit property throws.
            if (::tracker.isInitialized) tracker.refresh()
        }
    }

    // Nach einem Konfigurationswechsel Vollbild und Anzeige-Infos erneuern.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        fullScreen()
        tracker.refresh()
    }

    private fun fullScreen() {
        WindowCompat.setDecorFitsSystemWindows(window, false)   // Inhalt hinter die Systemleisten zeichnen
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Den Bereich der Kamera-Einkerbung/Blende nutzen, statt schwarzer Leisten.
        window.attributes = window.attributes.also {
            it.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        val c = WindowCompat.getInsetsController(window, window.decorView)
        // Dunkle Symbole für helle Systemleisten.
        c.isAppearanceLightStatusBars = true
        c.isAppearanceLightNavigationBars = true
        // While the bars are hidden, a swipe from the edge shows them only temporarily, and they
        // then hide again on their own.
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        c.hide(WindowInsetsCompat.Type.systemBars())
    }
}
