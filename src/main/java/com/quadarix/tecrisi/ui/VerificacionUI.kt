/*
 * Draws the vehicle-verification UI in Jetpack Compose: a hologram badge, a Hoy No Circula status
 * card, a verification card with a calendar of the current month, a full-screen dialog the driver
 * opens when stopped by police, and a per-unit view with an authorization dialog. Data comes from
 * ApiVerificacion calls made in LaunchedEffect or in a remembered coroutine scope. The top-level
 * composables CulturaRapidaScreen and VerificacionDeUnidad create the MutableState holders. They
 * pass the holders themselves down to helper composables and setter functions, so a child can
 * change what its parent shows. A session-expired exception from any shown load closes the screen
 * through the caller's callback instead of showing an error.
 */
package com.quadarix.tecrisi.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DoNotDisturbOn
import androidx.compose.material.icons.filled.LocalPolice
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quadarix.tecrisi.net.ApiVerificacion
import com.quadarix.tecrisi.net.SesionVencidaException
import com.quadarix.tecrisi.rastreo.Rastreo
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Colores del holograma: par base + reflejo.
private val COLORES_HOLOGRAMA: Map<String, Pair<Color, Color>> = mapOf(
    "00" to (Color(0xFF0E8F7E) to Color(0xFFB8F0E6)),   // verde
    "0" to (Color(0xFF1E63C4) to Color(0xFFC9DCF8)),    // azul
    "1" to (Color(0xFFE08A00) to Color(0xFFFBE3B4)),    // amarillo
    "2" to (Color(0xFFC62828) to Color(0xFFF6C9C9)),    // rojo
    "E" to (Color(0xFF2E8B3E) to Color(0xFFCDEFD3)),    // exento
)

/**
 * Turns state codes into display labels. TarjetaVerificacion shows any code not in this map as the
 * raw string, so a new server code still shows up as text rather than as a blank.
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
    // A hologram key missing from COLORES_HOLOGRAMA, including the blank string, falls back to the
    // muted palette pair, so any unknown value still gets a disc.
    val (base, reflejo) = COLORES_HOLOGRAMA[h] ?: (Paleta.tenue to Paleta.elevada)
    val cuerpo = base
    Box(modifier = Modifier.size(tamano), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Disco holográfico con reflejo en diagonal.
            drawCircle(color = cuerpo)
            // The gradient disc uses 0.42 of the smaller side as its radius, while the first
            // drawCircle fills the full half-side. This leaves a rim of the base colour: at 68.dp
            // the disc's radius is about 28.6dp and the outer circle's is 34dp.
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
            // The dashed ring sits on the gradient disc's edge, with a stroke of 2% of the smaller
            // side (about 1.36dp at 68.dp). Its dash intervals are given in pixels, not dp.
            drawCircle(
                color = Color.White.copy(alpha = 0.9f),
                radius = size.minDimension * 0.42f,
                style = Stroke(
                    width = size.minDimension * 0.02f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 7f)),
                ),
            )
        }
        // The text is stacked over the Canvas by the Box and centred horizontally. Arrangement.Top
        // only matters if the Column is given more height than its content needs.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A blank key shows "?" so the badge never has an empty centre.
            val numero = h.ifBlank { "?" }
            // Two-character keys use a smaller factor so they fit the disc. At 68.dp, "00" gets
            // 0.36 × 68 = 24.48sp and "1" gets 0.46 × 68 = 31.28sp. The line height is fixed at
            // the single-character size.
            Text(
                text = numero,
                color = cuerpo,
                fontSize = ((if (h.length > 1) 0.36f else 0.46f) * tamano.value).sp,
                fontWeight = FontWeight.Black,
                lineHeight = (0.46f * tamano.value).sp,
            )
            // The caption is drawn only at 56.dp and above, so both the 64.dp default and the
            // 68.dp used by TarjetaVerificacion show it. Smaller badges show just the key.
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
 * Maps a severity level string to a palette colour. Any other value, including an empty string,
 * falls back to the muted colour.
 */
