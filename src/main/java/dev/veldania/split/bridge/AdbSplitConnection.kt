/*
 * Keeps one live backend binder. offer accepts a binder only when none is alive, and re-offering
 * the current one returns true. A death link or clear(expected) drops it, and service wraps it as
 * ISplitBridge.
 */
package dev.veldania.split.bridge

import android.os.IBinder

object AdbSplitConnection {
    @Volatile private var backend: IBinder? = null

    @Synchronized fun offer(binder: IBinder): Boolean {
        backend?.takeIf { it.isBinderAlive }?.let { return it == binder }
        binder.linkToDeath({ synchronized(this) { if (backend == binder) backend = null } }, 0)
        backend = binder
        return true
    }

    fun service(): ISplitBridge? = backend?.takeIf { it.isBinderAlive }?.let(ISplitBridge.Stub::asInterface)

    @Synchronized fun clear(expected: IBinder?) {
        if (backend == expected) backend = null
    }
}
