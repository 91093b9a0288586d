/*
 * Provides two Compose screens: one where a driver records licence details, uploads licence photos
 * and asks for a review of an expired licence, and one where the driver picks the vehicle unit to
 * drive. LicenciaScreen creates and remembers every state holder, loads the saved licence once,
 * and passes the holders to LicenciaScreenContent, which draws the form and writes edits straight
 * back into them. Every photo button first writes the pending side ("frente", "reverso" or
 * "evidencia") into a shared holder and only then launches the gallery or camera. The launcher
 * callbacks pass the resulting URI to procesar, which reads that holder to decide whether to
 * upload, read fields or keep evidence bytes. UnidadScreen loads the units, marks the tapped one,
 * and runs the assignment from a confirmation dialog.
 */
package com.quadarix.tecrisi.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.net.DocumentoFoto
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds all state of the licence screen so it survives recomposition. LicenciaScreenContent and
 * the background coroutines read and write the same holders, which is how the results of uploads
 * and reloads reach the form.
 */
@Composable
fun LicenciaScreen(alVolver: () -> Unit) {
    // System back and the top bar arrow both leave through alVolver.
    BackHandler(onBack = alVolver)

    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means the licence is not loaded yet; LicenciaScreenContent shows only a spinner or the
    // error text until this is set.
    val lic = remember { mutableStateOf<JSONObject?>(null) }
    val num = remember { mutableStateOf("") }
    // Scope of the licence, "Estatal" or "Federal". It reaches the content as its `tipo`
    // parameter, where "Federal" reveals the medical certificate date.
    val ambito = remember { mutableStateOf("Estatal") }
    // Licence category. It reaches the content as f10, is upper-cased on each edit, and must be
    // non-blank before Guardar is enabled.
    val tipo = remember { mutableStateOf("") }
    val vigencia = remember { mutableStateOf("") }
    val permanente = remember { mutableStateOf(false) }
    val medVig = remember { mutableStateOf("") }
    val restr = remember { mutableStateOf("") }
    // Id of the issuing state from the catalogue, or null when none is chosen; the menu's
    // "Ninguno" entry writes null back here.
    val estadoMx = remember { mutableStateOf<Int?>(null) }
    val menuEstados = remember { mutableStateOf(false) }
    // Side that the next picked or captured image belongs to. Every capture button writes it
    // before launching, and procesar reads it once the result arrives, so the launch order
    // matters.
    val lado = remember { mutableStateOf("frente") }
    // While true, all capture, save and request buttons are disabled; procesar clears it in a
    // finally block, so an exception cannot leave the form locked.
    val cargando = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val nombreFis = remember { mutableStateOf("") }
    val curpFis = remember { mutableStateOf("") }
    val dirFis = remember { mutableStateOf("") }
    val sangreFis = remember { mutableStateOf("") }
    val nacFis = remember { mutableStateOf("") }
    // Vigencia leída de la lectura física.
    val vigenciaFisica = remember { mutableStateOf<String?>(null) }
    // Target file URI that tomar creates just before launching the camera. The TakePicture
    // callback reads it back, because that contract returns only a success flag.
    val pictureUri = remember { mutableStateOf<android.net.Uri?>(null) }
    // Solicitud de revisión: vigencia de la digital, motivo y la foto de evidencia.
    val vigenciaDigital = remember { mutableStateOf("") }
    // Default reason text, which the user can replace in the review request.
    val motivo = remember { mutableStateOf("Mi licencia f\u00edsica venci\u00f3, pero la licencia digital est\u00e1 vigente") }
    // Evidence JPEG kept in memory instead of being uploaded; "Solicitar revisión" stays disabled
    // while this is null.
    val evidencia = remember { mutableStateOf<ByteArray?>(null) }

    // The Unit key runs this load once when the screen enters composition. On failure lic stays
    // null and the message is shown instead of the spinner.
    LaunchedEffect(Unit) {
        try {
            val o = Api.licencia()
            lic.value = o
            num.value = texto(o, "licencia_numero")
            tipo.value = texto(o, "licencia_tipo")
            // texto returns "" for a missing or JSON-null key, so a server null falls back to
            // "Estatal" here.
            ambito.value = texto(o, "licencia_ambito").ifEmpty { "Estatal" }
            vigencia.value = texto(o, "licencia_vigencia")
            medVig.value = texto(o, "apto_medico_vigencia")
            permanente.value = o.optBoolean("licencia_permanente")
            restr.value = texto(o, "licencia_restricciones")
            // The isNull check keeps "no state" as null; optInt alone would turn a missing or null
            // value into 0.
            estadoMx.value = if (o.isNull("licencia_estado")) null else o.optInt("licencia_estado")
            nombreFis.value = texto(o, "nombre")
            curpFis.value = texto(o, "curp")
            dirFis.value = texto(o, "direccion")
            sangreFis.value = texto(o, "tipo_sangre")
            nacFis.value = texto(o, "fecha_nacimiento")
            // org.json's optString returns the text "null" for a JSON null and "" for a missing
            // key, so both are filtered out. A missing lectura_fisica object also yields null.
            vigenciaFisica.value = o.optJSONObject("lectura_fisica")?.optString("licencia_vigencia")
                ?.takeIf { it.isNotBlank() && it != "null" }
        } catch (e: Exception) {
            error.value = e.message
        }
    }

    // Sube o guarda la foto del lado pendiente y, en el frente, llena los campos leídos.
    fun procesar(uri: Uri) = procesar(
        scope, ctx, cargando, error, lado, evidencia, num, tipo, ambito, vigenciaFisica, lic,
        vigencia, permanente, nombreFis, curpFis, dirFis, sangreFis, nacFis, uri,
    )

    val pickPar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) procesar(uri)
    }

    // TakePicture reports true only when the camera wrote the image to the URI passed in. On false
    // nothing is processed, although lado has already changed.
    val tomarFoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) {
            pictureUri.value?.let { procesar(it) }
        }
    }

    Scaffold(
        topBar = { TopBar("Licencia de conducir", alVolver) }
    ) { p ->
        Column(
            Modifier
                .padding(p)
                .fillMaxSize()
                .background(Negro),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Indicador del lado pendiente.
            Box(Modifier.padding(horizontal = 20.dp, vertical = 10.dp)) {
                // Shows the pending side in upper case, for example "PRÓXIMO ESCANEO → REVERSO".
                // It also reads EVIDENCIA after an evidence button is used.
                Text(
                    "PRÓXIMO ESCANEO → ${lado.value.uppercase()}",
                    color = Acento,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color(0x181E4620))
                        .border(1.dp, Color(0x4D2E7D32), RoundedCornerShape(20.dp))
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                )
            }

            // The names shift across this call: ambito is passed as `tipo`, tipo as f10,
            // vigenciaDigital as evTipo, motivo as evFolio and evidencia as evSesion. The padding
            // is zero because this Column already applied the Scaffold padding.
            LicenciaScreenContent(
                ctx, tomarFoto, pickPar, scope, error, lic, cargando, pictureUri, lado,
                f40 = nombreFis,
                f43 = curpFis,
                f46 = dirFis,
                f49 = sangreFis,
                f52 = nacFis,
                f4 = num,
                tipo = ambito,
                f10 = tipo,
                f25 = estadoMx,
                ptMenu = menuEstados,
                permanente = permanente,
                vigencia = vigencia,
                vigenciaLeida = vigenciaFisica,
                f19 = medVig,
                f22 = restr,
                evTipo = vigenciaDigital,
                evFolio = motivo,
                evSesion = evidencia,
                contentPadding = PaddingValues(0.dp),
            )
        }
    }
}

