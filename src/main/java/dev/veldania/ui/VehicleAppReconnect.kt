/*
 * A plain callback that asks the held VehicleDataManager to reconnect each time it is invoked.
 */
package dev.veldania.ui

import dev.veldania.data.VehicleDataManager

internal class VehicleAppReconnect(
    private val manager: VehicleDataManager,
) : () -> Unit {
    override operator fun invoke() {
        manager.reconnect()
    }
}
