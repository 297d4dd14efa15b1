/*
 * A granted permission result makes the manager reconnect; any other result leaves connected as it
 * was and only rewrites phase, detail and authorized.
 */
package dev.veldania.split.data

import android.content.pm.PackageManager
import kotlinx.coroutines.CoroutineScope

internal class ShizukuPermissionResult(
	private val result: Int,
	private val manager: SplitScreenManager,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		if (result == PackageManager.PERMISSION_GRANTED) manager.reconnect()
		else manager.mutable.value = manager.mutable.value.copy(
			phase = "未获授权",
			detail = "可在 Shizuku 中重新允许本应用",
			authorized = false,
		)
	}
}
