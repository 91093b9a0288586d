/*
 * Compose screen that creates a claim record when id is null and edits an existing one otherwise.
 * On entry it loads the catalogs, then either seeds defaults or copies the fetched JSON record
 * into a string map. Every field reads and writes that map through campo and mapa. The claim
 * number is checked against the server after a pause in typing, and a duplicate result blocks
 * saving. guardar rebuilds a JSONObject from the loaded record plus the edited values, converts
 * the numeric keys, sends it, and passes the returned id to alCerrar, while an expired session
 * always ends in salir.
 */
package com.quadarix.tecrisi.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.tecrisi.net.ApiSiniestros
import com.quadarix.tecrisi.net.SesionVencidaException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.LocalDate

/**
 * Keys sent as trimmed text, where a blank value becomes JSON null; "siniestro" is overwritten
 * later with the trimmed number and a null "pago_deducible" is replaced by "0".
 */
private val TEXTOS = listOf(
    "siniestro", "poliza", "asegurado", "reporta", "atiendeasegurado", "calle", "colonia",
    "alcandiamupio", "telefonot", "correo", "cristales", "atiende", "complementopago",
    "estatus_siniestro", "maestro_medidor", "maestro_colocador", "observaciones",
    "observaciones_deducible", "instituto", "clave_cct", "pago_deducible",
)
/**
 * Date keys: on load each is cut to its first ten characters, the yyyy-MM-dd form that
 * LocalDate.toString also produces, and on save a blank one is sent as null.
 */
private val FECHAS = listOf(
    "fechareporte", "fechasiniestro", "vigenciapoliza", "terminopoliza", "fecharecepcion",
    "fechamedicion", "fechacotizacion", "fechaautorizacion", "fecharuta", "fechacolocacion",
    "fechafactura", "fecha_deducible",
)

/**
 * alCerrar receives the saved record's id after a successful save, or null when the user leaves
 * with the back arrow.
 */
