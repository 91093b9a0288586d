/*
 * Suspend function object for a gallery pick: it raises subiendo, turns the uri into bytes with
 * prepararFoto, uploads them under the field name held in campoFoto, and on success clears session
 * photos and calls cargar.
 */
package com.quadarix.tecrisi.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.quadarix.tecrisi.net.ApiOperacion

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/** Uploads the picked image into the selected photo field, then reloads the detail. */
internal class ChoferesScreenChoferDetalleScreenGaleriaClosure1x1x1(
    private val subiendo: MutableState<Boolean>,
    private val id: Int,
    private val context: Context,
    private val uri: Uri,
    private val campoFoto: MutableState<String>,
    private val scope: CoroutineScope,
    private val salir: () -> Unit,
    private val d: MutableState<JSONObject?>,
    private val error: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        subiendo.value = true
        runCatching {
            val campo = campoFoto.value
            val bytes = prepararFoto(context, uri)
            ApiOperacion.fotoChofer(id, campo, bytes)
        }.onSuccess {
            limpiarFotosSesion()
            cargar(scope, id, salir, d, error)
        }.onFailure {
            Toast.makeText(context, it.message, Toast.LENGTH_LONG).show()
        }
        // Runs after both branches because runCatching holds back errors from prepararFoto and the
        // upload, so subiendo drops back to false whether or not the upload worked.
        subiendo.value = false
    }
}
