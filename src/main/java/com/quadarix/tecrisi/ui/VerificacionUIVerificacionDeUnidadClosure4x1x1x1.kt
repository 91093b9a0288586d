/*
 * Sends an authorization for unit id with the optional hasta date and the nota. On success the
 * returned Verificacion replaces v and the dialog closes. On failure a Toast shows the exception
 * message, and the dialog stays open.
 */
package com.quadarix.tecrisi.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.quadarix.tecrisi.net.ApiVerificacion
import kotlinx.coroutines.CoroutineScope

// Autorizar una unidad; un "hasta" en blanco se envía como null.
internal class VerificacionUIVerificacionDeUnidadClosure4x1x1x1(
    private val id: Int,
    private val hasta: MutableState<String>,
    private val nota: MutableState<String>,
    private val v: MutableState<ApiVerificacion.Verificacion?>,
    private val dialogo: MutableState<Boolean>,
    private val c: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            // ifBlank also treats whitespace-only text as blank, so "   " is sent as null.
            val h = hasta.value.ifBlank { null }
            ApiVerificacion.autorizar(id, h, nota.value)
        }.onSuccess { r ->
            v.value = r
            // This is reached only after a successful call, so a failed attempt keeps the user's
            // input on screen.
            dialogo.value = false
        }.onFailure { e ->
            Toast.makeText(c, e.message, Toast.LENGTH_LONG).show()
        }
    }
}
