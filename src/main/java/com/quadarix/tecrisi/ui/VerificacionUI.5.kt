package com.quadarix.tecrisi.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.tecrisi.net.ApiVerificacion
import com.quadarix.tecrisi.rastreo.Rastreo
import kotlinx.coroutines.launch

@Composable
fun CulturaRapidaScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var cultura by remember { mutableStateOf<ApiVerificacion.Cultura?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var ubicacionParaOficina by remember { mutableStateOf(false) }
    var avisoEnviado by remember { mutableStateOf(false) }
    var documentoElegido by remember { mutableStateOf("") }
    fun cargar() {
        // Both fields are cleared before loading, so the screen shows the progress bar again
        // rather than stale data while a retry is in flight.
        error = null; cultura = null
        // Any exception ends in error and leaves cultura null, which hides the content and shows
        // TarjetaError with a retry. A null message also leaves error null, so the progress bar
        // stays up with no retry card.
        scope.launch { try { cultura = ApiVerificacion.cargarCultura() } catch (e: Exception) { error = e.message } }
    }
    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { cargar() }
    Surface {
        Column(Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {

            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Atr\u00E1s") }
                Text("\u00bfTe detuvo un polic\u00eda?", fontWeight = FontWeight.Bold, color = Paleta.texto, fontSize = 22.sp)
            }
            Text("Conserva la calma. Aqu\u00ED tienes lo que necesitas para mostrarle al agente.", color = Paleta.tenue)

            error?.let { msg ->
                TarjetaError(msg) { cargar() }
            }
            val c = cultura
            if (c == null) {
                // The progress bar shows only while there is neither data nor an error, so it
                // never appears together with TarjetaError.
                if (error == null) LinearProgressIndicator(Modifier.fillMaxWidth())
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

                // DOCUMENTOS: fotos de licencia y certificado; al tocar una se guarda la elegida.
                SeccionTitulo("Mis documentos")
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top) {
                    Documento("Licencia", c.licencia.fotoUrl, Modifier.weight(1f)) { documentoElegido = it }
                    Documento("Certificado de verificaci\u00f3n", c.unidad?.certificadoUrl,
                        Modifier.weight(1f)) { documentoElegido = it }
                }

                // Resumen de licencia, placas y documentos de la unidad; se omiten las filas vacías.
                Tarjeta {
                    val docs = c.unidad?.documentos
                    // Texto de un documento de la unidad, vacío si no lo hay.
                    fun tramo(clave: String): String = docs?.optString(clave).orEmpty()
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
