package com.quadarix.tecrisi.ui

import androidx.compose.runtime.MutableState

import com.quadarix.tecrisi.net.Api

import kotlinx.coroutines.CoroutineScope

import org.json.JSONArray

// Carga la lista de rutas de supervisión. Si falla, deja el mensaje del
// error en el aviso; al completarse con éxito actualiza la lista y
// muestra el panel correspondiente.
internal class SupervisionInicioSupervisionInicioClosure1x1x3x1x1(
    private val rutas: MutableState<JSONArray>,
    private val mostrar: MutableState<Boolean>,
    private val aviso: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val j = Api.rutasSupervision()
            // A missing "rutas" key throws here, so the notice is set and the list and panel stay
            // unchanged.
            rutas.value = j.getJSONArray("rutas")
            // The panel is shown only after a successful load and assignment.
            mostrar.value = true
        } catch (e: Exception) { aviso.value = e.message }
    }
}
