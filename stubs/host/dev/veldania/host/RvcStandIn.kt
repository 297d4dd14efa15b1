// Stand-in for the car's RvcService (com.desaysv.ivi.vds.rvc, IVDBus): it answers the status gets with the
// statuses it holds and takes the open request (transaction 2, OPEN_EVENT with value 2) by showing the
// AVM window full screen with its video started.
package dev.veldania.host

import android.os.Bundle
import android.os.Parcel
import dev.veldania.bridge.AvmAccess
import dev.veldania.bridge.VdbProtocol

class RvcStandIn(val statuses: MutableMap<Int, Int>) : IVDBusStandIn() {
    @Synchronized override fun answer(code: Int, event: VdbProtocol.Event, data: Parcel): Bundle? = when (code) {
        1 -> Bundle().apply { statuses[event.id]?.let { putInt("status", it) } }
        2 -> if (event.id == AvmAccess.OPEN_EVENT && event.payload?.getInt("value") == AvmAccess.OPEN) {
            statuses[AvmAccess.FLOATING] = 2
            statuses[AvmAccess.STATUS] = 2
            Bundle()
        } else null
        else -> null
    }
}
