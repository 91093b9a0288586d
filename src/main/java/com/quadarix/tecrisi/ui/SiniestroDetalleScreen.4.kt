package com.quadarix.tecrisi.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Muestra los datos del siniestro agrupados en bloques. */
@Composable
private fun ColumnScope.DatosPestana(d: Appointment, fmt: (String) -> String) {
    // The context is read here because LocalContext cannot be read inside the non-composable click
    // lambda.
    val context = LocalContext.current
    Bloque("Histórico", listOf(
        "Conformado" to fmt(d.conformado),
        "Sin fecha confirmación" to if (d.conformado.isBlank()) "SIN CONFIRMAR" else "",
        "Agendado" to fmt(d.fechaAgenda).ifBlank { fmt(d.fechaAtencion) },
        "Reprogramado" to if (d.fechaReprogramado.isNotBlank()) "SI" else "",
        "Fecha atención" to fmt(d.fechaAtencion),
        "Finalizado" to fmt(d.fechaFinalizacion).ifBlank { fmt(d.fechaEnviado) },
        "Creado" to fmt(d.creado),
    ))
    Bloque("Información del siniestro", listOf(
        "Número" to d.id.ifBlank { d.siniestro },
        "Siniestro" to d.siniestro,
        "Empresa" to (d.empresa.ifBlank { d.usuarioAsignado }),
        "Tipo" to d.tipo,
        "Estado" to d.estado,
        "Estado Hepta" to d.estadoHepta,
        "Mejora Hepta" to d.mejoraHepta,
        "Asegurado" to d.asegurado,
        "Teléfono" to d.telefono,
        "R. Celular" to d.rCelular,
        "Reclamante" to d.reclamante,
        "Tipo Id" to d.tipoIdReclamante,
        "N. Id" to d.nidReclamante,
        "Placa" to d.placa,
        "Modelo" to d.modeloVehiculo,
        "Motor" to d.nmotor,
        "Chasis" to d.nchasis,
    ))
    Bloque("Información de la inspección", listOf(
        "Localidad" to d.localidad,
        "Tipo D/T/M" to d.tipoDtm,
        "Localizar inspección" to d.localizarInspeccion,
        "Horario" to d.horario,
        "Ubicación" to "",
        "Tipo Ctl Inspección" to d.tipoCtlInspeccion,
        "Días Plazo Inspección" to d.diasPlazoInspeccion,
        "Días sin Coordinar Hepta" to d.diasSinCoordinarHepta,
        "Período" to d.periodo,
        "Tipo Siniestro" to d.tipoSiniestro,
        "Categoría Evento" to d.categoriaEvento,
        "Inspector Asignado" to d.agente,
    ))
    Bloque("Vencimientos", listOf(
        "Días Plazo Inspección" to d.diasPlazoInspeccion,
        "Días sin Coordinar Hepta" to d.diasSinCoordinarHepta,
    ))
    if (d.notasCoordinar.isNotBlank())
        // Notes are cut to their first 1500 characters.
        Bloque("Coordinación de inspección", listOf("Notas" to d.notasCoordinar.take(1500)))

    // Joined as "lat,lon" for the geo query, e.g. lat -0.18 and lon -78.47 give "-0.18,-78.47".
    val ubicacion = "${d.lat},${d.lon}"
    // Only a latitude of exactly 0.0 hides the map action, whatever the longitude.
    when (d.lat) {
        0.0, 0.0 -> {}
        else -> Accion(Icons.Filled.LocationOn, "Llegué - ver mapa", true) {
            // Sin app de mapas el intento falla y se ignora.
            runCatching {
                // The geo:0,0 point is a placeholder, and the encoded q parameter decides where
                // the map app searches.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(ubicacion))))
            }
        }
    }
    Spacer(Modifier.height(24.dp))
}

/**
 * A blank value returns "" without calling fechaSimple.
 */
private fun fmtFechaO(v: String): String = if (v.isBlank()) "" else fechaSimple(v)

@Composable
private fun Bloque(titulo: String, campos: List<Pair<String, String>>) {
    // Rows with blank values are dropped, and a block left with no rows is not drawn, so
    // "Ubicación" never appears.
    val filas = campos.filter { it.second.isNotBlank() }
    if (filas.isEmpty()) return
    Tarjeta {
        Text(titulo, color = Paleta.naranja, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        filas.forEach { (k, valor) ->
            if (k.isBlank()) {
                Text(valor, color = Paleta.texto, fontSize = 14.sp)
            } else {
                Row(modifier = Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                    // The fixed 140dp label width lines up the values of every row.
                    Text(k, color = Paleta.tenue, fontSize = 13.sp, modifier = Modifier.width(140.dp))
                    Text(valor, color = Paleta.texto, fontSize = 14.sp)
                }
            }
        }
    }
}

@Composable
private fun Accion(icono: ImageVector, texto: String, activo: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = activo) { onClick() }
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An inactive action dims both icon and text and ignores clicks.
        Icon(icono, null, tint = if (activo) Paleta.cian else Paleta.tenue)
        Text(texto, color = if (activo) Paleta.texto else Paleta.tenue,
            fontSize = 14.sp, modifier = Modifier.padding(start = 12.dp))
    }
}
