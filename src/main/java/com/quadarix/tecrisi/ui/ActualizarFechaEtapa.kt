package com.quadarix.tecrisi.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.quadarix.tecrisi.net.ApiSiniestros

/** Reemplaza la etapa en la posición [i] con una copia de [e] que lleva la nueva fecha. */
internal class ActualizarFechaEtapa(
    private val etapas: SnapshotStateList<ApiSiniestros.Etapa>,
    private val i: Int,
    private val e: ApiSiniestros.Etapa,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // The whole element at i is replaced, not mutated, so the SnapshotStateList registers a
        // change and recomposes; an out-of-range i throws.
        etapas[i] = e.copy(fecha = it)
    }
}
