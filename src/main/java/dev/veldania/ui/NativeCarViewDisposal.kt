/*
 * Cleanup result for a Compose DisposableEffect: on dispose it unregisters the lifecycle observer,
 * then switches the view inactive when one was supplied.
 */
package dev.veldania.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class NativeCarViewDisposal(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val view: NativeCarView?,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        view?.active = false
    }
}
