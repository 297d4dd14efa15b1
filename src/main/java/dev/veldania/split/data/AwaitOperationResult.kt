package dev.veldania.split.data

import android.os.Bundle
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

// Suspends until the final result bundle has arrived.
internal class AwaitOperationResult(
    private val ready: CompletableDeferred<Bundle>,
) : suspend (CoroutineScope) -> Bundle {
    override suspend fun invoke(scope: CoroutineScope): Bundle = ready.await()
}
