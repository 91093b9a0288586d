package com.quadarix.tecrisi.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.quadarix.tecrisi.net.ApiSiniestros
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun set(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Mueve la foto de la posición i a destino y persiste el nuevo orden.
// Si se guarda, se cierra el visor; si falla, aviso.
private fun mover(
    scope: CoroutineScope,
    todas: List<ApiSiniestros.Foto>,
    i: Int,
    idSiniestro: Int,
    alCerrar: () -> Unit,
    context: Context,
    destino: Int
): Job = scope.launch {
    val ids = todas.map { it.id }.toMutableList()
    // destino indexes the list after removal: [a,b,c] with i=0, destino=2 gives [b,c,a]. An
    // out-of-range i or destino throws here, outside runCatching.
    ids.add(destino, ids.removeAt(i))
    runCatching { ApiSiniestros.ordenarFotos(idSiniestro, ids) }
        .onSuccess { alCerrar() }
        .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
}
