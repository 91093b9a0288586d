/*
 * Sends the claim's follow-up code and stages to the API and reports the outcome with a Toast. On
 * success the returned Seguimiento goes to alGuardar. Any thrown exception is caught, and its
 * message, or a fallback text, is shown for longer.
 */
package com.quadarix.tecrisi.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.quadarix.tecrisi.net.ApiSiniestros

import kotlinx.coroutines.CoroutineScope

/** Guarda el seguimiento (código y lista completa de etapas) y avisa el resultado con un Toast. */
internal class SiniestroDetalleScreenSeguimientoPestanaClosure2x1x4x1x1x1(
    private val id: Int,
    private val etapas: SnapshotStateList<ApiSiniestros.Etapa>,
    private val codigo: MutableState<String>,
    private val alGuardar: (ApiSiniestros.Seguimiento) -> Unit,
    private val context: Context,
    private val guardando: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val resultado = runCatching {
            // toList takes a snapshot, so the request does not read the live state list while it
            // runs.
            ApiSiniestros.guardarSeguimiento(id, codigo.value, etapas.toList())
        }
        resultado.onSuccess {
            alGuardar(it)
            Toast.makeText(context, "Seguimiento guardado", Toast.LENGTH_SHORT).show()
        }
        resultado.onFailure {
            Toast.makeText(context, it.message ?: "No se pudo guardar", Toast.LENGTH_LONG).show()
        }
        // This runs after either branch, so the saving flag clears on both success and failure.
        guardando.value = false
    }
}
