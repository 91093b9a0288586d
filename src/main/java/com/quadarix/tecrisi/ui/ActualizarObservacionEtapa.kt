package com.quadarix.tecrisi.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.quadarix.tecrisi.net.ApiSiniestros

/** Reemplaza la observación de la etapa en la posición [i] con la nueva. */
internal class ActualizarObservacionEtapa(
    private val etapas: SnapshotStateList<ApiSiniestros.Etapa>,
    private val i: Int,
    private val e: ApiSiniestros.Etapa,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // The other fields come from the captured e, not from the current etapas[i], so only the
        // observation changes.
        etapas[i] = e.copy(observacion = it)
    }
}
