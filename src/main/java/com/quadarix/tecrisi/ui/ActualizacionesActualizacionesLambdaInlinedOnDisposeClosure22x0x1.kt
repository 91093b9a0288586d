package com.quadarix.tecrisi.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.InstallStateUpdatedListener

/** Deja de escuchar el gestor de actualizaciones al salir de la composición. */
class ActualizacionesActualizacionesLambdaInlinedOnDisposeClosure22x0x1(
    private val gestor: AppUpdateManager,
    private val listener: InstallStateUpdatedListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this the listener keeps receiving install states after the screen is gone and
        // holds references to its state.
        gestor.unregisterListener(listener)
    }
}
