package com.quadarix.tecrisi.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.quadarix.tecrisi.net.ActualizarApk
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Descarga el APK y lo instala si el sistema lo permite; si no, pide el
 *  permiso en los ajustes de Android. Comprueba el candado antes de descargar
 *  y otra vez antes de instalar. */
internal class ActualizacionesActualizacionesClosure10x2x1x1x1(
    private val context: Context,
    private val meta: JSONObject,
    private val permitirLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val aviso: MutableState<String?>,
    private val bajando: MutableState<Boolean>,
    private val instalador: MutableState<File?>,
    private val apkPendiente: MutableState<JSONObject?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The lock is checked before any download starts; a non-null message from bloqueo() aborts
        // and stays visible as the notice.
        aviso.value = bloqueo()
        if (aviso.value != null) return
        bajando.value = true
        aviso.value = null
        try {
            // Any exception from the download or install lands in the catch below and its message
            // becomes the notice.
            val apk = ActualizarApk.descargar(context, meta)
            // The file is kept even if install is deferred, so the settings-return handler can
            // find it.
            instalador.value = apk
            // Segunda guarda, justo antes de instalar: durante la descarga
            // el candado pudo caer.
            aviso.value = bloqueo()
            if (aviso.value == null) {
                // Without permission to install unknown apps, installing cannot proceed here; the
                // flow continues after the user returns from settings.
                if (context.packageManager.canRequestPackageInstalls()) {
                    instalar(context, apk)
                    apkPendiente.value = null
                } else {
                    // Pide autorización; al volver, el resultado del lanzador
                    // instala, repitiendo antes la misma comprobación.
                    permitirLauncher.launch(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${context.packageName}")))
                }
            }
        } catch (e: Exception) {
            aviso.value = e.message
        } finally {
            // Runs on success, early failure and exception alike, so the progress flag never stays
            // stuck on.
            bajando.value = false
        }
    }
}
