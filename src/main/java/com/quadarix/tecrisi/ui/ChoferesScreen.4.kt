package com.quadarix.tecrisi.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import com.quadarix.tecrisi.net.ApiOperacion
import com.quadarix.tecrisi.net.SesionVencidaException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private fun choferDetalleScreenLambda1(state: MutableState<JSONObject>) = state.value

private fun choferDetalleScreenLambda4(state: MutableState<String>) = state.value

private fun choferDetalleScreenLambda7(state: MutableState<Boolean>) = state.value

private fun choferDetalleScreenLambda8(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun choferDetalleScreenLambda10(state: MutableState<Boolean>) = state.value

private fun choferDetalleScreenLambda11(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun choferDetalleScreenLambda13(state: MutableState<String>) = state.value

private fun choferDetalleScreenCargar(
        scope: kotlinx.coroutines.CoroutineScope,
        id: Int,
        salir: () -> Unit,
        d: MutableState<JSONObject>,
        error: MutableState<String>
): Job = scope.launch {
    try {
        choferDetalleScreenLambda2(d, ApiOperacion.chofer(id))
        // A successful load clears any earlier error message.
        choferDetalleScreenLambda5(error, null)
    } catch (_: SesionVencidaException) {
        salir()
    } catch (e: Exception) {
        choferDetalleScreenLambda5(error, e.message)
    }
}

// Result callback of the gallery picker: uploads the chosen photo when one was picked.
private fun choferDetalleScreenOnFotoElegida(
        scope: CoroutineScope,
        subiendo: MutableState<Boolean>,
        id: Int,
        context: Context,
        descripcion: MutableState<String>,
        salir: () -> Unit,
        d: MutableState<JSONObject>,
        error: MutableState<String>,
        uri: Uri?
) {
    // A null uri means the picker returned no photo, so nothing is uploaded.
    if (uri != null) {
        scope.launch {
            choferDetalleScreenGaleria(subiendo, id, context, uri, descripcion, scope, salir, d, error)
        }
    }
}

private suspend fun choferDetalleScreenGaleria(
        subiendo: MutableState<Boolean>,
        id: Int,
        context: Context,
        uri: Uri,
        descripcion: MutableState<String>,
        scope: kotlinx.coroutines.CoroutineScope,
        salir: () -> Unit,
        d: MutableState<JSONObject>,
        error: MutableState<String>
) {
    // The upload flag is set first, and the finally block clears it on every exit, including the
    // early return when compression fails.
    choferDetalleScreenLambda11(subiendo, true)
    choferDetalleScreenLambda5(error, null)
    try {
        // Compression runs on the IO dispatcher so that reading the image does not block the
        // caller's thread.
        val foto = withContext(Dispatchers.IO) {
            comprimirFotoUri(context, uri, 1600, 75)
        }
        if (foto == null) {
            choferDetalleScreenLambda5(error, "No se pudo procesar la foto")
            return
        }
        ApiOperacion.subirFotoChofer(id, foto, choferDetalleScreenLambda13(descripcion).trim())
        // The description is cleared only after a successful upload, so after a failure it is kept
        // for a retry.
        choferDetalleScreenLambda14(descripcion, "")
        // The reload runs as its own job and is not awaited, so the upload flag clears before the
        // refreshed data arrives.
        choferDetalleScreenCargar(scope, id, salir, d, error)
    } catch (_: SesionVencidaException) {
        salir()
    } catch (e: Exception) {
        choferDetalleScreenLambda5(error, e.message)
    } finally {
        choferDetalleScreenLambda11(subiendo, false)
    }
}

private fun choferDetalleScreenElegirFoto(
        launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
        descripcion: MutableState<String>,
        titulo: String
) {
    // The title is stored first so that the upload started by the picker's callback sends it as
    // the description.
    choferDetalleScreenLambda14(descripcion, titulo)
    launcher.launch(
            PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageOnly
            )
    )
}

// Reads a text field, treating a JSON null as an empty string.
private fun JSONObject.choferDetalleScreenLambda17T(k: String): String =
        if (isNull(k)) "" else optString(k)
