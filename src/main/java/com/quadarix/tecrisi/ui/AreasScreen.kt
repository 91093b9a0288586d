/*
 * Shows the area picker: a greeting header with theme and logout actions, an error card or loading
 * bar when needed, and one card per work area. AreasScreen reads the display name from Api and the
 * permission flags from Accesos. It passes each flag to AreaCard as habilitada, which switches the
 * card between an active, tinted look and a dimmed, locked one. Tapping an enabled card calls
 * elegir with "admin" or "chofer". Retrying the error calls recargar, and the logout button calls
 * salir.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SpaceDashboard
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadarix.tecrisi.net.Accesos
import com.quadarix.tecrisi.net.Api

/**
 * Pantalla de selección de área según los [Accesos] de la cuenta. Si un área
 * no le corresponde queda atenuada con candado. Incluye el botón de tema.
 */
@Composable
fun AreasScreen(
    accesos: Accesos?,
    error: String?,
    recargar: () -> Unit,
    elegir: (String) -> Unit,
    salir: () -> Unit,
) = TemaSinister {
    // Modifier order matters here. The system bar insets are applied before verticalScroll, so the
    // scrolling area stays inside them. The 20dp padding comes after the scroll, so it belongs to
    // the content and scrolls with it.
    Surface(Modifier.fillMaxSize(), color = Paleta.fondo) {
        Column(
            Modifier
                .fillMaxSize()
                .fondoSinister()
                .systemBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Cabecera de identidad: avatar + saludo + acciones.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The avatar and greeting take the name from Api, not from a parameter, so they
                // show whatever Api holds when the screen is composed.
                Avatar(Api.nombre, null, tamano = 48.dp)
                // weight(1f) gives this column all the width left over, which keeps the theme and
                // logout buttons pinned to the right edge. maxLines = 1 keeps a long name on a
                // single line.
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text("Hola,", color = Paleta.tenue, fontSize = 14.sp)
                    // orEmpty makes a null name show as an empty line instead of failing.
                    Text(
                        Api.nombre.orEmpty(),
                        color = Paleta.texto,
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                        maxLines = 1,
                    )
                }
                BotonTema()
                IconButton(onClick = salir) {
                    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Salir", tint = Paleta.texto)
                }
            }

            Spacer(Modifier.height(12.dp))
            Text("¿Cómo trabajas hoy?", color = Paleta.texto, style = MaterialTheme.typography.headlineMedium)
            Text("Puedes cambiar de área cuando quieras; tus permisos son los mismos.",
                color = Paleta.tenue, fontSize = 14.sp)

            // The error card appears whenever error is non-null, even if accesos is also set. Its
            // retry action calls recargar.
            error?.let { TarjetaError(it, reintentar = recargar) }

            // The loading bar shows only while there is neither access data nor an error. It
            // disappears as soon as either one arrives.
            if (accesos == null && error == null) {
                LinearProgressIndicator(Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp)))
            }

            // When accesos is null, accesos?.administracion == true is false, so both cards stay
            // locked while loading or after an error. remember(elegir) keeps the same click lambda
            // across recompositions until elegir itself changes.
            AreaCard(
                titulo = "Administración",
                detalle = "Tablero, flota en vivo, licencias y equipo",
                icono = Icons.Filled.SpaceDashboard,
                color = Paleta.cian,
                habilitada = accesos?.administracion == true,
                abrir = remember(elegir) { { elegir("admin") } },
            )
            // Same pattern as the card above, using the chofer flag and the key "chofer".
            AreaCard(
                titulo = "Manejar",
                detalle = "Mis rutas, navegación, unidad y walkie",
                icono = Icons.Filled.LocalShipping,
                color = Paleta.naranja,
                habilitada = accesos?.chofer == true,
                abrir = remember(elegir) { { elegir("chofer") } },
            )
        }
    }
}

/** Tarjeta de área con insignia temática; atenuada y bloqueada si la cuenta no la tiene. */
@Composable
private fun AreaCard(
    titulo: String,
    detalle: String,
    icono: androidx.compose.ui.graphics.vector.ImageVector,
    color: Color,
    habilitada: Boolean,
    abrir: () -> Unit,
) {
    // With enabled = habilitada, the Card ignores taps when locked, so abrir runs only for areas
    // the account holds. When enabled, the border is the area color at 0.45 alpha and the gradient
    // starts at 0.18 alpha. When locked, the border uses Paleta.borde, the gradient starts at
    // 0.04, and the container drops to half alpha.
    Card(
        onClick = abrir,
        enabled = habilitada,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = Paleta.superficie,
            disabledContainerColor = Paleta.superficie.copy(alpha = 0.5f),
        ),
        border = BorderStroke(
            1.dp,
            if (habilitada) color.copy(alpha = 0.45f) else Paleta.borde,
        ),
    ) {
        // Fondo degradado: la tarjeta se tiñe del color del área.
        Box(
            Modifier.background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        color.copy(alpha = if (habilitada) 0.18f else 0.04f),
                        Color.Transparent,
                    ),
                ),
            ),
        ) {
            Row(Modifier.padding(22.dp), verticalAlignment = Alignment.CenterVertically) {
                // The badge takes the area color when enabled and the muted Paleta.tenue when
                // locked, matching the trailing icon's tint.
                IconoInsignia(icono, if (habilitada) color else Paleta.tenue, tamano = 56.dp)
                Column(Modifier.weight(1f).padding(horizontal = 16.dp)) {
                    Text(titulo, color = Paleta.texto, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                    // A locked card swaps its description for a fixed notice, so the user sees why
                    // the card cannot be opened.
                    Text(
                        if (habilitada) detalle else "Tu cuenta no tiene acceso a esta área",
                        color = Paleta.tenue,
                        fontSize = 13.sp,
                    )
                }
                // The arrow or lock is decorative, so contentDescription is null. The title and
                // detail text already carry the meaning.
                Icon(
                    if (habilitada) Icons.AutoMirrored.Filled.ArrowForward else Icons.Filled.Lock,
                    contentDescription = null,
                    tint = if (habilitada) color else Paleta.tenue,
                )
            }
        }
    }
}
