package com.quadarix.tecrisi.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Colores del holograma: par base + reflejo.
private val COLORES_HOLOGRAMA: Map<String, Pair<Color, Color>> = mapOf(
    "00" to (Color(0xFF0E8F7E) to Color(0xFFB8F0E6)),   // verde
    "0" to (Color(0xFF1E63C4) to Color(0xFFC9DCF8)),    // azul
    "1" to (Color(0xFFE08A00) to Color(0xFFFBE3B4)),    // amarillo
    "2" to (Color(0xFFC62828) to Color(0xFFF6C9C9)),    // rojo
    "E" to (Color(0xFF2E8B3E) to Color(0xFFCDEFD3)),    // exento
)

/**
 * Status keys mapped to the labels shown to the user.
 */
private val ETIQUETAS: Map<String, String> = mapOf(
    "vencida" to "Vencida",
    "por_vencer" to "Por vencer",
    "en_periodo" to "Ya toca verificar",
    "proxima" to "Próxima",
    "vigente" to "Vigente",
    "sin_datos" to "Faltan datos",
    "sin_holograma" to "Sin holograma",
    "no_aplica" to "No aplica",
)

/** Holograma procedural con el color de cada holograma; atenuado si el holograma no tiene color propio. */
@Composable
fun Holograma(h: String, tamano: Dp = 64.dp) {
    // Any code not in the map, including blank, falls back to the muted palette pair instead of
    // failing.
    val (base, reflejo) = COLORES_HOLOGRAMA[h] ?: (Paleta.tenue to Paleta.elevada)
    val cuerpo = base
    Box(modifier = Modifier.size(tamano), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Disco holográfico con reflejo en diagonal.
            drawCircle(color = cuerpo)
            // The gradient disc covers 84% of the smallest side (radius 0.42), so a ring of the
            // solid base stays visible around it.
            drawCircle(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.9f),
                        reflejo,
                        cuerpo.copy(alpha = 0.3f),
                    ),
                    start = Offset.Zero,
                    end = Offset(size.width, size.height),
                ),
                radius = size.minDimension * 0.42f,
            )
            // The dashed ring shares the gradient's radius so it traces that disc's edge; its
            // width scales with size, e.g. 1.28 px on a 64 px canvas.
            drawCircle(
                color = Color.White.copy(alpha = 0.9f),
                radius = size.minDimension * 0.42f,
                style = Stroke(
                    width = size.minDimension * 0.02f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 7f)),
                ),
            )
        }
        // The number and caption are stacked from the top and centred horizontally over the
        // canvas.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A blank code shows "?" so the disc never renders an empty number.
            val numero = h.ifBlank { "?" }
            Text(
                text = numero,
                color = cuerpo,
                fontSize = ((if (h.length > 1) 0.36f else 0.46f) * tamano.value).sp,
                fontWeight = FontWeight.Black,
                lineHeight = (0.46f * tamano.value).sp,
            )
            // Below 56 dp the caption is skipped; at 64 dp its font would be 0.075 × 64 = 4.8 sp,
            // and smaller discs leave no room for it.
            if (tamano >= 56.dp) {
                Text(
                    text = if (h == "E") "EXENTO" else "HOLOGRAMA",
                    color = cuerpo,
                    fontSize = (0.075f * tamano.value).sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.5.sp,
                )
            }
        }
    }
}

/** Color del engomado a partir de su hex; gris si el hex no es válido. */
fun colorEngomado(hex: String): Color = runCatching { Color(android.graphics.Color.parseColor(hex)) }
    .getOrElse { Color.Gray }

/**
 * Unknown severity levels fall back to the muted palette colour.
 */
fun colorNivel(nivel: String): Color = when (nivel) {
    "success" -> Paleta.verde
    "danger" -> Paleta.rojo
    "warning" -> Paleta.ambar
    "info" -> Paleta.cian
    else -> Paleta.tenue
}
