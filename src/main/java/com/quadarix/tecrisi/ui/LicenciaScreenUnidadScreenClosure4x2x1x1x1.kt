/*
 * Assigns unit u by sending its integer "id" to Api.asignarUnidad, then calls alVolver to leave
 * the screen.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.runtime.MutableState
import com.quadarix.tecrisi.net.Api
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class LicenciaScreenUnidadScreenClosure4x2x1x1x1(
    private val u: JSONObject,
    private val alVolver: () -> Unit,
    private val ocupado: MutableState<Boolean>,
    private val aviso: MutableState<String?>,
    private val elegida: MutableState<JSONObject?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ocupado.value = true
        try {
            Api.asignarUnidad(u.getInt("id"))
            alVolver()
        } catch (e: Exception) {
            // On failure alVolver is not called. Clearing elegida drops the chosen unit so the
            // user can pick again.
            aviso.value = e.message
            elegida.value = null
        } finally {
            ocupado.value = false
        }
    }
}
