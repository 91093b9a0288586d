package com.quadarix.tecrisi

import androidx.compose.runtime.MutableState

import com.quadarix.tecrisi.net.Accesos
import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.net.SesionVencidaException

import kotlinx.coroutines.CoroutineScope

/**
 * Loads what the signed-in user may open and picks the start screen from it. Results, errors and
 * the chosen screen all go out through the given states.
 */
internal class CargarAccesos(
    private val salir: () -> Unit,
    private val conSesion: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val accesos: MutableState<Accesos?>,
    private val pantalla: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without a session nothing is loaded, and the previous error stays visible.
        if (!conSesion.value) return
        // The old error is cleared before the call, so a retry hides the previous message while
        // the request runs.
        error.value = null
        try {
            val cargados = Api.accesos()
            // Stored before the screen is chosen, so the accesos are kept even when the screen is
            // already set.
            accesos.value = cargados
            // Elige la pantalla inicial según los accesos del usuario
            if (pantalla.value == "auto") {
                // The start screen is set only while it is still "auto", so a screen the user
                // already picked is never replaced.
                pantalla.value = when {
                    // Both accesses, or none, lead to "areas".
                    cargados.administracion && cargados.chofer -> "areas"
                    cargados.administracion -> "admin"
                    cargados.chofer -> "chofer"
                    else -> "areas"
                }
            }
        } catch (_: SesionVencidaException) {
            // An expired session ends the session through salir instead of showing an error.
            salir()
        } catch (e: Exception) {
            // Any other failure keeps the earlier accesos value and shows the message, which may
            // be null: then a fixed text stands in, so the splash gives way to the retry.
            error.value = e.message ?: "No se pudieron cargar tus accesos"
        }
    }
}
