package com.quadarix.tecrisi.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Al volver de los ajustes de permiso, instala el APK descargado si el
 *  candado lo permite. */
internal class ActualizacionesActualizacionesPermitirClosure1x1x1(
    private val aviso: MutableState<String?>,
    private val instalador: MutableState<File?>,
    private val context: Context,
    private val apkPendiente: MutableState<JSONObject?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Misma guarda, justo antes de instalar.
        aviso.value = bloqueo()
        if (aviso.value != null) return
        // Nothing to install if no download finished; returns silently with the notice left null.
        val apk = instalador.value ?: return
        instalar(context, apk)
        // The pending entry is cleared only after instalar returns, so a thrown error keeps it for
        // a retry.
        apkPendiente.value = null
    }
}
