/*
 * Cleanup result of a disposable effect, which releases a map view when that effect leaves
 * composition.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import org.maplibre.android.maps.MapView

class FlotaScreenMapaFlotaLambdaInlinedOnDisposeClosure1x0x1(
    private val ciclo: Lifecycle,
    private val observador: LifecycleEventObserver,
    private val vista: MapView
) : DisposableEffectResult
{
    override fun dispose() {
        // The observer is removed first, so no lifecycle events reach the view while it is being
        // torn down.
        ciclo.removeObserver(observador)
        vista.onPause()
        vista.onStop()
        vista.onDestroy()
    }
}
