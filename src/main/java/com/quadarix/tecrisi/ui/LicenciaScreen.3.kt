package com.quadarix.tecrisi.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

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
    scanLado: MutableState<String?>,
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
    evSesion: MutableState<String?>,
    contentPadding: PaddingValues,
) {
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
        mensaje.value?.let { Text(it) }
        val d = licenciaJson.value
        // Until the licence JSON loads, only the intro and any message show. The spinner is hidden
        // once a message exists, so a load error is not shown as endless loading.
        if (d == null) {
            if (mensaje.value == null) CircularProgressIndicator()
            // Everything below reads d, so it must not render while the data is missing.
            return@Column
        }
        Button(
            onClick = { tomar(ctx, onCamara, scanUri, scanLado, "frente") },
            enabled = !cargando.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Capturar frente") }
        OutlinedButton(
            onClick = { capturarLado("frente", onFile, scanUri) },
            enabled = !cargando.value,
        ) { Text("Leer con la cámara") }
        Text(
            "La lectura se hace en tu teléfono. Confirma los datos detectados; " +
                "no verifica por sí sola la vigencia oficial.",
        )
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
            label = { Text("Apellido paterno") },
        )
        OutlinedTextField(
            value = f46.value,
            onValueChange = { f46.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Apellido materno") },
        )
        OutlinedTextField(
            value = f49.value,
            onValueChange = { f49.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("CURP") },
        )
        OutlinedTextField(
            value = f52.value,
            onValueChange = { f52.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Domicilio") },
        )
        OutlinedTextField(
            value = f4.value,
            onValueChange = { f4.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Número de licencia") },
        )
        // Tipo de licencia (Estatal/Federal); en federal se pide un campo adicional.
        Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            for (opcion in listOf("Estatal", "Federal")) {
                FilterChip(
                    selected = tipo.value == opcion,
                    onClick = { seleccionarTipo(opcion, tipo) },
                    label = { Text(opcion) },
                    modifier = Modifier.padding(end = 8.dp),
                )
            }
        }
        OutlinedTextField(
            value = f10.value,
            onValueChange = { f10.value = it.uppercase(Locale.ROOT) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Tipo / categoría") },
        )
        // Estado que expidió la licencia (catálogo; opcional).
        Box(Modifier, contentAlignment = Alignment.TopStart) {
            val arr = d.optJSONArray("estados")
            // A missing "estados" array yields an empty list, so the !! only runs when arr is
            // non-null.
            val estados = (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }
            val sel = f25.value
            // With no selection (null), no entry matches and the button shows the placeholder text
            // instead of a state name.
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
                contenidoMenuEstados(arr, f25, ptMenu)
            }
        }
        Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Checkbox(checked = permanente.value, onCheckedChange = { permanente.value = it })
            Text("Licencia permanente", modifier = Modifier.padding(top = 12.dp))
        }
        // A permanent licence has no expiry date, so the date field is hidden, though the entered
        // value stays in state.
        if (!permanente.value) {
            // Fecha calendario "YYYY-MM-DD"; queda de solo lectura si la
            // vigencia leída de la física ya venció.
            val fx = vigencia.value
            val vl = vigenciaLeida.value     // leída de la física
            // The field becomes read-only only when a date was read from the physical card and it
            // is before today; with nothing read, the user can always edit it.
            val venc = vl != null && run {
                // The zone is fixed so "today" follows Mexico City's calendar date, not the device
                // zone; near midnight the two can differ by a day and flip whether the licence
                // counts as expired.
                val hoy = LocalDate.now(ZoneId.of("America/Mexico_City")).toString()
                // Dates are compared as strings; this orders correctly only while both are
                // zero-padded "YYYY-MM-DD", e.g. "2024-03-09" < "2024-03-10". Any other format
                // read from the card gives a wrong result.
                vl < hoy  // física vencida
            }
            OutlinedTextField(
                value = fx, onValueChange = { vigencia.value = it },
                modifier = Modifier.fillMaxWidth(), readOnly = venc,
                label = { Text("Vigencia (AAAA-MM-DD)") },
            )
        }
        vigenciaLeida.value?.let {
            Text("Vigencia leída de la física: $it")
        }
        // The federal folio is shown only for the "Federal" type; switching back to "Estatal"
        // hides it without clearing its value.
        if (tipo.value == "Federal") {
            OutlinedTextField(
                value = f19.value,
                onValueChange = { f19.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Folio federal") },
            )
        }
        OutlinedTextField(
            value = f22.value,
            onValueChange = { f22.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Restricciones (opcional)") },
        )
        Button(
            onClick = {
                guardar(scope, cargando, mensaje, permanente, vigencia, tipo, f19, f4, f10, f25, f22, f40, f43, f46, f49, f52, licenciaJson)
            },
            enabled = !cargando.value &&
                f4.value.isNotBlank() && f10.value.isNotBlank(),
        ) { Text("Guardar") }
        // One upload button per side; the label comes from the licence JSON so it can show the
        // photo state for that side.
        listOf("frente", "reverso").forEach { lado ->
            OutlinedButton(
                onClick = { capturarLado(lado, onFile, scanUri) },
                enabled = !cargando.value,
                modifier = Modifier.fillMaxWidth(),
            ) { etiquetaFoto(lado, licenciaJson) }
        }
        OutlinedButton(
            onClick = { tomar(ctx, onCamara, scanUri, scanLado, "reverso") },
            enabled = !cargando.value,
        ) { Text("Tomar reverso") }

        // Si la física venció pero la digital sigue vigente, se puede pedir
        // revisión con evidencia. La vigencia la juzga el supervisor.
        val sol = d.optJSONObject("solicitud")
        if (sol != null) {
            val estadoSol = sol.optString("estado")
            // optString returns the text "null" when the key holds JSON null, so that text is
            // treated as no comment.
            val comentarioSol = sol.optString("comentario").let { if (it == "null") null else it }
            Text("Revisión: $estadoSol · ${comentarioSol ?: ""}")
        }
        // The date read from the card takes priority over the typed one; a blank typed date with
        // nothing read becomes null, so the review section stays hidden.
        val fsol = (vigenciaLeida.value ?: vigencia.value).ifBlank { null }
        if (fsol != null) {
            val hoysol = LocalDate.now(ZoneId.of("America/Mexico_City")).toString()
            // Same string comparison as above: a typed value not in "YYYY-MM-DD" form may wrongly
            // show or hide the review request.
            if (fsol < hoysol) {
                // física vencida
                Text(
                    "¿La física venció pero tu licencia digital sigue vigente? " +
                        "Adjunta la evidencia y solicita la revisión. El supervisor decide la vigencia válida.",
                )
                OutlinedTextField(
                    value = evTipo.value,
                    onValueChange = { evTipo.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Tipo de evidencia") },
                )
                OutlinedTextField(
                    value = evFolio.value,
                    onValueChange = { evFolio.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Folio de la licencia digital") },
                )
                Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    TextButton(
                        onClick = { capturarEvidencia(onFile, scanUri) },
                        enabled = !cargando.value,
                    ) { Text("Adjuntar evidencia") }
                    TextButton(
                        onClick = { tomar(ctx, onCamara, scanUri, scanLado, "evidencia") },
                        enabled = !cargando.value,
                    ) { Text("Tomar evidencia") }
                }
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
        // Every action button is disabled while cargando is true, so one request runs at a time.
        if (cargando.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}
