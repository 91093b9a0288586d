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

@Composable
fun CulturaRapidaScreen(alCerrar: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val datos = remember { mutableStateOf<ApiVerificacion.Cultura?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val foto = remember { mutableStateOf<String?>(null) }
    // Runs once when the screen enters composition; the Unit key keeps recompositions from
    // refetching.
    LaunchedEffect(Unit) {
        try {
            datos.value = ApiVerificacion.cultura()
        } catch (e: SesionVencidaException) {
            // An expired session closes the screen instead of showing an error, so the caller
            // decides what comes next.
            alCerrar()
        } catch (e: Exception) {
            // Any other failure is shown as text, falling back to a fixed message when the
            // exception carries none.
            error.value = e.message ?: "Sin conexión"
        }
    }
    // Platform default width is off so the dialog can fill the whole screen.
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
            // Clearing the path removes this dialog; both back and a tap do the same.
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
    var cultura by datos
    var ubicacionParaOficina by remember { mutableStateOf(false) }
    var avisoEnviado by remember { mutableStateOf(false) }
    fun cargar() {
        // Both fields are cleared before loading, so the screen shows the progress bar again
        // rather than stale data while a retry is in flight.
        cultura = null
        // Any exception ends in error and leaves cultura null, which hides the content and shows
        // TarjetaError with a retry. A null message also leaves error null, so the progress bar
        // stays up with no retry card.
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
            if (c == null) {
                // The progress bar shows only while there is neither data nor an error, so it
                // never appears together with TarjetaError.
                if (error.value == null) LinearProgressIndicator(Modifier.fillMaxWidth())
            } else {
                // The traffic light for circulation is shown only for units where aplicaHnc holds,
                // while the verification card is shown for any assigned unit.
                c.unidad?.let { u -> if (u.aplicaHnc) SemaforoCircula(u, true) }
                c.unidad?.let { u -> TarjetaVerificacion(u, false, false) }
                if (c.unidad == null) Text("No tienes una unidad asignada.", color = Paleta.ambar)

                // Avisa a la oficina; el resultado indica si el aviso llevó la ubicación.
                fun avisarOficina() {
                    val nueva = Rastreo.revisionTransito(context)
                    // ubicacionParaOficina only records that the office was alerted at least once;
                    // avisoEnviado records whether that alert carried the location. Both are set
                    // on every tap, so the last tap decides the label.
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
                    // The label has three states: not yet alerted, alerted with location, and
                    // alerted without it. avisoEnviado is only read once ubicacionParaOficina is
                    // true.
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
                    Documento("Licencia", c.licencia.fotoUrl, Modifier.weight(1f)) { foto.value = it }
                    Documento("Certificado de verificaci\u00f3n", c.unidad?.certificadoUrl,
                        Modifier.weight(1f)) { foto.value = it }
                }

                // Resumen de licencia, placas y documentos de la unidad; se omiten las filas vacías.
                Tarjeta {
                    val docs = c.unidad?.documentos
                    // Texto de un documento de la unidad, vacío si no lo hay.
                    fun tramo(clave: String): String = docs.texto(clave)
                    // Each row pairs a label with its text, and the final filter drops rows whose
                    // text is blank. For example, a license with number "A123", type "B" and
                    // permanent set gives "A123 · B · permanente".
                    val filas = listOf(
                        "Licencia" to buildString {
                            append(listOf(c.licencia.numero, c.licencia.tipo).filter { it.isNotBlank() }.joinToString(" \u00B7 "))
                            // A permanent license never shows an expiry date, even when vigencia
                            // is present.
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
                            // The source line is optional and omitted when blank.
                            if (t.fuente.isNotBlank()) Text(t.fuente, color = Paleta.tenue, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
                        }
                    }
                }
                // Extra bottom space keeps the last card clear of the screen edge when scrolled to
                // the end.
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
    // Resetting the state before launching means the screen drops any previous value while the new
    // load runs.
    estado.value = null
    scope.launch(block = VerificacionUICulturaRapidaScreenClosure2x1x1x2x1x1x1(tabla, estado))
}

private fun JSONObject?.texto(nombre: String): String {
    // Returns an empty string when the object itself is null or the field is absent or JSON null,
    // so callers never see the literal "null" that optString can yield for a JSON null value.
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
            // Without a URL no remote image is requested and a text placeholder fills the fixed
            // 110.dp area instead.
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
