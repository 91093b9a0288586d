package com.quadarix.tecrisi.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Al salir de la composición retira el observador del ciclo de vida y
 *  vuelve a cerrar el candado. */
class CandadoCandadoAdministracionLambdaInlinedOnDisposeClosure6x0x1(
    private val ciclo: Lifecycle,
    private val observador: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        ciclo.removeObserver(observador)
        // Zero marks the lock as closed, so leaving the screen forces authentication again on
        // return.
        EstadoCandado.abiertoHasta = 0L
    }
}
