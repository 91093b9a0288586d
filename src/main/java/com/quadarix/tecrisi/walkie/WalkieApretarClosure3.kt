/*
 * Suspending callback that reports through Api.walkieHablando, with true, that this device is
 * talking to the destination user.
 */
package com.quadarix.tecrisi.walkie

import android.content.Context

import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.rastreo.Rastreo

import kotlinx.coroutines.CoroutineScope

/** Avisa que se está hablando; un fallo se ignora. */
internal class WalkieApretarClosure3(private val app: Context?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching also swallows the NullPointerException from app!!, and a null destino passes
        // a null user id.
        runCatching { Api.walkieHablando(Walkie.destino?.usuarioId, true, Rastreo.dispositivo(app!!)) }
    }
}