fun colorNivel(nivel: String): Color = when (nivel) {
    "success" -> Paleta.verde
    "danger" -> Paleta.rojo
    "warning" -> Paleta.ambar
    "info" -> Paleta.cian
    else -> Paleta.tenue
}

// Card that tells whether the vehicle circulates today under Hoy No Circula.
@Composable
fun SemaforoCircula(verificacion: ApiVerificacion.Verificacion, grande: Boolean = false) {
    // When Hoy No Circula does not apply, the card emits nothing at all, so callers don't need
    // their own check. TarjetaVerificacion and culturaRapidaContenido still check aplicaHnc so
    // they can skip the spacer too.
    if (!verificacion.aplicaHnc) return
    val hoy = verificacion.hoy
    // A null hoy means the unit has no restriction today, which gives the green "circulates"
    // state. Any non-null value switches to red, and its horario and motivo fill the second line.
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
            // When the unit circulates, holograms 0, 00 and E get the exemption wording, and every
            // other hologram gets the "not your rest day" text.
            Text(
                if (hoy != null) "${hoy.horario} · ${hoy.motivo}"
                else if (verificacion.holograma in setOf("0", "00", "E"))
                    "El holograma ${verificacion.holograma} no tiene restricción del Hoy No Circula."
                else "Hoy no te toca descansar.",
                color = Paleta.texto, fontSize = if (grande) 15.sp else 13.sp,
            )
            // Tomorrow's warning is independent of today's state, so it can appear under either
            // colour.
            verificacion.manana?.let {
                Text(
                    "Mañana ${it.dia} no circula (${it.horario}).",
                    color = Paleta.ambar, fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
                )
            }
        }
    }
}

// ====== Tarjeta de verificación ======

