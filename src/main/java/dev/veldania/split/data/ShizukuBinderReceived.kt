/*
 * Reconnects the manager after a new Shizuku binder arrives, but only once started and in
 * "shizuku" mode.
 */
package dev.veldania.split.data

import kotlinx.coroutines.CoroutineScope

internal class ShizukuBinderReceived(
	private val manager: SplitScreenManager,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		if (manager.started && manager.activationMode == "shizuku") manager.reconnect()
	}
}
