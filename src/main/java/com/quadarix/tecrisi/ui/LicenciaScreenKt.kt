package com.quadarix.tecrisi.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.net.DocumentoFoto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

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
            // Text is extracted only for the front side; other sides get the JPEG alone.
            val foto = DocumentoFoto.preparar(context, uri, lado.value == "frente")
            val jpeg = foto.first
            val texto = foto.second
            if (lado.value == "evidencia") {
                evidencia.value = jpeg
                aviso.value = "Evidencia digital lista para enviar"
                // Evidence photos stay on the device until sent later; they are neither uploaded
                // here nor passed to OCR, and the license data is not refreshed.
                return@launch
            }
            // The photo is uploaded before OCR, so a failed text lookup still leaves the image
            // stored on the server.
            Api.subirLicencia(lado.value, jpeg)
            if (lado.value == "frente" && !texto.isNullOrBlank()) {
                val campos = Api.leerLicencia(texto).getJSONObject("campos")
                if (campos.has("licencia_numero")) numero.value = campos.getString("licencia_numero")
                if (campos.has("licencia_tipo")) tipo.value = campos.getString("licencia_tipo")
                if (campos.has("licencia_ambito")) ambito.value = campos.getString("licencia_ambito")
                if (campos.has("licencia_vigencia") && !campos.isNull("licencia_vigencia")) {
                    vigenciaFisica.value = campos.getString("licencia_vigencia")
                    // Con una solicitud ya aprobada no se modifica la vigencia visible.
                    val estadoAprobacion = datos.value
                        ?.optJSONObject("solicitud")
                        ?.optString("estado")
                    if (estadoAprobacion != "aprobada") {
                        // The OCR expiry is always kept in vigenciaFisica, but it only replaces
                        // the editable vigencia while the request is not approved; a missing datos
                        // or solicitud yields null here, which counts as not approved.
                        vigencia.value = vigenciaFisica.value!!
                    }
                }
                // If the response omits licencia_permanente, the current value is kept rather than
                // reset to false.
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
            // Reloaded after every front or back upload so datos, and the approval check above,
            // reflect the server state.
            datos.value = Api.licencia()
        } catch (e: Exception) {
            // Any failure, including upload or parsing, is shown as the message; the message may
            // be null, which clears the notice.
            aviso.value = e.message
        } finally {
            // Runs even after the early evidence return, so the busy flag is always cleared.
            ocupado.value = false
        }
    }
}

private fun tomar(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    lado: MutableState<String>,
    uriFoto: MutableState<Uri?>,
    ladoNuevo: String,
) {
    // Set before launching the camera so procesar later knows which side the result belongs to.
    lado.value = ladoNuevo
    val dir = File(context.cacheDir, "documentos").also { it.mkdirs() }
    // The timestamp gives each capture a new file, so an earlier photo is not overwritten.
    val archivo = File(dir, "licencia-${System.currentTimeMillis()}.jpg")
    // The authority must match the FileProvider declared for this package.
    uriFoto.value = FileProvider.getUriForFile(context, "${context.packageName}.files", archivo)
    launcher.launch(uriFoto.value!!)
}

// Barra superior de la pantalla con el botón para regresar.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LicenciaTopBar(onBack: () -> Unit) {
    TopAppBar(
        title = { Text("Licencia") },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
            }
        },
    )
}
