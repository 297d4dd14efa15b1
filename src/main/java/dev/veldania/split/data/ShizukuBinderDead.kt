/*
 * In "shizuku" mode, drops the manager's service and marks the state disconnected and
 * unauthorized; other activation modes leave everything untouched.
 */
package dev.veldania.split.data

import kotlinx.coroutines.CoroutineScope

internal class ShizukuBinderDead(
	private val manager: SplitScreenManager,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		if (manager.activationMode != "shizuku") return
		manager.service = null
		manager.mutable.value = manager.mutable.value.copy(
			phase = "Shizuku 已断开",
			detail = "窗口恢复记录已保留。启动 Shizuku 后重新连接；不会自动重放分屏操作。",
			authorized = false,
			connected = false,
		)
	}
}
