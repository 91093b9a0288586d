/*
 * Sends the new route phase with Rastreo's current coordinates, keeping ocupado true for the
 * length of the call, and stores the returned phase and arrival or the error message.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.runtime.MutableState

import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.net.Ruta
import com.quadarix.tecrisi.rastreo.Rastreo

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/** Marca la nueva fase de la ruta con la posición actual y guarda la respuesta o el error. */
internal class MapaRutaScreenMapaRutaScreenClosure5x2x1x1x1(
    private val ocupado: MutableState<Boolean>,
    private val errorParada: MutableState<String?>,
    private val ruta: Ruta,
    private val nuevaFase: String,
    private val fase: MutableState<String>,
    private val llegada: MutableState<JSONObject?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Clears any earlier error first, so a success leaves none shown.
        ocupado.value = true; errorParada.value = null
        // On success, fase keeps its old value if the response has no "fase", and llegada becomes
        // null when "llegada" is missing or not an object.
        runCatching { Api.marcarFase(ruta.id, nuevaFase, Rastreo.lat, Rastreo.lng) }
            .onSuccess { r -> fase.value = r.optString("fase", fase.value); llegada.value = r.optJSONObject("llegada") }
            .onFailure { errorParada.value = it.message }
        // Reached after either outcome, because runCatching holds the failure instead of throwing.
        ocupado.value = false
    }
}
