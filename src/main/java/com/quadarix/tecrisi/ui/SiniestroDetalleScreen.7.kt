package com.quadarix.tecrisi.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.quadarix.tecrisi.net.ApiSiniestros
import com.quadarix.tecrisi.net.SesionVencidaException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Lectores del estado de la pestaña de fotos.
private fun fotos0(state: MutableState<List<ApiSiniestros.Foto>>): List<ApiSiniestros.Foto> = state.value
private fun subiendo0(state: MutableState<String?>): String? = state.value
private fun indiceExpandido(state: MutableState<Int?>): Int? = state.value
private fun uriHecha(state: MutableState<Uri?>): Uri? = state.value

private fun cargar(scope: CoroutineScope, id: Int, salir: () -> Unit, context: Context,
                   fotos: MutableState<List<ApiSiniestros.Foto>>): Job = scope.launch {
    // An expired session exits through salir instead of showing a toast.
    try { fotos.value = ApiSiniestros.fotos(id) }
    catch (_: SesionVencidaException) { salir() }
    catch (t: Exception) { Toast.makeText(context, t.message ?: "Sin conexión", Toast.LENGTH_LONG).show() }
}

/** Prepara y sube una o varias fotos, avisa de las rechazadas y recarga la lista. */
private fun subir(scope: CoroutineScope, id: Int, context: Context, subiendo: MutableState<String?>,
                  salir: () -> Unit, fotos: MutableState<List<ApiSiniestros.Foto>>, uris: List<Uri>) {
    // An empty selection returns before any progress text is shown or any coroutine is launched.
    if (uris.isEmpty()) return
    scope.launch {
        try {
            // Every photo is prepared before any upload, so one failed preparation aborts the
            // whole batch and nothing is sent.
            val bytes = uris.mapIndexed { i, uri ->
                subiendo.value = "Preparando ${i + 1} de ${uris.size}…"
                prepararFoto(context, uri)
            }
            // One photo reads "Subiendo 1 foto…", three read "Subiendo 3 fotos…".
            subiendo.value = "Subiendo ${uris.size} foto${if (uris.size > 1) "s" else ""}…"
            val rechazados = ApiSiniestros.subirFotos(id, bytes)
            if (rechazados.isNotEmpty()) {
                Toast.makeText(context, rechazados.joinToString("\n"), Toast.LENGTH_LONG).show()
            }
            // The reload runs as its own job and is not awaited, so the progress text clears
            // before the list refreshes.
            cargar(scope, id, salir, context, fotos)
        } catch (t: Exception) {
            Toast.makeText(context, t.message ?: "No se pudieron subir", Toast.LENGTH_LONG).show()
        }
        // Reached after success or a caught failure, so the progress text is cleared either way.
        subiendo.value = null
    }
}
