package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quadarix.tecrisi.net.ApiSiniestros

/**
 * Contenido de la tarjeta de una etapa: título con su nombre legible y Fecha + Observación
 * editables. Cada cambio reemplaza la etapa en la posición [i] con una copia de [e]
 * (`e.copy(...)`) que solo altera el campo editado.
 */
internal class SiniestroDetalleScreenSeguimientoPestanaClosure2x1x3x1x2(
    private val e: ApiSiniestros.Etapa,
    private val etapas: SnapshotStateList<ApiSiniestros.Etapa>,
    private val i: Int,
) {
    @Composable
    operator fun invoke(tarjeta: ColumnScope) {
        // The title is recomputed from e.nombre on each recomposition; the edited fields are never
        // shown in it.
        Text(nombreBonito(e.nombre), fontWeight = FontWeight.SemiBold, color = Paleta.texto)
        Spacer(Modifier.height(8.dp))
        CampoFecha(
            etiqueta = "Fecha",
            valor = e.fecha,
            alCambiar = remember(etapas, i, e) { ActualizarFechaEtapa(etapas, i, e) },
        )
        Spacer(Modifier.height(8.dp))
        CampoTexto(
            etiqueta = "Observación",
            valor = e.observacion,
            alCambiar = remember(etapas, i, e) { ActualizarObservacionEtapa(etapas, i, e) },
            max = 2000,
            lineas = 2,
        )
    }
}
