package com.quadarix.tecrisi.walkie

import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.net.PresenteWalkie
import kotlinx.coroutines.CoroutineScope

internal class WalkieSoltarClosure(
    private val nota: Pair<ByteArray, Long>?,
    private val para: PresenteWalkie?,
    private val equipo: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (nota == null) {
            // Sin nota grabada: solo se avisa y se apaga el indicador de "hablando".
            Walkie.aviso = "Mantén presionado para hablar."
            // runCatching keeps a failed network call from escaping the closure.
            runCatching { Api.walkieHablando(para?.usuarioId, false, equipo) }
            return
        }
        Tonos.roger()                  // roger beep al soltar
        Walkie.aviso = "Enviando…"
        try {
            Api.walkieEnviar(nota.first, para?.usuarioId, nota.second, equipo)
            val destino = para?.nombre ?: "todos"
            Walkie.aviso = "✓ Enviado a $destino"
        } catch (e: Exception) {
            // Clears the talking state after a failed send; runCatching stops a failure here from
            // skipping the error notice below.
            runCatching { Api.walkieHablando(para?.usuarioId, false, equipo) }
            Walkie.aviso = "No se envió: ${e.message}"
        }
    }
}
