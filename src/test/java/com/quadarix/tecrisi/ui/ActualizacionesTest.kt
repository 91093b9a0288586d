/*
 * Tests the app-update screen along its two paths: an APK downloaded from the replacement server
 * and checked before it is installed, and an in-app update through Google Play. Before each test,
 * version 23 is published on the server using an APK from the test resources, and ActualizarApk is
 * pointed at that server's address. The Play path swaps the global gestorPlay for a
 * FakeAppUpdateManager, and devolverPlay restores the real factory after every test. The download
 * checks stop at the checksum, the app-package check or an active route, and each such test
 * confirms that no file is left in the cache.
 */
package com.quadarix.tecrisi.ui

import com.quadarix.tecrisi.ConActividad
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.quadarix.tecrisi.ConServidor
import com.quadarix.tecrisi.net.ActualizarApk
import com.quadarix.tecrisi.net.Api
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import servidor.publicarAndroid

@RunWith(RobolectricTestRunner::class)
class ActualizacionesTest {
    @get:Rule(order = 0) val servidor = ConServidor()
    // ComponentActivity no está en el manifiesto de la app: se registra antes de que la regla la abra.
    @get:Rule(order = 1) val registro = ConActividad()
    @get:Rule(order = 2) val compose = createComposeRule()
    private val contexto: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Read once for each test instance; the !! fails at once if the resource is missing.
     */
    private val apk = javaClass.getResourceAsStream("/apk/tecrisi-23.apk")!!.use { it.readBytes() }
    /**
     * A getter, so the path is built from the context's cache dir each time it is used.
     */
    private val descargado get() = File(contexto.cacheDir, "actualizaciones/tecrisi-23.apk")

    @Before
    fun publicar() {
        servidor.servidor.publicarAndroid(23, "1.8.3", apk)
        ActualizarApk.direccion = "${Api.servidor}/apps/android"
    }

    @After
    fun devolverPlay() {
        // gestorPlay is shared global state; without this reset a fake manager from one test would
        // stay in place for the next.
        gestorPlay = AppUpdateManagerFactory::create
    }

    /**
     * Substring match, so a longer message that contains the text also counts.
     */
    private fun esperar(texto: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun versionNuevaDelServidorSeDescargaYSeVerifica() {
        compose.setContent { Actualizaciones() }
        esperar("Actualizar SinisterAPP 1.8.3")
        compose.onNodeWithText("Descargar").performClick()
        // El sha256 coincide con el publicado. Después validar lee el APK con getPackageArchiveInfo: en
        // Robolectric el analizador de Android lee el manifiesto, pero no puede leer la firma v2, y devuelve
        // null; así que la descarga se rechaza en ese paso y se borra sin llegar a instalar.
        esperar("La descarga no es una app válida")
        assertFalse(descargado.exists())
    }

    @Test
    fun apkQueNoCoincideConSuSha256SeRechaza() = runBlocking {
        // The announcement, with its checksum, is taken before the APK is replaced.
        val anunciada = Api.versiones().getJSONObject("android")
        // El servidor cambia el APK después de anunciar la versión.
        servidor.servidor.publicarAndroid(23, "1.8.3", apk + 0.toByte())
        // The exception is kept instead of thrown, so both its message and the cleanup of the file
        // can be checked.
        val error = runCatching { ActualizarApk.descargar(contexto, anunciada) }.exceptionOrNull()
        assertEquals("La descarga no coincide con la versión publicada", error?.message)
        assertFalse(descargado.exists())
    }

    @Test
    fun conUnaRutaEnCursoNoSeDescarga() {
        // En la semilla, la ruta «Reparto Centro» del chofer está en curso.
        servidor.entrar("chofer")
        compose.setContent { Actualizaciones() }
        esperar("Actualizar SinisterAPP 1.8.3")
        // Here the refusal is expected before anything is written, because the logged-in chofer
        // has a route in progress.
        compose.onNodeWithText("Descargar").performClick()
        esperar("La ruta «Reparto Centro» está en curso.")
        assertFalse(descargado.exists())
    }

    @Test
    fun instalarEntregaElApkPorElFileProvider() {
        // setup() takes the activity through create, start and resume, so it can launch the
        // installer.
        val actividad = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The APK is written where a download would leave it, creating the folder first.
        descargado.apply { parentFile!!.mkdirs() }.writeBytes(apk)
        instalar(actividad, descargado)
        val intento = shadowOf(actividad).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intento.action)
        // The installer gets a content URI from the FileProvider rather than a file path, so it
        // reads the APK through a granted permission.
        assertEquals("content://com.quadarix.tecrisi.files/actualizaciones/tecrisi-23.apk", intento.data.toString())
        assertEquals("application/vnd.android.package-archive", intento.type)
        assertTrue(intento.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun desdePlayLaActualizacionSeDescargaYPideInstalar() {
        // Marking the Play Store package as the installer is what makes the screen offer the Play
        // update instead of the direct download.
        shadowOf(contexto.packageManager).setInstallSourceInfo(contexto.packageName, "com.android.vending", "com.android.vending")
        val play = FakeAppUpdateManager(contexto)
        // The fake reports a flexible update to version code 23.
        play.setUpdateAvailable(23, AppUpdateType.FLEXIBLE)
        gestorPlay = { play }
        compose.setContent { Actualizaciones() }
        esperar("Nueva versión disponible")
        compose.onNodeWithText("Actualizar").performClick()
        assertTrue(play.isConfirmationDialogVisible)
        // The fake only moves forward when told: the user accepts, then the download starts and
        // completes.
        play.userAcceptsUpdate()
        play.downloadStarts()
        play.downloadCompletes()
        esperar("Actualización descargada")
        compose.onNodeWithText("Instalar").performClick()
        compose.waitForIdle()
        // The install splash is visible only if Instalar asked the update manager to complete the
        // update.
        assertTrue(play.isInstallSplashScreenVisible)
    }
}
