package com.quadarix.tecrisi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DoNotDisturbOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadarix.tecrisi.net.ApiVerificacion

// Card that tells whether the vehicle circulates today under Hoy No Circula.
@Composable
fun SemaforoCircula(verificacion: ApiVerificacion.Verificacion, grande: Boolean = false) {
    // Nothing is drawn when aplicaHnc is false, so callers must not rely on this card taking up
    // space.
    if (!verificacion.aplicaHnc) return
    val hoy = verificacion.hoy
    // A null hoy means no restriction applies today; every colour, icon and headline below
    // branches on this same test.
    val color = if (hoy == null) Paleta.verde else Paleta.rojo
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(color.copy(alpha = 0.14f))
            .border(1.dp, color.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .padding(if (grande) 18.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (hoy == null) Icons.Filled.CheckCircle else Icons.Filled.DoNotDisturbOn,
            null, tint = color, modifier = Modifier.size(if (grande) 44.dp else 28.dp),
        )
        Column(Modifier.padding(start = 12.dp)) {
            Text(
                if (hoy == null) "HOY SÍ CIRCULAS" else "HOY NO CIRCULAS",
                color = color, fontWeight = FontWeight.Black,
                fontSize = if (grande) 24.sp else 17.sp,
            )
            // With a restriction, the detail line shows its hours and reason. Without one,
            // holograms "0", "00" and "E" get an exemption message, and any other hologram is told
            // today is simply not its rest day.
            Text(
                if (hoy != null) "${hoy.horario} · ${hoy.motivo}"
                else if (verificacion.holograma in setOf("0", "00", "E"))
                    "El holograma ${verificacion.holograma} no tiene restricción del Hoy No Circula."
                else "Hoy no te toca descansar.",
                color = Paleta.texto, fontSize = if (grande) 15.sp else 13.sp,
            )
            // The warning about tomorrow is shown whenever manana is set, even on a day the
            // vehicle is already restricted.
            verificacion.manana?.let {
                Text(
                    "Mañana ${it.dia} no circula (${it.horario}).",
                    color = Paleta.ambar, fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
                )
            }
        }
    }
}