/** Tarjeta con el holograma, estado, autorización y avisos de ruta. */
@Composable
fun TarjetaVerificacion(
    v: ApiVerificacion.Verificacion,
    conCalendario: Boolean = true,
    conSemaforo: Boolean = true,
    accion: (@Composable () -> Unit)? = null,
) {
    // The level colour drives both the card border (60% alpha) and the state label, so they always
    // match.
    val e = v.estado
    val nc = colorNivel(e.nivel)
    Tarjeta(borde = nc.copy(alpha = .60f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Holograma(
                h = v.holograma,
                tamano = 68.dp,
            )
            Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
                Text("Verificación vehicular", color = Paleta.tenue, fontSize = 12.sp)
                Text(
                    ETIQUETAS[e.estado] ?: e.estado,
                    color = nc, fontSize = 19.sp, fontWeight = FontWeight.Bold
                )
                // The sticker row needs both a verification that applies and a non-blank sticker
                // name. A bad engomadoHex only turns the dot grey through colorEngomado.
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

        // A present authorization date adds an amber tag. When autorizadaPor is null, the tag
        // names the manager generically.
        v.autorizadaHasta?.let { hasta ->
            Spacer(Modifier.height(6.dp))
            Etiqueta("Autorizada por ${v.autorizadaPor ?: "el gerente"} hasta ${fechaSimple(hasta)}", Paleta.ambar)
        }
        if (v.bloqueaRuta) {
            Spacer(Modifier.height(6.dp))
            Etiqueta("No puede iniciar ruta hasta verificar o que el gerente la autorice", Paleta.rojo)
        }
        // The status card and the calendar each need their own flag and aplicaHnc to be true.
        // culturaRapidaContenido passes false for both and draws a large status card of its own.
        if (conSemaforo && v.aplicaHnc) {
            Spacer(Modifier.height(10.dp))
            SemaforoCircula(v)
        }
        if (conCalendario && v.aplicaHnc) {
            Spacer(Modifier.height(10.dp))
            Text("Hoy No Circula este mes", color = Paleta.texto, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            CalendarioNoCircula(v)
        }
        // The optional action slot is drawn last, after a spacer, only when a composable was
        // supplied.
        accion?.let { Spacer(Modifier.height(10.dp)); it() }
    }
}

/** Calendario del mes de hoy: los días que la unidad no circula en rojo y hoy con borde. */
@Composable
fun CalendarioNoCircula(v: ApiVerificacion.Verificacion) {
    // Only the first 10 characters of fechaHoy are parsed as an ISO date, so a value with a time
    // part still works. If parsing fails, the device's date is used instead.
    val hoy = runCatching { LocalDate.parse(v.fechaHoy.take(10)) }.getOrElse { LocalDate.now() }
    val primero = hoy.withDayOfMonth(1)
    // Restricted days are kept as ISO date strings and matched against LocalDate.toString(). An
    // entry in mes whose first 10 characters are not yyyy-MM-dd, or which falls outside this
    // month, never marks a cell.
    val sinCircular = v.mes.map { it.fecha.take(10) }.toSet()
    // La semana empieza en lunes: antes del día 1 van tantos huecos como días de la semana pasaron.
    val celdas = List(primero.dayOfWeek.value - 1) { null } +
        (1..hoy.lengthOfMonth()).map { primero.withDayOfMonth(it) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row {
            listOf("L", "M", "M", "J", "V", "S", "D").forEach {
                Text(it, Modifier.weight(1f), color = Paleta.tenue, fontSize = 11.sp, textAlign = TextAlign.Center)
            }
        }
        // Cells are grouped into weeks of 7, and the last week is padded with nulls so every row
        // has 7 equal-weight boxes. The 37-cell example gives 6 rows, the last with 2 days and 5
        // blanks.
        celdas.chunked(7).forEach { semana ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                (semana + List(7 - semana.size) { null }).forEach { d ->
                    val no = d != null && d.toString() in sinCircular
                    val forma = RoundedCornerShape(8.dp)
                    Box(
                        Modifier.weight(1f).height(30.dp).clip(forma)
                            .background(if (no) Paleta.rojo.copy(alpha = 0.18f) else Color.Transparent)
                            .border(if (d == hoy) 1.5.dp else 0.dp, if (d == hoy) Paleta.naranja else Color.Transparent, forma),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Blank leading and trailing cells keep their space in the row but draw no
                        // text.
                        if (d != null) Text(
                            "${d.dayOfMonth}", color = if (no) Paleta.rojo else Paleta.texto, fontSize = 12.sp,
                            fontWeight = if (no) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Full-screen dialog for a police stop. It loads its data once when first composed and stacks a
 * second dialog over itself while a photo is selected.
 */
@Composable
fun CulturaRapidaScreen(alCerrar: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val datos = remember { mutableStateOf<ApiVerificacion.Cultura?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val foto = remember { mutableStateOf<String?>(null) }
    // The Unit key makes the load run only once per time this composable enters composition. A
    // reload goes through culturaRapidaContenido instead.
    LaunchedEffect(Unit) {
        try {
            datos.value = ApiVerificacion.cultura()
        } catch (e: SesionVencidaException) {
            // An expired session closes the screen rather than showing an error card. Any other
            // failure stores its message, or "Sin conexión" when the message is null.
            alCerrar()
        } catch (e: Exception) {
            error.value = e.message ?: "Sin conexión"
        }
    }
    Dialog(onDismissRequest = alCerrar, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = Paleta.fondo) {
            // State holders are passed, not values, so the content can reload the data and choose
            // the photo to preview itself.
            culturaRapidaContenido(
                context = context, alCerrar = alCerrar, datos = datos,
                error = error, scope = scope,
                foto = foto,
            )
        }
    }
    // Full-screen preview of the selected photo; tapping anywhere closes it.
    foto.value?.let { path ->
        Dialog(onDismissRequest = { foto.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black).clickable { foto.value = null }, contentAlignment = Alignment.Center) {
                FotoRemota(path, Modifier.fillMaxWidth(), Icons.Default.Description, ContentScale.Fit)
            }
        }
    }
}

// Cuerpo de CulturaRapidaScreen: lo que el chofer le muestra al agente y el aviso a la oficina.
@Composable
fun culturaRapidaContenido(
    context: Context,
    alCerrar: () -> Unit,
    datos: MutableState<ApiVerificacion.Cultura?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    foto: MutableState<String?>,
) {
    // Delegating to the shared holder means that assigning cultura here writes straight into the
    // state created by CulturaRapidaScreen.
    var cultura by datos
    // These two flags are remembered here, so they are reset when this content leaves composition.
    // ubicacionParaOficina becomes true on the first tap, and avisoEnviado keeps the last tracking
    // result.
    var ubicacionParaOficina by remember { mutableStateOf(false) }
    var avisoEnviado by remember { mutableStateOf(false) }
    // The order of steps matters: clearing the data first and then letting culturaRapidaAccion
    // clear the error leaves both null. That combination is what shows the progress bar until the
    // new load finishes.
    fun cargar() {
        cultura = null
        culturaRapidaAccion(scope, error, datos)
    }
    Surface {
        Column(Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {

            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = alCerrar) { Icon(Icons.Default.ArrowBack, "Atr\u00E1s") }
                Text("\u00bfTe detuvo un polic\u00eda?", fontWeight = FontWeight.Bold, color = Paleta.texto, fontSize = 22.sp)
            }
            Text("Conserva la calma. Aqu\u00ED tienes lo que necesitas para mostrarle al agente.", color = Paleta.tenue)

            error.value?.let { msg ->
                TarjetaError(msg) { cargar() }
            }
            val c = cultura
            // While there is no data, the progress bar shows only if there is no error either.
            // After a failure, the error card replaces it.
            if (c == null) {
                if (error.value == null) LinearProgressIndicator(Modifier.fillMaxWidth())
            } else {
                // The large status card comes first, and the verification card follows with its
                // own status card and calendar turned off, so the status is never drawn twice.
                c.unidad?.let { u -> if (u.aplicaHnc) SemaforoCircula(u, true) }
                c.unidad?.let { u -> TarjetaVerificacion(u, false, false) }
                if (c.unidad == null) Text("No tienes una unidad asignada.", color = Paleta.ambar)

                // Avisa a la oficina; el resultado indica si el aviso llevó la ubicación.
                fun avisarOficina() {
                    val nueva = Rastreo.revisionTransito(context)
                    avisoEnviado = nueva; ubicacionParaOficina = true
                    Toast.makeText(context,
                        if (nueva) "La oficina ya sabe d\u00F3nde est\u00E1s"
                        else "Alerta enviada. Activa la ubicaci\u00F3n para que vean d\u00F3nde est\u00E1s.", Toast.LENGTH_LONG).show()
                }
                Button(onClick = { avisarOficina() }, modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = if (ubicacionParaOficina) Paleta.verde else Paleta.naranja)) {
                    Icon(if (ubicacionParaOficina) Icons.Default.Check else Icons.Default.Campaign, null)
                    Spacer(Modifier.width(8.dp))
                    // Before any tap the button invites the driver to alert the office. After a
                    // tap it reads "with location" when the result was true and "without location"
                    // when it was false.
                    Text(when {
                        !ubicacionParaOficina -> "Avisar a la oficina"
                        avisoEnviado -> "Oficina avisada con tu ubicaci\u00f3n"
                        else -> "Oficina avisada (sin ubicaci\u00f3n)"
                    }, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                }

                // DOCUMENTOS: fotos de licencia y certificado; al tocar una se ve en grande.
                SeccionTitulo("Mis documentos")
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top) {
                    // Tapping a document stores its URL in foto, and CulturaRapidaScreen opens the
                    // full-screen preview while foto is non-null. A document without a URL can't
                    // be tapped.
                    Documento("Licencia", c.licencia.fotoUrl, Modifier.weight(1f)) { foto.value = it }
                    Documento("Certificado de verificaci\u00f3n", c.unidad?.certificadoUrl,
                        Modifier.weight(1f)) { foto.value = it }
                }

                // Resumen de licencia, placas y documentos de la unidad; se omiten las filas vacías.
                Tarjeta {
                    // docs may be null when there is no unit. tramo still works because texto is
                    // an extension on a nullable JSONObject and returns an empty string for a null
                    // receiver.
                    val docs = c.unidad?.documentos
                    // Texto de un documento de la unidad, vacío si no lo hay.
                    fun tramo(clave: String): String = docs.texto(clave)
                    // Each row pairs a label with a text built from its parts, and any row whose
                    // text ends up blank is dropped. For example, number "A123", a blank type and
                    // a non-permanent licence with a vigencia give "A123 · vence" followed by the
                    // formatted date.
                    val filas = listOf(
                        "Licencia" to buildString {
                            append(listOf(c.licencia.numero, c.licencia.tipo).filter { it.isNotBlank() }.joinToString(" \u00B7 "))
                            // A permanent licence shows "permanente" and ignores any vigencia
                            // date.
                            if (c.licencia.permanente) append(" \u00B7 permanente")
                            else c.licencia.vigencia?.let { append(" \u00B7 vence ${fechaSimple(it)}") }
                            if (c.licencia.validada) append(" \u00B7 validada por la oficina")
                        },
                        "Placas" to (c.unidad?.placas.orEmpty()),
                        "Tarjeta de circulaci\u00f3n" to tramo("tarjeta_circulacion"),
                        "P\u00f3liza de seguro" to listOf(tramo("poliza_seguro"),
                            tramo("poliza_vigencia").takeIf { it.isNotBlank() }
                                ?.let { "vence ${fechaSimple(it)}" }.orEmpty()).filter { it.isNotBlank() }.joinToString(" \u00B7 "),
                        "Verificaci\u00f3n" to listOfNotNull(
                            c.unidad?.folio?.takeIf { it.isNotBlank() }?.let { "folio $it" },
                            c.unidad?.ultima?.let { "verific\u00f3 el ${fechaSimple(it)}" }).joinToString(" \u00B7 ")
                    ).filter { it.second.isNotBlank() }
                    filas.forEach { (k, v) ->
                        Column(Modifier.padding(vertical = 4.dp)) {
                            Text(k, fontSize = 12.sp, color = Paleta.tenue)
                            Text(v, fontSize = 15.sp, color = Paleta.texto)
                        }
                    }
                }

                // Tarjetas informativas, solo si hay alguna.
                if (c.tarjetas.isNotEmpty()) {
                    SeccionTitulo("Lo que debes saber")
                    c.tarjetas.forEach { t ->
                        Tarjeta {
                            Text(t.titulo, fontWeight = FontWeight.Bold, color = Paleta.texto, fontSize = 16.sp)
                            Spacer(Modifier.height(4.dp))
                            Text(t.texto, color = Paleta.texto, fontSize = 14.sp)
                            // The source line is left out when blank.
                            if (t.fuente.isNotBlank()) Text(t.fuente, color = Paleta.tenue, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
                        }
                    }
                }
                // Bottom spacer so the last card can scroll clear of the screen edge.
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

// Clears the current state and starts the load in the given scope.
private fun culturaRapidaAccion(
    scope: kotlinx.coroutines.CoroutineScope,
    estado: MutableState<String?>,
    tabla: MutableState<ApiVerificacion.Cultura?>
) {
    // The error is cleared before launching, so the error card goes away right away. The data is
    // not touched here: the caller clears it, as cargar does.
    estado.value = null
    // The load runs in the scope passed in, so it is cancelled with that scope. The launched block
    // receives the data holder and the error holder.
    scope.launch(block = VerificacionUICulturaRapidaScreenClosure2x1x1x2x1x1x1(tabla, estado))
}

/**
 * Returns an empty string for a null object, and for a key that is missing or holds JSON null.
 * This stops optString from ever yielding the text "null" for an explicit null. Callers test for
 * blank to hide empty parts.
 */
private fun JSONObject?.texto(nombre: String): String {
    if (this == null || isNull(nombre)) return ""
    return optString(nombre)
}

@Composable
private fun Documento(
    titulo: String,
    url: String?,
    modifier: Modifier,
    alAbrir: (String) -> Unit
) {
    // The tile can only be clicked when a URL exists. The click hands that URL to alAbrir, which
    // in this file stores it as the photo to preview.
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Paleta.superficie)
            .clickable(enabled = url != null) { url?.let(alAbrir) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(110.dp)
                .background(Paleta.elevada),
            contentAlignment = Alignment.Center
        ) {
            // With a URL, the photo is cropped to fill the 110.dp area. Without one, a placeholder
            // label is shown.
            if (url != null) {
                FotoRemota(url, Modifier.fillMaxSize(), Icons.Default.Description, ContentScale.Crop)
            } else {
                Text("Sin foto", color = Paleta.tenue, fontSize = 12.sp)
            }
        }
        Text(
            titulo,
            modifier = Modifier.padding(10.dp),
            color = Paleta.texto,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2
        )
    }
}

// Loads a unit's verification, shows its card and, for users allowed to authorize,
// offers the authorization dialog.
@Composable
fun VerificacionDeUnidad(id: Int, puedeAutorizar: Boolean, salir: () -> Unit) {
    // Loads one unit's verification and draws nothing until the load succeeds. Only users allowed
    // to authorize get the button and dialog, and only for expired or already-authorized
    // verifications.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val verificacion = remember { mutableStateOf<ApiVerificacion.Verificacion?>(null) }
    val mostrar = remember { mutableStateOf(false) }

    // Keying on id reloads whenever a different unit is shown. An expired session calls salir.
    // Other failures leave the state as it was, so a first-time failure draws nothing.
    LaunchedEffect(id) {
        try {
            setVerificacionDeUnidad(verificacion, ApiVerificacion.deVehiculo(id))
        } catch (e: SesionVencidaException) { salir() } catch (_: Exception) {}
    }
    // Returning early here means neither the card nor the dialog is composed while the state is
    // still null.
    val v = leerVerificacion(verificacion) ?: return
    // The authorize button is offered only to users allowed to authorize, and only when the state
    // code is "vencida" or an authorization date already exists, so it can be changed or
    // withdrawn.
    val accion: (@Composable () -> Unit)? = if (puedeAutorizar &&
        (v.estado.estado == "vencida" || v.autorizadaHasta != null)) {
        { botonAutorizar(mostrar, v) }
    } else null
    TarjetaVerificacion(v, accion = accion)

    if (leerMostrarDialogo(mostrar)) {
        // These holders are remembered inside the if, so they are created each time the dialog
        // opens and thrown away when it closes. The date is seeded from the current authorization,
        // or three days after the device's date in ISO form. While the dialog stays open, they
        // keep their values even if v changes.
        val fecha = remember { mutableStateOf(v.autorizadaHasta ?: LocalDate.now().plusDays(3).toString()) }
        val nota = remember { mutableStateOf(v.autorizacionNota ?: "") }
        val cerrar: () -> Unit = { escribirMostrarDialogo(mostrar, false) }
        AlertDialog(
            onDismissRequest = cerrar,
            confirmButton = { VerificacionDeUnidadConfirmar(scope, id, context, fecha, nota, verificacion, mostrar) },
            dismissButton = { VerificacionDeUnidadDescartar(v, scope, id, verificacion, mostrar) },
            title = { Text("Autorización") },
            text = { VerificacionDeUnidadAutorizacion(fecha, nota) }
        )
    }
}

/**
 * Plain reads of .value. Called during composition, they subscribe this composable to the state,
 * so writes made elsewhere recompose it.
 */
private fun leerVerificacion(state: MutableState<ApiVerificacion.Verificacion?>) = state.value

private fun leerMostrarDialogo(state: MutableState<Boolean>) = state.value

private fun leerFecha(state: MutableState<String>) = state.value

private fun leerNota(state: MutableState<String>) = state.value

/**
 * Opens the authorization dialog. Its label depends on whether an authorization date already
 * exists.
 */
@Composable
private fun botonAutorizar(mostrar: MutableState<Boolean>, v: ApiVerificacion.Verificacion) {
    OutlinedButton(
        onClick = { escribirMostrarDialogo(mostrar, true) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp)
    ) {
        Icon(Icons.Default.LockOpen, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(if (v.autorizadaHasta != null) "Cambiar autorización" else "Autorizar que salga a ruta")
    }
}

private fun escribirMostrarDialogo(state: MutableState<Boolean>, mostrar: Boolean) { state.value = mostrar }

// Body of the authorization dialog: date limit and reason.
@Composable
internal fun VerificacionDeUnidadAutorizacion(
    autorizarHasta: MutableState<String>,
    motivo: MutableState<String>
) {
    // Each edit is written back into the holders created by VerificacionDeUnidad, so the confirm
    // button reads the latest date and reason.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Tú decides si la unidad puede salir a ruta mientras va a verificar. Queda registrado con tu nombre.",
            fontSize = 13.sp
        )
        CampoFecha("Autorizar hasta", autorizarHasta.value, { setAutorizarHasta(autorizarHasta, it) })
        CampoTexto("Motivo", motivo.value, { setMotivo(motivo, it) }, max = 200)
    }
}

// Confirm button of the authorization dialog.
@Composable
internal fun VerificacionDeUnidadConfirmar(
    scope: CoroutineScope,
    unidadId: Int,
    context: Context,
    state: MutableState<String>,
    state1: MutableState<String>,
    state2: MutableState<ApiVerificacion.Verificacion?>,
    state3: MutableState<Boolean>
) {
    // The request runs in the caller's scope, so it ends if that scope is cancelled; the four
    // states are the date, the note, the verification and the dialog flag.
    TextButton(onClick = {
        scope.launch(
            block = VerificacionUIVerificacionDeUnidadClosure4x1x1x1(unidadId, state, state1, state2, state3, context)
        )
    }) {
        Text("Autorizar")
    }
}

// Dismiss row of the authorization dialog; the extra action only shows when an authorization exists.
@Composable
internal fun VerificacionDeUnidadDescartar(
    verificacion: ApiVerificacion.Verificacion,
    scope: CoroutineScope,
    unidadId: Int,
    state: MutableState<ApiVerificacion.Verificacion?>,
    mostrarDialogo: MutableState<Boolean>
) {
    // The context is read during composition because the onClick lambda below is not composable
    // and cannot call LocalContext.
    val context = LocalContext.current
    Row {
        // Withdrawing is offered only when the verification already carries an authorization
        // date; with none, only Cancel is shown.
        if (verificacion.autorizadaHasta != null) {
            TextButton(onClick = {
                scope.launch(
                    block = VerificacionUIVerificacionDeUnidadClosure5x1x1x1x1(unidadId, state, mostrarDialogo, context)
                )
            }) {
                Text("Retirar autorización")
            }
        }
        // Cancel only hides the dialog and sends no request.
        TextButton(onClick = { mostrarDialogo.value = false }) {
            Text("Cancelar")
        }
    }
}

internal fun setCulturaRapida(state: MutableState<ApiVerificacion.Cultura>, cultura: ApiVerificacion.Cultura) {
    state.value = cultura
}

internal fun setCulturaRapidaTexto(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setCulturaRapidaTextoLocal(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Replacing the value recomposes every composable that reads this holder, which is how a new load
 * or a finished authorization shows up on the card.
 */
internal fun setVerificacionDeUnidad(
    state: MutableState<ApiVerificacion.Verificacion?>,
    verificacion: ApiVerificacion.Verificacion
) {
    state.value = verificacion
}

/**
 * Writes the edited date into the dialog's holder.
 */
private fun setAutorizarHasta(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Writes the edited reason into the dialog's holder.
 */
private fun setMotivo(state: MutableState<String>, s: String) {
    state.value = s
}

// Quick-access button that shows a police-stop question over a gradient background.
@Composable
fun BotonCulturaRapida(alTocar: () -> Unit) {
    // The whole 64.dp gradient box is the tap target. The two leading spaces in the text act as
    // the gap after the icon.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.horizontalGradient(listOf(Color(0xFF1E3A8A), Color(0xFF2563EB))))
            .clickable { alTocar() },
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.LocalPolice, null, modifier = Modifier.size(28.dp), tint = Color.White)
            Text("  ¿Te detuvo un policía?", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
    }
}
