package com.quadarix.tecrisi.ui

import androidx.compose.runtime.MutableState
import com.quadarix.tecrisi.net.ApiVerificacion
import kotlinx.coroutines.CoroutineScope

// Carga los datos de cultura; si falla, guarda el mensaje de error.
internal class VerificacionUICulturaRapidaScreenClosure2x1x1x2x1x1x1(
    private val datos: MutableState<ApiVerificacion.Cultura?>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // On success only datos changes; an error set by an earlier attempt is left as it was.
            datos.value = ApiVerificacion.cultura()
        } catch (e: Throwable) {
            // e.message can be null; then a fixed text is shown, so a failure always leaves an error.
            error.value = e.message ?: "No se pudo cargar la información"
        }
    }
}
