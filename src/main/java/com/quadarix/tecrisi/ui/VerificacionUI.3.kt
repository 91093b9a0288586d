package com.quadarix.tecrisi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadarix.tecrisi.net.ApiVerificacion

// ====== Tarjeta de verificación ======

/** Tarjeta con el holograma, estado, autorización y avisos de ruta. */
@Composable
fun TarjetaVerificacion(
    v: ApiVerificacion.Verificacion,
    conCalendario: Boolean = true,
    conSemaforo: Boolean = true,
    accion: (@Composable () -> Unit)? = null,
) {
    val e = v.estado
    val nc = colorNivel(e.nivel)
    // The border uses the level color at 60% opacity, so the card's edge matches the state text
    // color.
    Tarjeta(borde = nc.copy(alpha = .60f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Holograma(
                svg = v.holograma,
                tamano = 68.dp,
            )
            Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
                Text("Verificación vehicular", color = Paleta.tenue, fontSize = 12.sp)
                // A state with no entry in ETIQUETAS is shown as its raw value rather than left
                // blank.
                Text(
                    ETIQUETAS[e.estado] ?: e.estado,
                    color = nc, fontSize = 19.sp, fontWeight = FontWeight.Bold
                )
                // The sticker row needs both that the rule applies and a non-blank sticker name,
                // so a blank name never shows an empty "Engomado" line.
                if (e.aplica && e.engomado.isNotBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier
                                .size(12.dp)
                                .clip(CircleShape)
                                .background(colorEngomado(e.engomadoHex))
                        )
                        Text(
                            "Engomado ${e.engomado} · descansa los ${e.diaNoCircula}",
                            modifier = Modifier.weight(1f).padding(start = 6.dp),
                            color = Paleta.texto, fontSize = 13.sp
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(e.texto, color = Paleta.texto, fontSize = 14.sp)

        // This line appears only when an authorization end date exists; without it nothing about
        // authorization is shown.
        v.autorizadaHasta?.let { hasta ->
            Spacer(Modifier.height(6.dp))
            // When no authorizer name is present, the text falls back to "el gerente".
            Etiqueta("Autorizada por ${v.autorizadaPor ?: "el gerente"} hasta ${fechaSimple(hasta)}", Paleta.ambar)
        }
        if (v.bloqueaRuta) {
            Spacer(Modifier.height(6.dp))
            Etiqueta("No puede iniciar ruta hasta verificar o que el gerente la autorice", Paleta.rojo)
        }
        // The caller's flag alone does not show the traffic light; it also needs aplicaHnc, so
        // vehicles outside the rule never get it.
        if (conSemaforo && v.aplicaHnc) {
            Spacer(Modifier.height(10.dp))
            SemaforoCircula(v)
        }
        // The calendar follows the same double condition as the traffic light.
        if (conCalendario && v.aplicaHnc) {
            Spacer(Modifier.height(10.dp))
            Text("Hoy No Circula este mes", color = Paleta.texto, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            CalendarioNoCircula(v)
        }
        // The spacer is added only when an action is passed, so a card without one gets no
        // trailing gap.
        accion?.let { Spacer(Modifier.height(10.dp)); it() }
    }
}
