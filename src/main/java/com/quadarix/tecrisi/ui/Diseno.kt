/*
 * Shared look and formatting helpers for the app's screens. Theme colors are read from Paleta on
 * every access, and TemaSinister lays them over a Material3 scheme picked by TemaApp.oscuro.
 * Composites are built from the smaller pieces: Kpi and TarjetaError use Tarjeta, Kpi and
 * EstadoVacio use IconoInsignia, and Avatar wraps FotoRemota with an initials fallback. The
 * formatting functions turn ISO strings and numbers into Mexican Spanish text, using the private
 * zona and es values and one shared parser. Missing or unparseable input yields a placeholder such
 * as "—" or "sin datos" instead of throwing.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

// ───── Zona horaria y formato (español México) ─────
private val zona: ZoneId = ZoneId.of("America/Mexico_City")
/**
 * Drives month abbreviations in the date patterns and the decimal and grouping separators in every
 * String.format call below.
 */
private val es = Locale.forLanguageTag("es-MX")

// ───── Tema ─────
// Los colores salen de la paleta activa.

val fondoSinister: Color get() = Paleta.fondo
/**
 * These are getters, not stored values, so each read returns the palette color active at that
 * moment, even after a theme switch.
 */
val panelSinister: Color get() = Paleta.superficie
val naranjaSinister: Color get() = Paleta.naranja

/** Botón para alternar claro/oscuro. */
@Composable
fun BotonTema(tinte: Color = Paleta.tenue) {
    // The icon shows the mode the button switches to: a sun while dark mode is on, a moon
    // otherwise.
    IconButton(onClick = { TemaApp.cambiar() }) {
        Icon(
            imageVector = if (TemaApp.oscuro) Icons.Filled.LightMode else Icons.Filled.DarkMode,
            contentDescription = if (TemaApp.oscuro) "Cambiar a claro" else "Cambiar a oscuro",
            tint = tinte,
        )
    }
}

/**
 * Tema claro/oscuro que mapea la paleta Sinister sobre Material3.
 */
@Composable
fun TemaSinister(content: @Composable () -> Unit) {
    // Starts from Material defaults; only the three styles overridden below change.
    val tipografia = Typography()
    // Picking the base by mode means any color role not overridden in copy keeps that mode's
    // Material default.
    val base = if (TemaApp.oscuro) darkColorScheme() else lightColorScheme()
    // The surface container roles collapse onto three palette tones (fondo, superficie, elevada),
    // so Material components that read those roles draw with the palette.
    val colores = base.copy(
        primary = Paleta.naranja, onPrimary = Color(0xFF231403),
        secondary = Paleta.cian, tertiary = Paleta.verde,
        background = Paleta.fondo, onBackground = Paleta.texto,
        surface = Paleta.superficie, onSurface = Paleta.texto,
        surfaceVariant = Paleta.elevada, onSurfaceVariant = Paleta.tenue,
        surfaceContainer = Paleta.superficie, surfaceContainerHigh = Paleta.elevada,
        surfaceContainerHighest = Paleta.superficie, surfaceContainerLow = Paleta.fondo,
        surfaceContainerLowest = Paleta.fondo, surfaceBright = Paleta.elevada, surfaceDim = Paleta.fondo,
        error = Paleta.rojo, outline = Paleta.borde, outlineVariant = Paleta.borde,
        secondaryContainer = Paleta.naranja.copy(alpha = 0.18f), onSecondaryContainer = Paleta.naranja,
    )
    MaterialTheme(
        colorScheme = colores,
        typography = tipografia.copy(
            headlineMedium = tipografia.headlineMedium.copy(fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp),
            titleLarge = tipografia.titleLarge.copy(fontWeight = FontWeight.Bold),
            titleMedium = tipografia.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        ),
        content = content,
    )
}

