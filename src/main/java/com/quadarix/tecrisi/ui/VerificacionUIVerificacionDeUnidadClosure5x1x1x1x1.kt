package com.quadarix.tecrisi.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.quadarix.tecrisi.net.ApiVerificacion
import kotlinx.coroutines.CoroutineScope

internal class VerificacionUIVerificacionDeUnidadClosure5x1x1x1x1(
    private val id: Int,
    private val v: MutableState<ApiVerificacion.Verificacion?>,
    private val dialogo: MutableState<Boolean>,
    private val c: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            // Withdraws the authorization: no hasta and an empty nota. The dialog closes only if
            // the call succeeds; a failure changes no state.
            ApiVerificacion.autorizar(id, null, "")
        }.onSuccess { r ->
            v.value = r
            dialogo.value = false
        }.onFailure { e ->
            // Como al autorizar: el diálogo sigue abierto y el motivo se avisa.
            Toast.makeText(c, e.message ?: "No se pudo retirar la autorización", Toast.LENGTH_LONG).show()
        }
    }
}
