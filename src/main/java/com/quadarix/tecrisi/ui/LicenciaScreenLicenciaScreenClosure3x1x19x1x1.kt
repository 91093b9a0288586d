/*
 * Validates and saves the license form, then reloads the stored license into datos. It reads every
 * field from Compose MutableState holders shared with the screen. It checks only the dates that
 * apply, builds a JSON body and sends it through Api.guardarLicencia. While it runs, ocupado is
 * true, and aviso ends up with a success text or an error message.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.runtime.MutableState
import com.quadarix.tecrisi.net.Api
import java.time.LocalDate
import java.time.format.DateTimeParseException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Guarda los datos de la licencia; los datos detectados en blanco se envían como null.
internal class LicenciaScreenLicenciaScreenClosure3x1x19x1x1(
    private val ocupado: MutableState<Boolean>,
    private val aviso: MutableState<String?>,
    private val permanente: MutableState<Boolean>,
    private val vigencia: MutableState<String>,
    private val ambito: MutableState<String>,
    private val medico: MutableState<String>,
    private val numero: MutableState<String>,
    private val tipo: MutableState<String>,
    private val estado: MutableState<Int?>,
    private val restricciones: MutableState<String>,
    private val nombreDetectado: MutableState<String>,
    private val curpDetectada: MutableState<String>,
    private val direccionDetectada: MutableState<String>,
    private val sangreDetectada: MutableState<String>,
    private val nacimientoDetectado: MutableState<String>,
    private val datos: MutableState<JSONObject?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ocupado.value = true
        aviso.value = null
        try {
            // Parsing only validates: the result is discarded, and any text that is not ISO
            // yyyy-MM-dd (such as "2024/5/1") throws DateTimeParseException. No further steps run,
            // so nothing is sent.
            if (!permanente.value) LocalDate.parse(vigencia.value)
            // The medical fitness date is checked only when ambito is exactly "Federal"; for any
            // other value it is neither validated nor sent.
            if (ambito.value == "Federal") LocalDate.parse(medico.value)
            // JSONObject.NULL keeps optional keys present with an explicit null. For example, a
            // detected field of "   " becomes null through ifBlank and is sent as null, not as
            // spaces.
            val j = JSONObject()
                .put("licencia_numero", numero.value)
                .put("licencia_ambito", ambito.value)
                .put("licencia_tipo", tipo.value)
                .put("licencia_estado", estado.value ?: JSONObject.NULL)
                .put("licencia_permanente", permanente.value)
                .put("licencia_vigencia", if (permanente.value) JSONObject.NULL else vigencia.value)
                .put("apto_medico_vigencia", if (ambito.value == "Federal") medico.value else JSONObject.NULL)
                .put("licencia_restricciones", restricciones.value)
                .put("nombre", nombreDetectado.value.ifBlank { null } ?: JSONObject.NULL)
                .put("curp", curpDetectada.value.ifBlank { null } ?: JSONObject.NULL)
                .put("direccion", direccionDetectada.value.ifBlank { null } ?: JSONObject.NULL)
                .put("tipo_sangre", sangreDetectada.value.ifBlank { null } ?: JSONObject.NULL)
                .put("fecha_nacimiento", nacimientoDetectado.value.ifBlank { null } ?: JSONObject.NULL)
            Api.guardarLicencia(j)
            // Reloading after the save makes datos show what the server stored, not the local form
            // values.
            datos.value = Api.licencia()
            aviso.value = "Datos de licencia guardados"
        } catch (e: DateTimeParseException) {
            aviso.value = "Usa una fecha válida: AAAA-MM-DD"
        } catch (e: Exception) {
            aviso.value = e.message
        } finally {
            // Resetting here clears the busy state on success and on every caught failure.
            ocupado.value = false
        }
    }
}
