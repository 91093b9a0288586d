package com.quadarix.tecrisi.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.net.bloqueoActualizacion
import com.quadarix.tecrisi.rastreo.Rastreo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

/**
 * Motivo por el que todavía no se puede instalar, o null si se puede.
 */
internal suspend fun bloqueo(): String? =
    bloqueoActualizacion(
        Rastreo.pendientes,
        Api.conSesion,
        { Api.accesos().chofer },
        { Api.yo().rutaEnCurso?.nombre },
    )

internal fun instalar(c: Context, f: File) {
    // The authority must match the FileProvider declared as the package name plus ".files", or
    // getUriForFile throws.
    val uri = FileProvider.getUriForFile(c, "${c.packageName}.files", f)
    // The read grant lets the system installer open the file through the content URI.
    c.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
    )
}

/**
 * Gestor de actualizaciones de Play. Las pruebas ponen en su lugar el
 * FakeAppUpdateManager de la propia biblioteca.
 */
internal var gestorPlay: (Context) -> AppUpdateManager = AppUpdateManagerFactory::create

/**
 * Aviso de versión nueva. Si la app vino de Play se usa su flujo de
 * actualización; si no, se consulta la versión publicada en el servidor.
 *
 * Se revisa cada media hora y al volver al primer plano.
 */
