/*
 * Reports a fuel load, given as litres and amount, to the server, and puts any thrown error's
 * message into the error state instead of passing it on.
 */
package com.quadarix.tecrisi.ui

import androidx.compose.runtime.MutableState
import com.quadarix.tecrisi.net.Api
import kotlinx.coroutines.CoroutineScope

internal class InicioScreenInicioScreenClosure16x1x1(
    private val litros: Double?,
    private val importe: Double?,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try { Api.cargaGasolina(litros, importe) } catch (e: Throwable) { error.value = e.message }
    }
}
