/*
 * Marshals the IVDBus binder protocol by hand. Every request carries the interface token plus an
 * event record from writeEvent, and replies are parsed back with readEvent. get does a one-shot
 * read over transaction 1 and checks that the reply echoes the requested module and command.
 * subscription adds or removes a callback binder for an array of commands. Each call obtains and
 * recycles its own Parcels, so calls share no state.
 */
package dev.veldania.bridge

import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.SystemClock

object VdbProtocol {
    const val DESCRIPTOR = "com.desaysv.ivi.vdb.IVDBus"
    const val NOTIFY_DESCRIPTOR = "com.desaysv.ivi.vdb.IVDBusNotify"
    const val CAR_PACKAGE = "com.desaysv.ivi.vds.carinfo"
    const val CAR_COMPONENT = "com.desaysv.ivi.vds.carinfo.service.CarInfoService"
    const val VEHICLE_SERVICE = "com.desaysv.ivi.vds.vehicle.service.VehicleService"

    data class Event(val id: Int, val payload: Bundle?, val thread: Int, val timestamp: Long)

    // Event layout: presence flag, id, payload, thread, timestamp
    fun writeEvent(data: Parcel, id: Int, payload: Bundle?) {
        /**
         * The thread field is always written as 0 and the timestamp is the sender's elapsed
         * realtime. Field order must match readEvent.
         */
        data.writeInt(1); data.writeInt(id); data.writeBundle(payload); data.writeInt(0)
        data.writeLong(SystemClock.elapsedRealtime())
    }

    /**
     * A leading 0 means no event, the counterpart of the 1 that writeEvent writes.
     */
    fun readEvent(reply: Parcel): Event? = if (reply.readInt() == 0) null else
        Event(reply.readInt(), reply.readBundle(VdbProtocol::class.java.classLoader),
            reply.readInt(), reply.readLong())

    fun get(binder: IBinder, module: Int, command: Int?): Bundle? {
        val data = Parcel.obtain(); val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(DESCRIPTOR)
            // A null command sends a null payload, as AvmAccess.run's status poll does.
            writeEvent(data, module, command?.let { Bundle().apply { putInt("CMD_ID", it) } })
            check(binder.transact(1, data, reply, 0)) { "IVDBus.get transaction unsupported" }
            reply.readException()
            val event = readEvent(reply) ?: return null
            check(event.id == module) { "Returned event ID mismatch" }
            val returned = event.payload
            // The command check is skipped when either the command or the payload is null, so a
            // reply without a payload passes. A mismatch throws, and finally still recycles both
            // Parcels.
            if (command != null && returned != null) {
                check(returned.containsKey("CMD_ID") && returned.getInt("CMD_ID") == command) {
                    "Returned command ID mismatch"
                }
            }
            return returned
        } finally { data.recycle(); reply.recycle() }
    }

    // Transaction 4 registers the callback, 5 removes it
    fun subscription(binder: IBinder, module: Int, commands: IntArray, callback: IBinder, remove: Boolean = false) {
        val data = Parcel.obtain(); val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(DESCRIPTOR)
            writeEvent(data, module, Bundle().apply { putIntArray("CMD_ID_ARRAY", commands) })
            data.writeStrongBinder(callback)
            check(binder.transact(if (remove) 5 else 4, data, reply, 0)) {
                "Subscription unsupported"
            }
            reply.readException()
        } finally { data.recycle(); reply.recycle() }
    }
}