@Composable
fun SiniestroFormScreen(id: Int?, salir: () -> Unit, alCerrar: (Int?) -> Unit) {
    val contexto = LocalContext.current
    val alcance = rememberCoroutineScope()

    // Holds every form value as text keyed by the server's field name, and being a state map, each
    // edit recomposes the fields that read it.
    val datos = remember { mutableStateMapOf<String, String>() }
    var tieneDeducible by remember { mutableStateOf(false) }
    // The record as fetched, kept so that guardar can send back keys the form never shows.
    var original by remember { mutableStateOf<JSONObject?>(null) }
    var catalogos by remember { mutableStateOf<ApiSiniestros.Catalogos?>(null) }
    // Becomes true only after a successful load; it gates both the form and the Save button.
    var listo by remember { mutableStateOf(false) }
    var duplicado by remember { mutableStateOf(false) }
    var guardando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Catalogs are fetched first, so if that call fails neither defaults nor the record are loaded
    // and only the error is shown.
    LaunchedEffect(id) {
        try {
            catalogos = ApiSiniestros.catalogos()
            if (id == null) {
                datos["tipodoc"] = "1"
                // Left empty so the insurer selector starts unselected; guardar turns a blank
                // value into 0.
                datos["idseguradora"] = ""
                datos["fechareporte"] = LocalDate.now().toString()
            } else {
                val e = ApiSiniestros.obtener(id)
                original = e
                // JSON null is stored as "" rather than the text "null", and numbers or booleans
                // are stored as their toString text.
                e.keys().forEach { k -> datos[k] = if (e.isNull(k)) "" else e.get(k).toString() }
                // A date key absent from the record is inserted as "", because the null case falls
                // back to an empty string before take(10).
                FECHAS.forEach { k -> datos[k] = (datos[k] ?: "").take(10) }
                tieneDeducible = e.optBoolean("tiene_deducible")
            }
            listo = true
        } catch (e: SesionVencidaException) {
            salir()
        } catch (e: Exception) {
            error = e.message ?: "Sin conexión"
        }
    }

    // validar el número de siniestro contra el servidor, con antirrebote
    val numero = datos["siniestro"].orEmpty().trim()
    // Keyed on the trimmed number, so each edit cancels the pending check and restarts the 500 ms
    // wait, and the server is only asked once typing pauses.
    LaunchedEffect(numero) {
        // Cleared on every change, so a flag from a previous number does not linger on the new
        // one.
        duplicado = false
        // Numbers shorter than three characters are never checked, so the flag stays false for
        // them.
        if (numero.length < 3) return@LaunchedEffect
        delay(500)
        // Any failure of the check counts as "not a duplicate", so an unreachable server does not
        // block saving.
        duplicado = runCatching { ApiSiniestros.existe(numero, id) }.getOrDefault(false)
    }

    // Reads a missing key as "", so fields never receive null.
    fun campo(k: String) = datos[k] ?: ""
    // Builds the onChange callback that writes a field's new text back into datos under key k.
    fun mapa(k: String): (String) -> Unit = { datos[k] = it }

    // Validates, builds the request body, and starts the save, relying on numero and duplicado
    // from the current composition.
    fun guardar() {
        if (numero.isBlank()) { error = "Escribe el número de siniestro"; return }
        if (duplicado) { error = "Ese número de siniestro ya existe"; return }
        val j = JSONObject()
        // The original keys are copied first, so every put below overrides them and untouched
        // server fields survive unchanged.
        original?.let { e -> e.keys().forEach { k -> j.put(k, e.get(k)) } }
        // Example: "  ABC  " is sent as "ABC", while "   " is sent as JSON null.
        TEXTOS.forEach { k -> j.put(k, datos[k]?.trim()?.takeIf { it.isNotBlank() } ?: JSONObject.NULL) }
        // Dates are not trimmed; only an empty or blank value becomes null.
        FECHAS.forEach { k -> j.put(k, datos[k]?.takeIf { it.isNotBlank() } ?: JSONObject.NULL) }
        // A missing payment answer is sent as "0", which the selector further down displays as no
        // choice.
        if (j.isNull("pago_deducible")) j.put("pago_deducible", "0")
        j.put("siniestro", numero)
        // A non-numeric document type falls back to 1 and a blank insurer falls back to 0, whereas
        // analyst and state fall back to null.
        j.put("tipodoc", datos["tipodoc"]?.toIntOrNull() ?: 1)
        j.put("idseguradora", datos["idseguradora"]?.toIntOrNull() ?: 0)
        j.put("analista", datos["analista"]?.toIntOrNull() ?: JSONObject.NULL)
        j.put("idestado", datos["idestado"]?.toIntOrNull() ?: JSONObject.NULL)
        // Thousands separators are stripped first, so "1,250.50" becomes 1250.5, and text that
        // still fails to parse is sent as null; the amount is sent even when the deductible switch
        // is off.
        j.put("deducible", datos["deducible"]?.replace(",", "")?.toDoubleOrNull() ?: JSONObject.NULL)
        j.put("tiene_deducible", tieneDeducible)
        // These keys, possibly copied from original, are dropped from the body so the form never
        // sends them.
        listOf("idmovint", "fechacreacion", "condicion").forEach { k -> j.remove(k) }
        // Disables Save until the request finishes and clears any earlier message.
        guardando = true; error = null
        alcance.launch {
            try {
                val resp = ApiSiniestros.guardar(id, j)
                Toast.makeText(contexto, if (id == null) "Siniestro registrado" else "Cambios guardados", Toast.LENGTH_SHORT).show()
                // optInt yields 0 when the response has no idmovint.
                alCerrar(resp.optInt("idmovint"))
            } catch (e: SesionVencidaException) { salir() }
            catch (e: Exception) { error = e.message ?: "No se pudo guardar" }
            // Reset after success, failure, or session expiry alike, re-enabling the button.
            guardando = false
        }
    }

    // Until the record loads, original is null and the title reads "Editar " with no number.
    val titulo = if (id == null) "Nuevo siniestro" else "Editar ${original?.optString("siniestro") ?: ""}"
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Leaves without saving, reporting null as the saved id.
            IconButton(onClick = { alCerrar(null) }) {
                Icon(Icons.AutoMirrored.Default.ArrowBack, null, tint = Paleta.texto)
            }
            Text(titulo, Modifier.weight(1f), color = Paleta.texto,
                fontSize = 20.sp, fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            // Enabled only once loading succeeded and no save is in flight, which prevents double
            // submission.
            Button(onClick = { guardar() }, enabled = listo && !guardando,
                shape = RoundedCornerShape(12.dp)) {
                Text("Guardar")
            }
        }
        error?.let { Text(it, Modifier.padding(horizontal = 20.dp, vertical = 4.dp), color = Paleta.rojo) }

        if (!listo) {
            // The progress bar shows only while loading without an error; after a failed load only
            // the message remains.
            if (error == null) LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp))
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                SeccionFormulario("Siniestro") {
                    CampoSelector("Tipo de documento", TIPOS_DOCUMENTO, campo("tipodoc"), mapa("tipodoc"),
                        placeholder = null)
                    CampoTexto("Número de siniestro", campo("siniestro"), mapa("siniestro"),
                        max = 50, error = if (duplicado) "Ese número ya está registrado" else null, obligatorio = true)
                    CampoSelector("Aseguradora",
                        (catalogos?.aseguradoras.orEmpty()).map { it.id to it.nombre },
                        campo("idseguradora").takeIf { it != "0" } ?: "", mapa("idseguradora"))
                    CampoTexto("Póliza", campo("poliza"), mapa("poliza"), max = 38)
                    CampoSelector("Analista",
                        (catalogos?.analistas.orEmpty()).map { it.id to it.nombre },
                        campo("analista"), mapa("analista"))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        CampoFecha("Fecha reporte", campo("fechareporte"), mapa("fechareporte"), Modifier.weight(1f))
                        CampoFecha("Fecha siniestro", campo("fechasiniestro"), mapa("fechasiniestro"), Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        CampoFecha("Vigencia póliza", campo("vigenciapoliza"), mapa("vigenciapoliza"), Modifier.weight(1f))
                        CampoFecha("Término póliza", campo("terminopoliza"), mapa("terminopoliza"), Modifier.weight(1f))
                    }
                    CampoTexto("Instituto", campo("instituto"), mapa("instituto"))
                    CampoTexto("Clave CCT", campo("clave_cct"), mapa("clave_cct"))
                }
                SeccionFormulario("Asegurado") {
                    CampoTexto("Asegurado", campo("asegurado"), mapa("asegurado"))
                    CampoTexto("Reporta", campo("reporta"), mapa("reporta"), max = 200)
                    CampoTexto("Atiende al asegurado", campo("atiendeasegurado"), mapa("atiendeasegurado"), max = 200)
                    CampoTexto("Teléfono", campo("telefonot"), mapa("telefonot"), max = 300, teclado = KeyboardType.Phone)
                    CampoTexto("Correo", campo("correo"), mapa("correo"), max = 250, teclado = KeyboardType.Email)
                    CampoTexto("Cristales", campo("cristales"), mapa("cristales"), max = 300)
                }
                SeccionFormulario("Dirección") {
                    CampoTexto("Calle", campo("calle"), mapa("calle"))
                    CampoTexto("Colonia, código postal", campo("colonia"), mapa("colonia"), max = 250)
                    CampoTexto("Alcaldía / municipio", campo("alcandiamupio"), mapa("alcandiamupio"), max = 150)
                    CampoSelector("Estado",
                        (catalogos?.estados.orEmpty()).map { it.id to it.nombre },
                        campo("idestado"), mapa("idestado"))
                }
                SeccionFormulario("Taller") {
                    // The staff names from the catalog are offered as suggestions to both master
                    // fields.
                    val personal = (catalogos?.personal.orEmpty()).map { it.nombre }
                    CampoTexto("Atiende", campo("atiende"), mapa("atiende"), max = 150)
                    CampoSugerencias("Maestro medidor", campo("maestro_medidor"), personal,
                        mapa("maestro_medidor"), max = 200)
                    CampoSugerencias("Maestro colocador", campo("maestro_colocador"), personal,
                        mapa("maestro_colocador"))
                    CampoTexto("Estatus del siniestro", campo("estatus_siniestro"), mapa("estatus_siniestro"), max = 250)
                    CampoTexto("Complemento de pago", campo("complementopago"), mapa("complementopago"), max = 600)
                }
                // Deducible: los campos solo se muestran si aplica
                SeccionFormulario("Deducible") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("¿Tiene deducible?", Modifier.weight(1f), color = Paleta.texto)
                        Switch(checked = tieneDeducible, onCheckedChange = { tieneDeducible = it })
                    }
                    // Hiding these fields does not clear them: their values stay in datos and
                    // guardar still sends them.
                    if (tieneDeducible) {
                        CampoTexto("Deducible ($)", campo("deducible"), mapa("deducible"),
                            max = 15, teclado = KeyboardType.Decimal)
                        // The stored default "0" is shown as empty so the "Sin dato" placeholder
                        // appears; only "1" and "2" are real choices.
                        CampoSelector("¿Ya pagó?", listOf("1" to "Sí", "2" to "No"),
                            campo("pago_deducible").takeIf { it != "0" } ?: "", mapa("pago_deducible"),
                            placeholder = "Sin dato")
                        CampoFecha("Fecha de pago", campo("fecha_deducible"), mapa("fecha_deducible"))
                        CampoTexto("Deducible / monto / total y observaciones", campo("observaciones_deducible"),
                            mapa("observaciones_deducible"), max = 2000, lineas = 3)
                    }
                }
                SeccionFormulario("Observaciones") {
                    CampoTexto("Observaciones", campo("observaciones"), mapa("observaciones"),
                        max = 1500, lineas = 4)
                }
                // Extra space at the end keeps the last field from sitting against the bottom edge
                // while scrolling.
                Spacer(Modifier.height(40.dp))
            }
        }
    }
}
