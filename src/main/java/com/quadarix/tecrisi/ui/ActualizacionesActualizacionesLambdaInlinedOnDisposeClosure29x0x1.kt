package com.quadarix.tecrisi.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Retira el observador del ciclo de vida al salir de la composición. */
class ActualizacionesActualizacionesLambdaInlinedOnDisposeClosure29x0x1(
    private val ciclo: Lifecycle,
    private val observador: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Leaving the observer registered would deliver lifecycle events to a composition that no
        // longer exists.
        ciclo.removeObserver(observador)
    }
}
