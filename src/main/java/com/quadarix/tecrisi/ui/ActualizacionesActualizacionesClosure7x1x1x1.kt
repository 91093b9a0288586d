package com.quadarix.tecrisi.ui

import androidx.compose.runtime.MutableState
import com.google.android.play.core.appupdate.AppUpdateManager
import kotlinx.coroutines.CoroutineScope

/** Completa la actualización descargada de Play si el candado lo permite;
 *  si no, deja el aviso. */
internal class ActualizacionesActualizacionesClosure7x1x1x1(
    private val gestor: AppUpdateManager,
    private val aviso: MutableState<String?>,
    private val descargada: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Completing restarts the app to apply the update, so the lock must be checked first; a
        // blocked attempt leaves the downloaded flag untouched.
        aviso.value = bloqueo()
        if (aviso.value != null) return
        // Cleared before completeUpdate so the prompt does not reappear if completion returns.
        descargada.value = false
        gestor.completeUpdate()
    }
}
