package com.quadarix.tecrisi.ui

import android.content.Context
import android.widget.Toast

import com.quadarix.tecrisi.net.ApiSiniestros

import kotlinx.coroutines.CoroutineScope

/**
 * Borra una foto en el servidor y, si lo logra, cierra el detalle. Si falla la solicitud,
 * toastea el mensaje y el visor sigue abierto.
 */
internal class SiniestroDetalleScreenVisorFotoClosure3x1x1x1(
    private val foto: ApiSiniestros.Foto,
    private val alCerrar: () -> Unit,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception thrown by borrarFoto is caught here, so none reaches the caller's scope.
        // alCerrar runs only if the call returns normally; on failure the exception message is
        // shown instead.
        runCatching { ApiSiniestros.borrarFoto(foto.id) }
            .onSuccess { alCerrar() }
            .onFailure { Toast.makeText(context, it.message ?: "No se pudo borrar la foto", Toast.LENGTH_LONG).show() }
    }
}
