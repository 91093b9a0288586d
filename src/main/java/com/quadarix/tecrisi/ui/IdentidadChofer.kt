/*
 * Builds a Compose card with the signed-in person's profile, taken from a Yo value. When a unit is
 * assigned, the vehicle's remote photo appears with the person's round photo overlapping its
 * lower-left corner, followed by the plates, the make and model, and the year and colour. Without
 * a unit, only the round photo is shown. The content block handed to FotoRemota for the vehicle
 * shows a bundled reference drawable picked by miniaturaVehiculo from the unit's type text, or a
 * truck icon when no drawable matches. The name, licence data, the driving block and the alerts
 * follow in both cases.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadarix.tecrisi.R
import com.quadarix.tecrisi.net.Yo

import java.text.Normalizer

/**
 * Maps free-text vehicle type to a drawable id while ignoring accents, case and surrounding
 * spaces. NFD splits an accented letter into its base letter plus a combining mark, and removing
 * \p{M} drops the marks, so "Camión Ligero " becomes "camion ligero". A null type becomes the
 * empty string, which matches no case and yields null. Inner spaces are not collapsed, so "camion
 * ligero" with two spaces also returns null.
 */
fun miniaturaVehiculo(tipo: String?): Int? {
    val normalizado = Normalizer
        .normalize(tipo.orEmpty(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase()
        .trim()

    // Only exact normalized strings match, for example "Sedán" normalizes to "sedan" and gets
    // vehiculo_auto.
    return when (normalizado) {
        "auto", "sedan", "automovil" -> R.drawable.vehiculo_auto
        "van" -> R.drawable.vehiculo_van
        "camion ligero" -> R.drawable.vehiculo_camion
        "furgoneta" -> R.drawable.vehiculo_furgoneta
        "pickup" -> R.drawable.vehiculo_pickup
        "chasis cabina" -> R.drawable.vehiculo_chasis
        else -> null
    }
}

@Composable
fun IdentidadChofer(y: Yo) {
    // Copied to a local so that the null check below smart-casts it to non-null for the whole
    // branch.
    val unidad = y.unidad
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Paleta.superficie),
        border = BorderStroke(1.dp, Paleta.borde)
    ) {
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The comparison is exact and case-sensitive, so any perfil other than "Gerente" gets
            // the driver heading.
            Text(
                if (y.perfil == "Gerente") "Mi perfil de supervisión" else "Mi perfil de chofer",
                color = Paleta.tenue,
                fontSize = 13.sp
            )

            if (unidad != null) {
                // The vehicle photo is 138dp tall and starts 56dp from the left, inside a 142dp
                // box. The 80dp avatar is aligned bottom-start, so it overlaps the photo's left
                // edge.
                Box(
                    Modifier.fillMaxWidth().height(142.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The last argument combines the unit id and photo URL, so it differs whenever
                    // either one changes.
                    FotoRemota(
                        unidad.fotoUrl,
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 56.dp)
                            .height(138.dp),
                        Icons.Default.LocalShipping,
                        ContentScale.Fit,
                        "Vehículo asignado: ${unidad.marca} ${unidad.modelo}",
                        "unidad-${unidad.id}-${unidad.fotoUrl}"
                    ) {
                        // A null here means the type text matched no known drawable, so the truck
                        // icon is drawn instead.
                        val miniatura = miniaturaVehiculo(unidad.tipo)
                        if (miniatura != null) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // weight(1f) gives the image the height left over after the
                                // caption text below it.
                                Image(
                                    painterResource(miniatura),
                                    contentDescription = "Miniatura de referencia: ${unidad.tipo}",
                                    modifier = Modifier.fillMaxWidth().weight(1f),
                                    contentScale = ContentScale.Fit
                                )
                                Text(
                                    "Imagen de referencia",
                                    color = Paleta.tenue,
                                    fontSize = 10.sp
                                )
                            }
                        } else {
                            Icon(
                                Icons.Default.LocalShipping,
                                "Unidad sin foto",
                                Modifier.size(76.dp),
                                tint = azulTecrisi
                            )
                        }
                    }
                    // Declared after the vehicle photo so it draws on top. The modifier order
                    // draws the 4dp surface-coloured ring at the full 80dp, insets by 4dp, and
                    // then clips the photo to a circle inside that ring.
                    FotoRemota(
                        y.fotoUrl,
                        Modifier
                            .align(Alignment.BottomStart)
                            .size(80.dp)
                            .border(4.dp, Paleta.superficie, CircleShape)
                            .padding(4.dp)
                            .clip(CircleShape),
                        contentDescription = "Foto de ${y.nombre}"
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        // Null plates render as an empty line rather than being omitted.
                        Text(
                            unidad.placas.orEmpty(),
                            color = Paleta.texto,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // Blank parts are dropped so no stray space appears, for example marca
                        // "Ford" with an empty modelo shows just "Ford".
                        Text(
                            listOf(unidad.marca, unidad.modelo)
                                .filter { it.isNotBlank() }
                                .joinToString(" "),
                            color = Paleta.tenue,
                            fontSize = 16.sp
                        )
                        // Null and blank values are removed, and the rest are joined with a middle
                        // dot, as in "2020 · Blanco". The line is skipped entirely when neither
                        // value remains.
                        val datos = listOfNotNull(unidad.anio, unidad.color).filter { it.isNotBlank() }
                        if (datos.isNotEmpty()) {
                            Text(datos.joinToString(" · "), color = Paleta.tenue, fontSize = 13.sp)
                        }
                    }
                    // A badge with a 15%-alpha tint of the same blue as its text behind it.
                    Text(
                        "Mi unidad",
                        Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(azulTecrisi.copy(0.15f))
                            .padding(10.dp),
                        color = azulTecrisi,
                        fontSize = 12.sp
                    )
                }
                // Separates the unit block from the personal details; it appears only when a unit
                // exists.
                HorizontalDivider(color = Paleta.borde)
            } else {
                // Without a unit the avatar has no ring and no overlap layout.
                FotoRemota(
                    y.fotoUrl,
                    Modifier.size(80.dp).clip(CircleShape),
                    contentDescription = "Foto de ${y.nombre}"
                )
            }

            Text(
                y.nombre,
                color = Paleta.texto,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // The blood-type line appears only when a value is present.
            y.tipoSangre?.let {
                Text("Tipo de sangre: $it", color = rojo, fontSize = 13.sp)
            }
            // A blank licence number shows "Sin registrar" instead of an empty value.
            Text(
                "Licencia: ${y.licencia.ifBlank { "Sin registrar" }}",
                color = Paleta.tenue,
                fontSize = 13.sp
            )
            y.licenciaVigencia?.let {
                Text("Vigencia: $it", color = Paleta.tenue, fontSize = 13.sp)
            }
            // The red warning appears only when the person may not drive.
            if (!y.puedeManejar) {
                Text(
                    "Inicio de rutas bloqueado",
                    color = rojo,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // Alerts with level "info" are hidden. "danger" is shown in red, and any other level
            // is shown in amber.
            y.alertas.filter { it.nivel != "info" }.forEach { alerta ->
                Text(
                    alerta.texto,
                    color = if (alerta.nivel == "danger") rojo else ambar,
                    fontSize = 13.sp
                )
            }
        }
    }
}
