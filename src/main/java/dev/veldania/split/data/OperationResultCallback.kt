/*
 * Receives bridge result bundles, saving each "journal" string to the manager's preferences and
 * completing the deferred with the first bundle flagged "final".
 */
package dev.veldania.split.data

import android.os.Bundle
import dev.veldania.split.bridge.ISplitCallback
import kotlinx.coroutines.CompletableDeferred

class OperationResultCallback internal constructor(
    private val ready: CompletableDeferred<Bundle>,
    private val manager: SplitScreenManager
) : ISplitCallback.Stub() {
    override fun onResult(result: Bundle?) {
        // Once the deferred is completed, later bundles no longer touch the journal.
        if (result == null || ready.isCompleted) return
        result.getString("journal")?.let { manager.prefs.edit().putString("journal", it).commit() }
        if (result.getBoolean("final")) ready.complete(result)
    }
}