@Composable
fun Actualizaciones() {
    val ctx = LocalContext.current
    // Main dispatcher, so the state changes and startActivity calls in these coroutines run on the
    // UI thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val gestor = remember { gestorPlay(ctx) }

    var disponible by remember { mutableStateOf<AppUpdateInfo?>(null) }
    val estadoDescargada = remember { mutableStateOf(false) }
    var descargada by estadoDescargada
    val estadoApk = remember { mutableStateOf<JSONObject?>(null) }
    var apk by estadoApk
    val estadoArchivo = remember { mutableStateOf<File?>(null) }
    val estadoBajando = remember { mutableStateOf(false) }
    var bajando by estadoBajando
    val estadoAviso = remember { mutableStateOf<String?>(null) }
    var aviso by estadoAviso

    val lanzador =
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult(),
        ) { /* el resultado lo informa el oyente de estado de instalación */ }

    /**
     * Permiso para instalar paquetes. Android lo pide aparte y el
     * usuario lo da desde ajustes; al volver se intenta instalar sin
     * que tenga que tocar el botón otra vez.
     */
    val permitir =
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) {
            // Check the permission again on return, because the user may have left settings
            // without granting it.
            if (ctx.packageManager.canRequestPackageInstalls()) {
                // Check the block again, since things may have changed while the user was in
                // settings.
                scope.launch(
                    block = ActualizacionesActualizacionesPermitirClosure1x1x1(estadoAviso, estadoArchivo, ctx, estadoApk),
                )
            } else {
                aviso = "Android necesita tu autorización para instalar la actualización."
            }
        }

    /**
     * Play avisa cuando terminó de bajar la actualización.
     */
    DisposableEffect(gestor) {
        val oyente =
            InstallStateUpdatedListener { estado ->
                if (estado.installStatus() == InstallStatus.DOWNLOADED) descargada = true
            }
        gestor.registerListener(oyente)
        // Remove the listener when the composable leaves, so Play never updates state that is
        // gone.
        ActualizacionesActualizacionesLambdaInlinedOnDisposeClosure22x0x1(gestor, oyente)
    }

    /**
     * Hasta cuándo se calla el aviso después de posponerlo.
     */
    var pospuestoHasta by remember { mutableLongStateOf(0L) }
    var revision by remember { mutableIntStateOf(0) }
    val vida = LocalLifecycleOwner.current.lifecycle

    /**
     * Al volver al primer plano se vuelve a revisar.
     */
    DisposableEffect(vida) {
        val escucha = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_RESUME) revision += 1
        }
        vida.addObserver(escucha)
        ActualizacionesActualizacionesLambdaInlinedOnDisposeClosure29x0x1(vida, escucha)
    }

    /**
     * Revisa cada media hora mientras el aviso está en pantalla.
     */
    LaunchedEffect(Unit) {
        while (true) {
            // 30 × 60,000 ms = 1,800,000 ms, half an hour. The loop ends when the composable
            // leaves.
            delay(30 * 60_000L)
            revision += 1
        }
    }

    LaunchedEffect(revision) {
        // The first composition runs this with 0 and skips it; the first real check comes from
        // ON_RESUME, which a new lifecycle observer also receives if the screen is already
        // resumed.
        if (revision == 0) return@LaunchedEffect
        // Never replace a server update dialog that is open, or start a check while a download is
        // in progress.
        if (apk != null || bajando) return@LaunchedEffect
        // "Ahora no" or "Cancelar" silences checks until this time; both checks and resumes return
        // here until it passes.
        if (System.currentTimeMillis() < pospuestoHasta) return@LaunchedEffect

        /**
         * Si la app vino de Play se le pregunta a Play; si no, al
         * servidor propio.
         */
        val instalador =
            runCatching {
                // getInstallSourceInfo exists from API 30 on. Older versions use the deprecated
                // call.
                if (Build.VERSION.SDK_INT >= 30) {
                    ctx.packageManager
                        .getInstallSourceInfo(ctx.packageName)
                        .installingPackageName
                } else {
                    @Suppress("DEPRECATION")
                    ctx.packageManager.getInstallerPackageName(ctx.packageName)
                }
            }.getOrNull()

        // The Play Store's package name. Any other installer, or none (null when the lookup
        // fails), falls through to the server check.
        if (instalador == "com.android.vending") {
            gestor.appUpdateInfo.addOnSuccessListener { info ->
                when {
                    // An update Play already downloaded, for example in an earlier session, goes
                    // straight to the install dialog.
                    info.installStatus() == InstallStatus.DOWNLOADED -> descargada = true
                    info.updateAvailability() ==
                        UpdateAvailability.UPDATE_AVAILABLE &&
                        info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> disponible = info
                    else -> Unit
                }
            }
            return@LaunchedEffect
        }

        /**
         * Si la consulta falla no se avisa.
         */
        val info = runCatching { Api.versiones() }.getOrNull()
        val android = info?.optJSONObject("android") ?: return@LaunchedEffect
        // Only a code above 22 raises the dialog. A missing "codigo" reads as 0 and is ignored.
        if (android.optInt("codigo") <= 22) return@LaunchedEffect
        // Clear any earlier block reason so the new dialog opens with its default text.
        aviso = null
        apk = android
    }

    // Postpone for the same half hour, measured from the moment of the tap.
    val posponer = { pospuestoHasta = System.currentTimeMillis() + 30 * 60_000L }

    /**
     * Actualización disponible en Play.
     */
    disponible?.let { info ->
        AlertDialog(
            onDismissRequest = { disponible = null },
            confirmButton = {
                TextButton(onClick = {
                    disponible = null
                    runCatching {
                        // A failure to start the Play flow is swallowed. The dialog is already
                        // hidden and shows again on a later check.
                        gestor.startUpdateFlowForResult(
                            info,
                            lanzador,
                            AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(),
                        )
                    }
                }) { Text("Actualizar") }
            },
            dismissButton = {
                /**
                 * Se oculta y vuelve a salir pasada la media hora.
                 */
                TextButton(onClick = {
                    disponible = null
                    posponer()
                }) { Text("Ahora no") }
            },
            title = { Text("Nueva versión disponible") },
            text = {
                Text(
                    "Google Play puede descargarla mientras sigues usando SinisterAPP. Podrás instalarla al terminar tu ruta.",
                )
            },
        )
    }

    if (descargada) {
        AlertDialog(
            onDismissRequest = { descargada = false },
            confirmButton = {
                TextButton(onClick = {
                    /**
                     * Instalar reinicia la app, así que antes se
                     * comprueba que nada lo impida.
                     */
                    // The check may suspend on network calls, so it runs in the coroutine and
                    // not in the click handler.
                    scope.launch(
                        block = ActualizacionesActualizacionesClosure7x1x1x1(gestor, estadoAviso, estadoDescargada),
                    )
                }) { Text("Instalar") }
            },
            dismissButton = { TextButton(onClick = { descargada = false }) { Text("Más tarde") } },
            title = { Text("Actualización descargada") },
            text = {
                Text(
                    aviso
                        ?: "Instálala cuando estés detenido y hayas terminado la ruta; la app se reiniciará.",
                )
            },
        )
    }

    /**
     * Versiones publicadas en el servidor, que se bajan e instalan
     * desde la propia app.
     */
    apk?.let { info ->
        AlertDialog(
            onDismissRequest = {
                if (!bajando) {
                    // While downloading, tapping outside does nothing. Otherwise it closes and
                    // postpones like "Cancelar".
                    apk = null
                    posponer()
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !bajando,
                    onClick = {
                        // Descarga, verifica e instala, o pide antes el permiso de instalar.
                        scope.launch(
                            block = ActualizacionesActualizacionesClosure10x2x1x1x1(
                                ctx, info, permitir, estadoAviso, estadoBajando, estadoArchivo, estadoApk,
                            ),
                        )
                    },
                ) { Text("Descargar") }
            },
            dismissButton = {
                TextButton(
                    enabled = !bajando,
                    onClick = {
                        apk = null
                        posponer()
                    },
                ) { Text("Cancelar") }
            },
            title = { Text("Actualizar SinisterAPP ${info.optString("version")}") },
            text = {
                Text(
                    aviso ?: if (bajando) {
                        "Descargando y verificando la actualización…"
                    } else {
                        "Se descarga aquí mismo. Android pedirá confirmar la instalación y conservará tu cuenta."
                    },
                )
            },
        )
    }
}
