/*
 * Sends a route start or end to the server, then records the active route id locally: it is set on
 * start and cleared on end. On success it closes the route dialog and bumps the revision counter.
 * On failure it stores the exception message and still closes the dialog.
 */
package com.quadarix.tecrisi.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.net.Ruta
import com.quadarix.tecrisi.rastreo.Rastreo
import kotlinx.coroutines.CoroutineScope

/** Starts or ends a route on the server and stores the active route locally. */
internal class InicioScreenInicioScreenClosure14x2x1x1(
    private val iniciar: Boolean,
    private val ruta: Ruta,
    private val odo: Double?,
    private val gas: Double?,
    private val c: Context,
    private val dialogoRuta: MutableState<Pair<Ruta, Boolean>?>,
    private val revision: MutableIntState,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (iniciar) {
                Api.iniciarRuta(ruta.id, odo, gas, Rastreo.dispositivo(c))
                // Runs only after the server call returns, so a failed start leaves no local route
                // saved.
                Rastreo.guardarRuta(c, ruta.id)
            } else {
                Api.terminarRuta(ruta.id, odo, gas)
                Rastreo.guardarRuta(c, null)
            }
            dialogoRuta.value = null
            revision.intValue = revision.intValue + 1
        } catch (e: Exception) {
            error.value = e.message
            dialogoRuta.value = null
        }
    }
}
