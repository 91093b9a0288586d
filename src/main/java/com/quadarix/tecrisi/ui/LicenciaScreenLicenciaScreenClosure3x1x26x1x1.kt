/*
 * Sends a validity request made of a date, a reason and evidence bytes, then reloads the license
 * into datos. ocupado stays true during the call, and aviso reports either the outcome or the
 * error text.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.runtime.MutableState
import com.quadarix.tecrisi.net.Api
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDate
import org.json.JSONObject

internal class LicenciaScreenLicenciaScreenClosure3x1x26x1x1(
    private val ocupado: MutableState<Boolean>,
    private val fechaDigital: MutableState<String>,
    private val motivo: MutableState<String>,
    private val evidencia: MutableState<ByteArray?>,
    private val datos: MutableState<JSONObject?>,
    private val aviso: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ocupado.value = true
        try {
            // A date that is not ISO yyyy-MM-dd throws here and skips the request; its parser
            // message goes straight to aviso.
            LocalDate.parse(fechaDigital.value)
            Api.solicitarVigencia(fechaDigital.value, motivo.value, evidencia.value!!)
            datos.value = Api.licencia()
            aviso.value = "Solicitud enviada al supervisor"
        } catch (e: Exception) {
            aviso.value = e.message
        } finally {
            ocupado.value = false
        }
    }
}
