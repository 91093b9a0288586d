/*
 * Sends a walkie alert for the current destination user, plays the alert tone and stores the
 * outcome text in Walkie.aviso.
 */
package com.quadarix.tecrisi.walkie

import android.content.Context

import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.rastreo.Rastreo

import kotlinx.coroutines.CoroutineScope

internal class WalkieAlertarClosure(private val app: Context?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception, including the one from app!! when app is null, becomes the failure text,
        // so aviso is set on every path.
        Walkie.aviso = try {
            Api.walkieAlerta(Walkie.destino?.usuarioId, Rastreo.dispositivo(app!!))
            // Reached only when the alert request returned without throwing.
            Tonos.alerta(app!!)
            "📢 Alerta enviada"
        } catch (e: Exception) {
            "No se envió la alerta: ${e.message}"
        }
    }
}
