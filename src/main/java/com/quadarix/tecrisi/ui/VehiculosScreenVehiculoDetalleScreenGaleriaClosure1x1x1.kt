/*
 * Runs as a suspend block that sets the uploading flag, turns the image into bytes and uploads
 * them, then either refreshes the vehicle detail or reports the error.
 */
package com.quadarix.tecrisi.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.quadarix.tecrisi.net.ApiOperacion

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Uploads the picked gallery photo for the vehicle, then reloads its detail
internal class VehiculosScreenVehiculoDetalleScreenGaleriaClosure1x1x1(
    private val subiendo: MutableState<Boolean>,
    private val id: Int,
    private val context: Context,
    private val uri: Uri,
    private val scope: CoroutineScope,
    private val salir: () -> Unit,
    private val d: MutableState<JSONObject?>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        subiendo.value = true
        // Exceptions from preparing the bytes or from the upload are kept in r instead of thrown,
        // so the flag reset below still runs.
        val r = runCatching {
            val bytes = prepararFoto(context, uri)
            ApiOperacion.fotoVehiculo(id, bytes)
        }
        // Session photos are cleared and the detail reloaded only after a successful upload, and
        // the reload uses the stored scope rather than the passed one.
        if (r.isSuccess) {
            limpiarFotosSesion()
            cargarVehiculoDetalle(scope, id, salir, d, error)
        }
        // A failure shows its message in a long toast.
        r.onFailure { e ->
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
        subiendo.value = false
    }
}