// Fondo de la pantalla y color del aviso del lado pendiente.
private val Negro: Color get() = Paleta.fondo
/**
 * Both colours are read through a getter on every access rather than stored once.
 */
private val Acento: Color get() = Paleta.verde

// Small helpers that read and write Compose state values used by the licencia screen,
// plus a helper that reads a string field from a JSON object.

private fun unidadState1(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun unidadState4(state: MutableState<String?>): String? = state.value

private fun readStringState7(state: MutableState<String?>): String? = state.value

private fun readStringState10(state: MutableState<String?>): String? = state.value

private fun readStringState13(state: MutableState<String?>): String? = state.value

private fun unidadState10(state: MutableState<Boolean>): Boolean = state.value

/**
 * Used by the state menu items to close the dropdown after a choice.
 */
private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringState19(state: MutableState<String?>): String? = state.value

private fun readStringState22(state: MutableState<String?>): String? = state.value

private fun readIntState25(state: MutableState<Int?>): Int? = state.value

private fun readFlagState28(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagState29(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringState31(state: MutableState<String?>): String? = state.value

private fun readFlagState34(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagState35(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringState37(state: MutableState<String?>): String? = state.value

private fun readStringState40(state: MutableState<String?>): String? = state.value

private fun readStringState43(state: MutableState<String?>): String? = state.value

private fun readStringState46(state: MutableState<String?>): String? = state.value

private fun readStringState49(state: MutableState<String?>): String? = state.value

private fun readStringState52(state: MutableState<String?>): String? = state.value

private fun readStringState55(state: MutableState<String?>): String? = state.value

private fun readUriState58(state: MutableState<Uri?>): Uri? = state.value

private fun readBytesState61(state: MutableState<ByteArray?>): ByteArray? = state.value

private fun readStringState64(state: MutableState<String?>): String? = state.value

private fun readStringState67(state: MutableState<String?>): String? = state.value

/**
 * Turns a missing key or JSON null into "". For example, {"curp":null} gives "" rather than the
 * text "null" that optString would return.
 */
private fun texto(obj: JSONObject, key: String): String {
    return if (obj.isNull(key)) "" else obj.optString(key)
}

/**
 * Has no state of its own apart from the scroll position. It renders from the holders it receives
 * and writes user edits and button results directly into them, so the caller sees every change.
 */
@Composable
fun LicenciaScreenContent(
    ctx: Context,
    onCamara: ManagedActivityResultLauncher<Uri, Boolean>,
    onFile: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    mensaje: MutableState<String?>,
    licenciaJson: MutableState<JSONObject?>,
    cargando: MutableState<Boolean>,
    scanUri: MutableState<Uri?>,
    scanLado: MutableState<String>,
    // Estado del formulario
    f40: MutableState<String>,
    f43: MutableState<String>,
    f46: MutableState<String>,
    f49: MutableState<String>,
    f52: MutableState<String>,
    f4: MutableState<String>,
    tipo: MutableState<String>,
    f10: MutableState<String>,
    f25: MutableState<Int?>,
    ptMenu: MutableState<Boolean>,
    permanente: MutableState<Boolean>,
    vigencia: MutableState<String>,
    vigenciaLeida: MutableState<String?>,
    f19: MutableState<String>,
    f22: MutableState<String>,
    // Evidencia + solicitud de revisión
    evTipo: MutableState<String>,
    evFolio: MutableState<String>,
    evSesion: MutableState<ByteArray?>,
    contentPadding: PaddingValues,
) {
    // contentPadding is applied outside the scroll and the 16 dp padding inside it, so the inner
    // padding scrolls with the content.
    Column(
        Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Registra los datos tal como aparecen en tu licencia. La oficina podrá consultarlos.",
        )
        // Any message, whether a load error or an upload result, is shown above the form whether
        // or not data has loaded.
        mensaje.value?.let { Text(it) }
        val d = licenciaJson.value
        // Until the licence JSON exists, nothing below is drawn. The spinner appears only while
        // there is neither data nor a message, so after a failed load only the message remains.
        // Later code relies on d being non-null.
        if (d == null) {
            if (mensaje.value == null) CircularProgressIndicator()
            return@Column
        }
        // tomar sets the side to "frente" before opening the camera, so the result is uploaded as
        // the front.
        Button(
            onClick = { tomar(ctx, onCamara, scanUri, scanLado, "frente") },
            enabled = !cargando.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Capturar frente") }
        // Despite its label, this button opens the gallery picker, not the camera, with the side
        // set to "frente".
        OutlinedButton(
            onClick = { frenteFotoClick(onFile, scanLado) },
            enabled = !cargando.value,
        ) { Text("Leer con la cámara") }
        Text(
            "La lectura se hace en tu teléfono. Confirma los datos detectados; " +
                "no verifica por sí sola la vigencia oficial.",
        )
        // The detected-data fields are free text. procesar may overwrite them after a front photo
        // is read, and guardar receives whatever they hold.
        OutlinedTextField(
            value = f40.value,
            onValueChange = { f40.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nombre") },
        )
        OutlinedTextField(
            value = f43.value,
            onValueChange = { f43.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("CURP") },
        )
        OutlinedTextField(
            value = f46.value,
            onValueChange = { f46.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Domicilio") },
        )
        OutlinedTextField(
            value = f49.value,
            onValueChange = { f49.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Tipo de sangre") },
        )
        OutlinedTextField(
            value = f52.value,
            onValueChange = { f52.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Fecha de nacimiento") },
        )
        OutlinedTextField(
            value = f4.value,
            onValueChange = { f4.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Número de licencia") },
        )
        // Tipo de licencia (Estatal/Federal); en federal se pide la vigencia del apto médico.
        Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // A chip is selected when the scope holder equals its label, and tapping it writes
            // that label through seleccionarTipo.
            for (opcion in listOf("Estatal", "Federal")) {
                FilterChip(
                    selected = tipo.value == opcion,
                    onClick = { seleccionarTipo(opcion, tipo) },
                    label = { Text(opcion) },
                    modifier = Modifier.padding(end = 8.dp),
                )
            }
        }
        // Locale.ROOT keeps upper-casing independent of the device language, so "b" always becomes
        // "B".
        OutlinedTextField(
            value = f10.value,
            onValueChange = { f10.value = it.uppercase(Locale.ROOT) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Tipo / categoría") },
        )
        // Estado que expidió la licencia (catálogo; opcional).
        Box(Modifier, contentAlignment = Alignment.TopStart) {
            // The state catalogue comes inside the loaded licence JSON under "estados"; a missing
            // array gives an empty list.
            val arr = d.optJSONArray("estados")
            val estados = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }
            val sel = f25.value
            // The label looks up the chosen id in the catalogue. If the id is not found, for
            // example id 7 with no entry 7, the placeholder shows while f25 still holds 7.
            val nombreSel = estados.firstOrNull { sel != null && it.optInt("id") == sel }
                ?.optString("nombre")
            OutlinedButton(
                onClick = { ptMenu.value = true }, modifier = Modifier,
            ) {
                Text(if (nombreSel == null) "Estado que la expidió (opcional)" else nombreSel)
            }
            DropdownMenu(
                expanded = ptMenu.value,
                onDismissRequest = { ptMenu.value = false },
            ) {
                // The menu entries are built from the same array, with "Ninguno" first.
                contenidoMenuEstados(arr, f25, ptMenu)
            }
        }
        Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Checkbox(checked = permanente.value, onCheckedChange = { permanente.value = it })
            Text("Licencia permanente", modifier = Modifier.padding(top = 12.dp))
        }
        // Marking the licence permanent hides the expiry field but keeps its value in the holder.
        if (!permanente.value) {
            // Fecha calendario "YYYY-MM-DD"; queda de solo lectura si la
            // vigencia leída de la física ya venció.
            val fx = vigencia.value
            val vl = vigenciaLeida.value     // leída de la física
            // Dates are compared as "YYYY-MM-DD" strings, which sort the same way as the dates
            // they spell, using today's date in Mexico City rather than the device zone. For
            // example, with vl "2023-12-31" and today "2024-01-10", venc is true and the field
            // becomes read-only.
            val venc = vl != null && run {
                val hoy = LocalDate.now(ZoneId.of("America/Mexico_City")).toString()
                vl < hoy  // física vencida
            }
            OutlinedTextField(
                value = fx, onValueChange = { vigencia.value = it },
                modifier = Modifier.fillMaxWidth(), readOnly = venc,
                label = { Text("Vigencia (AAAA-MM-DD)") },
            )
        }
        // The date read from the physical licence is shown even when the licence is marked
        // permanent.
        vigenciaLeida.value?.let {
            Text("Vigencia leída de la física: $it")
        }
        // The medical certificate's date is shown only for the "Federal" type; switching back to
        // "Estatal" hides it without clearing its value.
        if (tipo.value == "Federal") {
            OutlinedTextField(
                value = f19.value,
                onValueChange = { f19.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Vigencia del apto médico (AAAA-MM-DD)") },
            )
        }
        OutlinedTextField(
            value = f22.value,
            onValueChange = { f22.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Restricciones (opcional)") },
        )
        // Only the licence number and the category are required to enable saving. The scope holder
        // goes to guardar's ambito parameter and f10 to its tipo parameter.
        Button(
            onClick = {
                guardar(scope, cargando, mensaje, permanente, vigencia, tipo, f19, f4, f10, f25, f22, f40, f43, f46, f49, f52, licenciaJson)
            },
            enabled = !cargando.value &&
                f4.value.isNotBlank() && f10.value.isNotBlank(),
        ) { Text("Guardar") }
        // Gallery uploads for each side. The label comes from the boolean keys "frente" and
        // "reverso" of the loaded JSON and turns into "Cambiar … · Guardada ✓" once a side has
        // been saved.
        listOf("frente", "reverso").forEach { lado ->
            OutlinedButton(
                onClick = { capturarLado(lado, onFile, scanLado) },
                enabled = !cargando.value,
                modifier = Modifier.fillMaxWidth(),
            ) { etiquetaFoto(lado, licenciaJson) }
        }
        // Camera capture for the back, routed through tomar like the front.
        OutlinedButton(
            onClick = { tomar(ctx, onCamara, scanUri, scanLado, "reverso") },
            enabled = !cargando.value,
        ) { Text("Tomar reverso") }

        // Si la física venció pero la digital sigue vigente, se puede pedir
        // revisión con evidencia. La vigencia la juzga el supervisor.
        val sol = d.optJSONObject("solicitud")
        // optString turns a JSON-null comentario into the text "null". It is mapped back to null
        // and printed as an empty string.
        if (sol != null) {
            val estadoSol = sol.optString("estado")
            val comentarioSol = sol.optString("comentario").let { if (it == "null") null else it }
            Text("Revisión: $estadoSol · ${comentarioSol ?: ""}")
        }
        // The date read from the physical licence takes precedence over the typed expiry, and a
        // blank date hides the review section. For example, with no read date and a typed
        // "2023-05-01" earlier than today, the section appears. The permanent flag is not
        // consulted here.
        val fsol = (vigenciaLeida.value ?: vigencia.value).ifBlank { null }
        if (fsol != null) {
            val hoysol = LocalDate.now(ZoneId.of("America/Mexico_City")).toString()
            // Same string comparison of ISO dates as the read-only check above.
            if (fsol < hoysol) {
                // física vencida
                Text(
                    "¿La física venció pero tu licencia digital sigue vigente? " +
                        "Adjunta la evidencia y solicita la revisión. El supervisor decide la vigencia válida.",
                )
                // evTipo holds the digital licence's expiry date and evFolio holds the reason,
                // which starts with the default text set in LicenciaScreen.
                OutlinedTextField(
                    value = evTipo.value,
                    onValueChange = { evTipo.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Vigencia de la licencia digital (AAAA-MM-DD)") },
                )
                OutlinedTextField(
                    value = evFolio.value,
                    onValueChange = { evFolio.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Motivo") },
                )
                Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Both evidence buttons set the side to "evidencia", so procesar keeps the
                    // image bytes in memory instead of uploading them.
                    TextButton(
                        onClick = { capturarEvidencia(onFile, scanLado) },
                        enabled = !cargando.value,
                    ) { Text("Adjuntar evidencia") }
                    TextButton(
                        onClick = { tomar(ctx, onCamara, scanUri, scanLado, "evidencia") },
                        enabled = !cargando.value,
                    ) { Text("Tomar evidencia") }
                }
                // Enabled once evidence bytes exist. The date and the reason are not checked
                // before sending.
                Button(
                    onClick = {
                        enviarSolicitud(scope, cargando, evTipo, evFolio, evSesion, licenciaJson, mensaje)
                    },
                    enabled = !cargando.value && evSesion.value != null,
                ) { Text("Solicitar revisión") }
            }
        }
        Text(
            "La vigencia se valida al iniciar la ruta. Las fotos se guardan por separado; " +
                "puedes volver a subirlas.",
        )
        // The progress bar follows the same flag that disables the buttons.
        if (cargando.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Runs one photo through preparation and, except for evidence, through upload. It then fills the
 * form from the fields read on the front and reloads the licence. All outcomes report through
 * aviso, and ocupado brackets the whole run.
 */
private fun procesar(
    scope: CoroutineScope,
    context: Context,
    ocupado: MutableState<Boolean>,
    aviso: MutableState<String?>,
    lado: MutableState<String>,
    evidencia: MutableState<ByteArray?>,
    numero: MutableState<String>,
    tipo: MutableState<String>,
    ambito: MutableState<String>,
    vigenciaFisica: MutableState<String?>,
    datos: MutableState<JSONObject?>,
    vigencia: MutableState<String>,
    permanente: MutableState<Boolean>,
    nombreDetectado: MutableState<String>,
    curpDetectada: MutableState<String>,
    direccionDetectada: MutableState<String>,
    sangreDetectada: MutableState<String>,
    nacimientoDetectado: MutableState<String>,
    uri: Uri,
) {
    scope.launch {
        ocupado.value = true
        aviso.value = null
        try {
            // The flag is true only for the front. The second element of the pair is used only
            // when the side is "frente".
            val foto = DocumentoFoto.preparar(context, uri, lado.value == "frente")
            val jpeg = foto.first
            val texto = foto.second
            // Evidence ends here with no upload and no reload. The finally block still runs, so
            // ocupado is cleared.
            if (lado.value == "evidencia") {
                evidencia.value = jpeg
                aviso.value = "Evidencia digital lista para enviar"
                return@launch
            }
            // The upload comes first. If it throws, no field is filled, the exception message is
            // shown and no reload happens.
            Api.subirLicencia(lado.value, jpeg)
            // A back photo also lands in the else branch and gets the "could not read" message
            // after a successful upload.
            if (lado.value == "frente" && !texto.isNullOrBlank()) {
                // Only keys present in campos overwrite the form; absent keys leave what the user
                // typed.
                val campos = Api.leerLicencia(texto).getJSONObject("campos")
                if (campos.has("licencia_numero")) numero.value = campos.getString("licencia_numero")
                if (campos.has("licencia_tipo")) tipo.value = campos.getString("licencia_tipo")
                if (campos.has("licencia_ambito")) ambito.value = campos.getString("licencia_ambito")
                // A null expiry is ignored rather than clearing the dates already held.
                if (campos.has("licencia_vigencia") && !campos.isNull("licencia_vigencia")) {
                    vigenciaFisica.value = campos.getString("licencia_vigencia")
                    // Con una solicitud ya aprobada no se modifica la vigencia visible.
                    val estadoAprobacion = datos.value
                        ?.optJSONObject("solicitud")
                        ?.optString("estado")
                    // With an approved request, only the visible expiry stays unchanged.
                    // vigenciaFisica is still updated, so the read-only check and the review
                    // section use the new date.
                    if (estadoAprobacion != "aprobada") {
                        vigencia.value = vigenciaFisica.value!!
                    }
                }
                // The current value is passed as the fallback, so a missing key leaves the
                // checkbox as it is.
                permanente.value = campos.optBoolean("licencia_permanente", permanente.value)
                if (campos.has("nombre")) nombreDetectado.value = campos.getString("nombre")
                if (campos.has("curp")) curpDetectada.value = campos.getString("curp")
                if (campos.has("direccion")) direccionDetectada.value = campos.getString("direccion")
                if (campos.has("tipo_sangre")) sangreDetectada.value = campos.getString("tipo_sangre")
                if (campos.has("fecha_nacimiento")) nacimientoDetectado.value = campos.getString("fecha_nacimiento")
                aviso.value = "Datos leídos. Confirma los campos y completa únicamente lo que falte."
            } else {
                aviso.value = "Foto guardada. No se pudo leer suficiente texto; revisa los datos."
            }
            // The reload refreshes the saved-photo flags and the request status shown by the
            // content.
            datos.value = Api.licencia()
        } catch (e: Exception) {
            aviso.value = e.message
        } finally {
            ocupado.value = false
        }
    }
}

/**
 * Sets the side before launching, because the camera callback only knows the URI. Each call
 * creates a new timestamped file under cacheDir/documentos; mkdirs does nothing when the folder
 * exists.
 */
private fun tomar(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    uriFoto: MutableState<Uri?>,
    lado: MutableState<String>,
    ladoNuevo: String,
) {
    lado.value = ladoNuevo
    val dir = File(context.cacheDir, "documentos").also { it.mkdirs() }
    val archivo = File(dir, "licencia-${System.currentTimeMillis()}.jpg")
    // FileProvider.getUriForFile requires a provider with this authority, "<package>.files", whose
    // paths cover the cache folder, and throws otherwise.
    uriFoto.value = FileProvider.getUriForFile(context, "${context.packageName}.files", archivo)
    launcher.launch(uriFoto.value!!)
}

// Barra superior de la pantalla con el botón para regresar.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TopBar(titulo: String, onBack: () -> Unit) {
    // Shared by LicenciaScreen; the back icon calls the same callback as the system back handler.
    TopAppBar(
        title = { Text(titulo) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
            }
        },
    )
}

/**
 * Same effect as capturarLado("frente"): sets the side, then opens the image picker.
 */
private fun frenteFotoClick(picker: ManagedActivityResultLauncher<String, *>, pendingFotoTipo: MutableState<String>): Unit {
    setFotoTipo(pendingFotoTipo, "frente")
    picker.launch("image/*")
    return Unit
}

/**
 * Writes the chosen chip label into the scope holder.
 */
private fun seleccionarTipo(value: String, target: MutableState<String>): Unit {
    setStringState(target, value)
    return Unit
}

// Menu items: a first entry that clears the selection, then one entry per element of the array.
@Composable
private fun ColumnScope.contenidoMenuEstados(
    array: JSONArray?,
    selectedId: MutableState<Int?>,
    menuOpen: MutableState<Boolean>
) {
    // remember without keys keeps one lambda across recompositions. This works because the holders
    // it captures are themselves remembered and stay the same objects.
    DropdownMenuItem(
        text = { Text("Ninguno") },
        onClick = remember {
            {
                setSelectedId(selectedId, null)
                setMenuOpen(menuOpen, false)
            }
        }
    )
    val count = array?.length() ?: 0
    // Keyed on each catalogue object, so a changed array produces new click lambdas for its
    // entries.
    for (index in 0 until count) {
        val jsonObject = array!!.getJSONObject(index)
        DropdownMenuItem(
            text = { Text(jsonObject.optString("nombre")) },
            onClick = remember(jsonObject) {
                {
                    // optInt gives 0 when an entry has no "id".
                    setSelectedId(selectedId, jsonObject.optInt("id"))
                    setMenuOpen(menuOpen, false)
                }
            }
        )
    }
}

/**
 * Starts saving in the screen's scope, which is cancelled when the screen leaves composition. The
 * form holders, the busy flag, the message and the loaded data are all passed to
 * LicenciaScreenLicenciaScreenClosure3x1x19x1x1, the coroutine body.
 */
private fun guardar(
    scope: CoroutineScope,
    ocupado: MutableState<Boolean>,
    aviso: MutableState<String?>,
    permanente: MutableState<Boolean>,
    vigencia: MutableState<String>,
    ambito: MutableState<String>,
    medico: MutableState<String>,
    numero: MutableState<String>,
    tipo: MutableState<String>,
    estado: MutableState<Int?>,
    restricciones: MutableState<String>,
    nombre: MutableState<String>,
    curp: MutableState<String>,
    direccion: MutableState<String>,
    sangre: MutableState<String>,
    nacimiento: MutableState<String>,
    datos: MutableState<JSONObject?>,
): Unit {
    scope.launch(
        block = LicenciaScreenLicenciaScreenClosure3x1x19x1x1(
            ocupado, aviso, permanente, vigencia, ambito, medico, numero, tipo, estado, restricciones,
            nombre, curp, direccion, sangre, nacimiento, datos
        )
    )
    return Unit
}

/**
 * The side must be written before the picker launches, since the GetContent callback receives only
 * the URI.
 */
private fun capturarLado(tipo: String, picker: ManagedActivityResultLauncher<String, *>, pendingFotoTipo: MutableState<String>): Unit {
    setFotoTipo(pendingFotoTipo, tipo)
    picker.launch("image/*")
    return Unit
}

/**
 * Called only after the content has checked that the licence JSON is non-null. optBoolean treats a
 * missing key as false, which shows "Subir".
 */
@Composable
private fun RowScope.etiquetaFoto(fotoTipo: String, _fotos: MutableState<JSONObject?>) {
    val accion = if (_fotos.value!!.optBoolean(fotoTipo)) "Cambiar" else "Subir"
    val guardada = if (_fotos.value!!.optBoolean(fotoTipo)) " · Guardada ✓" else ""
    Text(accion + " foto de " + fotoTipo + guardada)
}

/**
 * Evidence from the gallery; procesar keeps the bytes in memory because the side is "evidencia".
 */
private fun capturarEvidencia(picker: ManagedActivityResultLauncher<String, *>, pendingFotoTipo: MutableState<String>): Unit {
    setFotoTipo(pendingFotoTipo, "evidencia")
    picker.launch("image/*")
    return Unit
}

/**
 * Starts the review request in the screen's scope, passing the digital date, reason, evidence
 * bytes, loaded data, busy flag and message holders to
 * LicenciaScreenLicenciaScreenClosure3x1x26x1x1.
 */
private fun enviarSolicitud(
    scope: CoroutineScope,
    ocupado: MutableState<Boolean>,
    fechaDigital: MutableState<String>,
    motivo: MutableState<String>,
    evidencia: MutableState<ByteArray?>,
    datos: MutableState<JSONObject?>,
    aviso: MutableState<String?>,
): Unit {
    scope.launch(
        block = LicenciaScreenLicenciaScreenClosure3x1x26x1x1(
            ocupado, fechaDigital, motivo, evidencia, datos, aviso
        )
    )
    return Unit
}

/**
 * Lists the units from the server. Tapping one marks it, which opens a confirmation dialog, and
 * confirming starts the assignment through lanzarUnidad.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UnidadScreen(alVolver: () -> Unit) {
    // Back goes straight to alVolver, even while an assignment is running.
    BackHandler { alVolver() }
    val scope = rememberCoroutineScope()

    // Loaded JSON with an "unidades" array and an "actual" id that marks the current unit.
    val unidades = remember { mutableStateOf<JSONObject?>(null) }
    val aviso = remember { mutableStateOf<String?>(null) }
    val seleccionada = remember { mutableStateOf<JSONObject?>(null) } // unidad a confirmar
    // True while an assignment runs. It disables the unit buttons and both dialog buttons and
    // blocks closing the dialog.
    val enviando = remember { mutableStateOf(false) }

    // Runs once per entry into the screen; a failed load leaves unidades null, and the error text
    // shows instead of the list.
    LaunchedEffect(Unit) {
        try { unidades.value = Api.unidades() } catch (e: Exception) { aviso.value = e.message }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Elige unidad") }, navigationIcon = { IconButton(onClick = alVolver) { Icon(Icons.Default.ArrowBack, null) } }) }
    ) { pad ->
        unidadContenido(aviso, unidades, enviando, seleccionada, pad)
    }

    // The confirmation dialog is drawn outside the Scaffold, so it overlays the list whenever a
    // unit has been picked, and stays until it is cancelled or the assignment ends.
    seleccionada.value?.let { u ->
        AlertDialog(
            onDismissRequest = { if (!enviando.value) seleccionada.value = null },
            title = { Text("¿Conducir ${u.optString("placas")}?") },
            text = {
                Text("Confirma de viva voz con Monitoreo que la unidad estará a tu disposición (sin otros operadores). Tu externado activará validaciones SAT y tú reportarás el odómetro. Al aceptar quedarás 'no disponible' y reservada.")
            },
            confirmButton = {
                // The confirm and cancel buttons and dialog dismissal all check this flag, so a
                // second tap cannot start a second assignment while one is pending.
                TextButton(onClick = {
                    lanzarUnidad(scope, u, alVolver, aviso, seleccionada, enviando)
                }, enabled = !enviando.value) {
                    Text("Sí, estoy enterado y aceptado, conduzco")
                }
            },
            dismissButton = { TextButton(onClick = { seleccionada.value = null }, enabled = !enviando.value) { Text("Cancelar") } },
        )
    }
}

/**
 * Draws the unit list. toast receives the screen's seleccionada holder and asignando receives its
 * enviando flag.
 */
@Composable
private fun unidadContenido(
    msg: MutableState<String?>,
    unidades: MutableState<JSONObject?>,
    asignando: MutableState<Boolean>,
    toast: MutableState<JSONObject?>,
    pad: PaddingValues
) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(pad)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Selecciona la unidad que vas a conducir. Las asignadas a otros choferes las cambia la oficina.")
                // A load error or assignment message is shown above the list.
                unidadState4(msg)?.let { Text(it) }
                val arr = unidadState1(unidades)?.optJSONArray("unidades")
                // The spinner shows only while there is neither data nor a message.
                if (unidadState1(unidades) == null && unidadState4(msg) == null) CircularProgressIndicator()
                // An empty array gets its own notice, which keeps "no units" apart from a failed
                // load that leaves the data null.
                if (arr != null && arr.length() == 0) Text("No hay unidades disponibles; solicita una a la oficina.")
                for (i in 0 until (arr?.length() ?: 0)) {
                    val u = arr!!.getJSONObject(i)
                    OutlinedButton(
                        // Selecting a unit only marks it; the assignment is started elsewhere.
                        onClick = { setUnidadState8(toast, u) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !unidadState10(asignando)
                    ) {
                        // The label joins plates and description, for example "ABC123 · Van ·
                        // Actual", when the unit's id equals the loaded "actual" id.
                        Text(
                            u.optString("placas") + " · " + u.optString("descripcion") +
                                if (unidadState1(unidades)!!.optInt("actual") == u.optInt("id")) " · Actual" else ""
                        )
                    }
                }
            }
        
    
}

// Starts the coroutine that assigns the chosen unit.
private fun lanzarUnidad(
    scope: CoroutineScope,
    unidad: JSONObject,
    alVolver: () -> Unit,
    msg: MutableState<String?>,
    elegida: MutableState<JSONObject?>,
    asignando: MutableState<Boolean>
) {
    // The closure receives the same state holders the screen reads, so its updates to message,
    // chosen unit and progress flag recompose the screen.
    scope.launch(block = LicenciaScreenUnidadScreenClosure4x2x1x1x1(unidad, alVolver, asignando, msg, elegida))
}

internal fun setLicenciaState2(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

/**
 * Used by every gallery helper to record the pending side before the picker launches.
 */
private fun setFotoTipo(state: MutableState<String>, texto: String) {
    state.value = texto
}

private fun setStringState(state: MutableState<String>, texto: String) {
    state.value = texto
}

private fun setLicenciaState11(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState14(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState20(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState23(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

/**
 * Writes the chosen catalogue id, or null from "Ninguno".
 */
private fun setSelectedId(state: MutableState<Int?>, numero: Int?) {
    state.value = numero
}

private fun setLicenciaState32(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

internal fun setLicenciaState38(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState41(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState44(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState47(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState50(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState53(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState56(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState59(state: MutableState<Uri?>, uri: Uri?) {
    state.value = uri
}

private fun setLicenciaState62(state: MutableState<ByteArray?>, bytes: ByteArray?) {
    state.value = bytes
}

private fun setLicenciaState65(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState68(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setUnidadState2(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

internal fun setUnidadState5(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

/**
 * Writing a unit here opens the confirmation dialog in UnidadScreen, and writing null closes it.
 */
internal fun setUnidadState8(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}
