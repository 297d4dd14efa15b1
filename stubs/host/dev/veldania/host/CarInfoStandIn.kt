// Stand-in for the car's CarInfoService (com.desaysv.ivi.vds.carinfo, IVDBus), which exists only on the head unit.
// It serves the raw values it is given, per module and command, answers get (1), subscribe (4) and
// unsubscribe (5) as VdbProtocol writes them, and pushes each change to the subscribed IVDBusNotify binders.
package dev.veldania.host

import android.os.Binder
import android.os.Bundle
import android.os.DeadObjectException
import android.os.IBinder
import android.os.Parcel
import dev.veldania.bridge.VdbProtocol

open class IVDBusStandIn : Binder() {
    @Volatile var alive = true
    private val deaths = mutableListOf<IBinder.DeathRecipient>()

    override fun getInterfaceDescriptor() = VdbProtocol.DESCRIPTOR
    /**
     * Android's Binder reports a local object as always alive and treats linkToDeath as a no-op.
     * This one can die and then calls its recipients.
     */
    override fun isBinderAlive() = alive
    override fun pingBinder() = alive
    override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) { synchronized(deaths) { deaths += recipient } }
    override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int) = synchronized(deaths) { deaths.remove(recipient) }

    // The service's process ends: its binder dies and tells whoever linked to it.
    fun die() {
        alive = false
        synchronized(deaths) { deaths.toList().also { deaths.clear() } }.forEach { it.binderDied() }
    }

    final override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (!alive) throw DeadObjectException()
        if (code == INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(VdbProtocol.DESCRIPTOR)
        val event = VdbProtocol.readEvent(data) ?: return false
        val answer = answer(code, event, data) ?: return false
        reply?.writeNoException()
        if (code == 1) VdbProtocol.writeEvent(reply!!, event.id, answer)
        return true
    }

    /** The payload of the reply to a get, an empty bundle for calls without one, null for unknown calls. */
    protected open fun answer(code: Int, event: VdbProtocol.Event, data: Parcel): Bundle? = null
}

class CarInfoStandIn : IVDBusStandIn() {
    private val values = HashMap<Pair<Int, Int>, IntArray>()
    private val subscribers = HashMap<Int, MutableMap<IBinder, IntArray>>()

    /** Sets (or, with null, clears) the raw VALUE of one command and pushes it to its subscribers. */
    fun set(module: Int, command: Int, value: IntArray?) {
        val targets = synchronized(this) {
            if (value == null) values.remove(module to command) else values[module to command] = value
            subscribers[module].orEmpty().filterValues { command in it }.keys.toList()
        }
        if (value != null) for (target in targets) {
            val data = Parcel.obtain()
            try {
                data.writeInterfaceToken(VdbProtocol.NOTIFY_DESCRIPTOR)
                VdbProtocol.writeEvent(data, module, Bundle().apply { putInt("CMD_ID", command); putIntArray("VALUE", value) })
                target.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY)
            } finally { data.recycle() }
        }
    }

    @Synchronized fun subscriberCount() = subscribers.values.sumOf { it.size }

    @Synchronized override fun answer(code: Int, event: VdbProtocol.Event, data: Parcel): Bundle? = when (code) {
        1 -> {
            val command = event.payload?.getInt("CMD_ID", -1) ?: -1
            val value = values[event.id to command]
            Bundle().apply { putInt("CMD_ID", command); putBoolean("IS_NULL", value == null); value?.let { putIntArray("VALUE", it.copyOf()) } }
        }
        4, 5 -> {
            val commands = event.payload?.getIntArray("CMD_ID_ARRAY") ?: IntArray(0)
            val callback = data.readStrongBinder()
            val module = subscribers.getOrPut(event.id) { HashMap() }
            if (code == 4) module[callback] = commands else module.remove(callback)
            Bundle()
        }
        else -> null
    }
}