/** Superficie base con un resplandor naranja de esquina. */
fun Modifier.fondoSinister(): Modifier = background(Paleta.fondo).background(
    brush = Brush.radialGradient(
        colors = listOf(Paleta.naranja.copy(alpha = 0.10f), Color.Transparent),
        center = Offset(980f, -80f),
        radius = 900f
    )
)

// ───── Componentes ─────

/** Tarjeta sobria con borde sutil. */
@Composable
fun Tarjeta(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    borde: Color = Paleta.borde,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val forma = RoundedCornerShape(20.dp)
    val colores = CardDefaults.cardColors(containerColor = Paleta.superficie)
    // The card always fills the width; the caller's modifier is applied before it.
    val mod = modifier.fillMaxWidth()
    // The clickable Card overload takes a non-null onClick, so null selects the plain overload;
    // shape, colors and border match in both branches.
    if (onClick != null) {
        Card(onClick = onClick, modifier = mod, shape = forma, colors = colores, border = BorderStroke(1.dp, borde)) {
            Column(Modifier.padding(padding)) { content() }
        }
    } else {
        Card(modifier = mod, shape = forma, colors = colores, border = BorderStroke(1.dp, borde)) {
            Column(Modifier.padding(padding)) { content() }
        }
    }
}

/** Insignia de ícono con un tono suave del color del ícono. */
@Composable
fun IconoInsignia(icono: ImageVector, color: Color, tamano: Dp = 40.dp) {
    // Corner radius and icon size scale with the badge, e.g. 40dp gives a 12.8dp radius and a 22dp
    // icon.
    Box(
        Modifier
            .size(tamano)
            .clip(RoundedCornerShape(tamano * 0.32f))
            .background(color.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center
    ) {
        Icon(icono, contentDescription = null, tint = color, modifier = Modifier.size(tamano * 0.55f))
    }
}

/** Tarjeta de KPI: insignia de ícono + número grande + etiqueta diminuta. */
@Composable
fun Kpi(
    titulo: String,
    valor: String,
    icono: ImageVector,
    color: Color,
    modifier: Modifier = Modifier,
    sub: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // Content relies on Tarjeta's Column and 16dp padding, so the pieces stack vertically.
    Tarjeta(modifier = modifier, onClick = onClick) {
        IconoInsignia(icono, color, 36.dp)
        Spacer(Modifier.height(14.dp))
        // Only one line is allowed and no overflow is set, so long values are clipped rather than
        // ellipsized.
        Text(valor, fontSize = 28.sp, fontWeight = FontWeight.Bold, color = Paleta.texto, maxLines = 1)
        Text(titulo, fontSize = 13.sp, color = Paleta.tenue, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (sub != null) {
            // The subtitle takes the KPI's accent color, unlike the muted title.
            Text(sub, color = color, fontSize = 12.sp, maxLines = 1, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/** Etiqueta de estado (color por estado). */
@Composable
fun Etiqueta(texto: String, tono: Color, modifier: Modifier = Modifier) {
    // Clip comes before background so the tint takes the pill shape; padding comes after so the
    // tint also covers the padded area.
    Text(
        texto,
        color = tono,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        modifier = modifier
            .clip(CircleShape)
            .background(tono.copy(alpha = 0.16f))
            .padding(horizontal = 10.dp, vertical = 4.dp)
    )
}

/** Hasta dos iniciales en mayúsculas; "?" si no hay nombre. */
fun iniciales(nombre: String?): String {
    // Blank pieces are dropped, so repeated spaces add no empty words; e.g. "ana  maría lópez"
    // keeps "ana" and "maría" and becomes "AM".
    val partes = (nombre ?: "").split(" ").filter { it.isNotBlank() }.take(2)
    // ifBlank covers null, empty and all-space names, which all end up as "?".
    return partes.joinToString("") { it.take(1) }.uppercase().ifBlank { "?" }
}

/** Avatar circular con gradiente; carga la foto si la hay. */
@Composable
fun Avatar(nombre: String?, fotoUrl: String?, tamano: Dp = 44.dp, color: Color = Paleta.naranja) {
    // Clip and border go on the outer modifier, so the photo and the fallback share the same
    // circle; the trailing block passed to FotoRemota draws the gradient with initials.
    FotoRemota(
        url = fotoUrl,
        modifier = Modifier
            .size(tamano)
            .clip(CircleShape)
            .border(2.dp, color.copy(alpha = 0.5f), CircleShape),
        contentDescription = nombre,
    ) {
        Box(
            Modifier.fillMaxSize().background(Brush.linearGradient(listOf(color, color.copy(alpha = 0.45f)))),
            contentAlignment = Alignment.Center
        ) {
            // Font size is 36% of the diameter, e.g. 44dp gives 15.84sp.
            Text(iniciales(nombre), color = Color.White, fontWeight = FontWeight.Bold, fontSize = (tamano.value * 0.36f).sp)
        }
    }
}

/** Encabezado de pestaña: supertítulo diminuto + título enorme + acciones opcionales. */
@Composable
fun Encabezado(
    supertitulo: String,
    titulo: String,
    modifier: Modifier = Modifier,
    acciones: @Composable RowScope.() -> Unit = lambda1850715970,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all leftover width, which pushes the actions to the
        // right edge.
        Column(Modifier.weight(1f)) {
            // Uppercasing happens here, so callers pass normal-case text.
            Text(
                supertitulo.uppercase(), fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                color = Paleta.naranja, letterSpacing = 1.6.sp
            )
            Text(
                titulo, style = MaterialTheme.typography.headlineMedium, color = Paleta.texto,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
        }
        acciones()
    }
}

/** Encabezado de sección con acción opcional a la derecha. */
@Composable
fun SeccionTitulo(titulo: String, modifier: Modifier = Modifier, accion: (@Composable () -> Unit)? = null) {
    Row(
        modifier = modifier.fillMaxWidth().padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            titulo,
            style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            color = Paleta.texto,
            modifier = Modifier.weight(1f)
        )
        // When accion is null, the title takes the whole row.
        accion?.invoke()
    }
}

/** Estado vacío centrado: gran ícono + título + descripción. */
@Composable
fun EstadoVacio(icono: ImageVector, titulo: String, detalle: String? = null, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().padding(vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The badge uses the muted tone at 64dp, so empty states look neutral.
        IconoInsignia(icono, Paleta.tenue, 64.dp)
        Text(titulo, color = Paleta.texto, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 16.dp))
        if (detalle != null) {
            // Side padding keeps long centered descriptions away from the edges.
            Text(detalle, color = Paleta.tenue, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp, start = 24.dp, end = 24.dp))
        }
    }
}

/** Tarjeta de error con botón de reintentar. */
@Composable
fun TarjetaError(mensaje: String, reintentar: () -> Unit) {
    // The half-alpha red border sets errors apart from ordinary cards, which use Paleta.borde.
    Tarjeta(borde = Paleta.rojo.copy(alpha = 0.5f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.ErrorOutline, contentDescription = null, tint = Paleta.rojo)
            // weight(1f) lets a long message wrap while the retry button stays visible at the
            // right.
            Text(mensaje, color = Paleta.texto, fontSize = 14.sp, modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
            TextButton(onClick = reintentar, content = lambda920035913)
        }
    }
}

/** Barra de nivel (verde / ámbar / rojo por umbrales). */
@Composable
fun BarraNivel(pct: Double?, modifier: Modifier = Modifier) {
    // pct is read as 0–100 and clamped to a 0–1 fraction, e.g. 42.0 gives 0.42, 130 gives 1.0, and
    // null gives 0 (empty bar).
    val f = ((pct ?: 0.0) / 100.0).coerceIn(0.0, 1.0).toFloat()
    // null is muted, below 15 is red, 15 up to under 35 is amber, and 35 or more is green; e.g. 20
    // is amber, and negatives are red with an empty bar.
    val color = when {
        pct == null -> Paleta.tenue
        pct < 15 -> Paleta.rojo
        pct < 35 -> Paleta.ambar
        else -> Paleta.verde
    }
    // The outer box is the full-width track in the elevated tone; the inner box is the colored
    // fill.
    Box(
        modifier
            .height(6.dp)
            .clip(CircleShape)
            .background(Paleta.elevada)
    ) {
        // fillMaxWidth(f) takes that fraction of the track's width, so f = 0 draws no visible
        // fill.
        Box(Modifier.fillMaxHeight().fillMaxWidth(f).clip(CircleShape).background(color))
    }
}

// ───── Formato ─────

/**
 * Interpreta una fecha ISO; si no trae indicador de zona se toma como UTC.
 */
private fun instante(iso: String?): Instant? {
    // Null goes straight to null, so every caller can map it to its own placeholder.
    if (iso == null) return null
    // A parse that succeeds returns from the function at once; an exception is swallowed and
    // parsing falls through to the local-time attempt.
    runCatching { return Instant.parse(iso) }
    // A trailing Z is stripped and the rest is read as a zone-less date-time fixed to UTC; if that
    // also fails, the result is null.
    return runCatching { LocalDateTime.parse(iso.removeSuffix("Z")).toInstant(ZoneOffset.UTC) }.getOrNull()
}

/** Solo la fecha (de una hora/cadena ISO). */
fun fechaSimple(iso: String?): String {
    if (iso == null) return "—"
    // take(10) keeps the date part, so plain dates and full timestamps both work; there is no zone
    // conversion, so the calendar day is the one written in the string.
    return runCatching { LocalDate.parse(iso.take(10)).format(DateTimeFormatter.ofPattern("d MMM yyyy", es)) }.getOrDefault("—")
}

/** Fecha + hora en hora local de CDMX, p.ej. "26 may · 17:32". */
fun fechaHora(iso: String?): String {
    val t = instante(iso) ?: return "—"
    // The instant is moved to Mexico City time before formatting, so the shown day and hour are
    // local, not UTC.
    return t.atZone(zona).format(DateTimeFormatter.ofPattern("d MMM · HH:mm", es))
}

/** Antigüedad relativa, p.ej. "hace 12 min" / "hace 2 h". */
fun haceCuanto(iso: String?): String {
    val t = instante(iso) ?: return "sin datos"
    // toMinutes truncates toward zero, and future timestamps give negatives, which land in
    // "ahora".
    val min = Duration.between(t, Instant.now()).toMinutes()
    return when {
        min < 1 -> "ahora"
        min < 60 -> "hace $min min"
        // Each unit uses integer division, e.g. 59 min gives "hace 59 min", 150 gives "hace 2 h",
        // and 3000 gives "hace 2 d".
        min < 24 * 60 -> "hace ${min / 60} h"
        else -> "hace ${min / (24 * 60)} d"
    }
}

/** Dinero compacto. */
fun dinero(v: Double?): String {
    // Null gives the same dash that the date helpers use.
    if (v == null) return "—"
    return when {
        // Thresholds compare the absolute value, so negatives get the same tiers: 2,450,000 gives
        // "$2.5 M", 250,000 gives "$250 mil", and 12,345 gives "$12,345", with separators taken
        // from es.
        kotlin.math.abs(v) >= 1_000_000 -> "$" + String.format(es, "%.1f M", v / 1_000_000)
        kotlin.math.abs(v) >= 100_000 -> "$" + String.format(es, "%.0f mil", v / 1_000)
        else -> "$" + String.format(es, "%,.0f", v)
    }
}

/** Dinero con todos los dígitos (para detalle). */
fun dineroCompleto(v: Double?): String =
    if (v == null) "—" else "$" + String.format(es, "%,.2f", v)
