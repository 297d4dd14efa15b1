package dev.veldania.split.data

import dev.veldania.split.bridge.ISplitBridge
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

// Suspends until the bridge has been handed over through the deferred.
internal class AwaitSplitBridge(
    private val ready: CompletableDeferred<ISplitBridge>,
) : suspend (CoroutineScope) -> ISplitBridge {
    override suspend fun invoke(scope: CoroutineScope): ISplitBridge = ready.await()
}
