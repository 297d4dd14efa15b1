/*
 * Holds one VehicleReaderBinder per service instance, returns it to every bind and destroys it in
 * onDestroy.
 */
package dev.veldania.bridge

import android.app.Service
import android.content.Intent
import android.os.IBinder

class VehicleReadService : Service() {
    private val reader = VehicleReaderBinder()
    override fun onBind(intent: Intent): IBinder = reader
    override fun onDestroy() { super.onDestroy(); reader.destroy() }
}
