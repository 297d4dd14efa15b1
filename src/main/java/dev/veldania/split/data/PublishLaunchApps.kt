/*
 * Replaces only the apps list in the manager's shared state, keeping every other field through
 * copy.
 */
package dev.veldania.split.data

import kotlinx.coroutines.CoroutineScope

internal class PublishLaunchApps(
    private val manager: SplitScreenManager,
    private val apps: List<LaunchApp>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.mutable.value = manager.mutable.value.copy(apps = apps)
    }
}
