/*
 * Drives VehiculosScreen in a Robolectric ComponentActivity against the replacement server, logged
 * in as admin, and checks both what the screen shows and what the server stored. The rules nest by
 * order: the server is outermost, then the activity registration, then the Compose rule. Each test
 * logs in before setContent, then works the UI through tocar, campo and esperarTexto and reads the
 * stored records back through vehiculo. Gallery picks are answered by hand with responderGaleria,
 * which takes the activity's next started-for-result intent, so it must follow the tap that opens
 * the picker.
 */
package com.quadarix.tecrisi.ui

import com.quadarix.tecrisi.ConActividad
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.quadarix.tecrisi.ConServidor
import com.quadarix.tecrisi.net.ApiAdmin
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Vehículos de la flota (VehiculosScreen) contra el servidor de reemplazo, como administrador. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VehiculosScreenTest {
    /**
     * Order 0 makes this the outermost rule: it is set up before the activity and Compose rules
     * and torn down after them.
     */
    @get:Rule(order = 0) val servidor = ConServidor()

    // La pantalla se monta en una ComponentActivity, que el manifiesto de la app no declara.
    @get:Rule(order = 1) val actividad = ConActividad()

    // Las corrutinas de la pantalla siguen en el hilo principal tras volver de Dispatchers.IO (el aviso lo pide).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 2) val compose = createAndroidComposeRule(ComponentActivity::class.java, StandardTestDispatcher())

    /**
     * Set by the screen's exit callback; only sesionVencidaSaleDeLaPantalla waits on it.
     */
    private var salio = false

    /**
     * Logs in before setContent so the screen's first load already carries a session, then blocks
     * until TEC-1025 is shown.
     */
    private fun abrir() {
        servidor.entrar("admin")
        compose.setContent { TemaSinister { VehiculosScreen { salio = true } } }
        esperarTexto("TEC-1025")
    }

    /**
     * Polls the merged semantics tree for up to 30 s until some node shows exactly t; on timeout
     * waitUntil throws and fails the test.
     */
    private fun esperarTexto(t: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    /**
     * sinFusion=true searches the unmerged tree, where a text merged into a parent node is still
     * its own node.
     */
    private fun tocar(t: String, sinFusion: Boolean = false) {
        // performScrollTo throws when the node has no scrollable parent, so runCatching lets the
        // click below run anyway.
        runCatching { compose.onNodeWithText(t, useUnmergedTree = sinFusion).performScrollTo() }
        compose.onNodeWithText(t, useUnmergedTree = sinFusion).performClick()
    }

    /**
     * hasText also matches a text field's label, so campo("Placas *") finds the plates input
     * rather than a plain text.
     */
    private fun campo(etiqueta: String) = compose.onNode(hasSetTextAction() and hasText(etiqueta))

    /**
     * Reads the record straight from the server's storage, not through the app; the !! fails the
     * test when no vehicle has that id.
     */
    private fun vehiculo(id: Int): JSONObject = servidor.servidor.buscar("vehiculos", id)!!

    /** La galería devuelve [archivo]. */
    private fun responderGaleria(archivo: File) {
        // Takes the intent the screen launched for the gallery and hands its intent back, so the
        // result reaches the launcher that asked.
        val pedido = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(archivo)))
    }

    /**
     * With jpg, writes a 64×40 JPEG from a fresh TYPE_INT_RGB image (all pixels zero, so black);
     * otherwise a plain text file that is not an image.
     */
    private fun archivo(nombre: String, jpg: Boolean = true) = File(compose.activity.cacheDir, nombre).also {
        if (jpg) ImageIO.write(BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "jpg", it) else it.writeText("no es foto")
    }

    @Test
    fun buscaAbreSubeFotoDaDeAltaYEdita() {
        abrir()
        // Se busca por modelo y por chofer.
        esperarTexto("Placas, modelo o chofer")
        // The first editable node is the search box; it is kept so the later replacement goes to
        // the same field.
        val busqueda = compose.onAllNodes(hasSetTextAction())[0]
        busqueda.performTextInput("aveo")
        esperarTexto("Marta Díaz")
        compose.onNodeWithText("TEC-1025").assertDoesNotExist()
        // Replacing instead of appending leaves the query "marta", which matches only by driver.
        busqueda.performTextReplacement("marta")
        tocar("TEC-4091")
        esperarTexto("Ficha técnica")
        compose.onNodeWithText("45 L").assertExists()
        tocar("Subir foto")
        responderGaleria(archivo("aveo.jpg"))
        esperarTexto("Cambiar foto")
        // The upload is checked on the server: vehicle 4's foto_url must name a stored file with
        // non-empty bytes.
        val url = vehiculo(4).getString("foto_url")
        assertTrue(servidor.servidor.archivos.getValue(url).datos.isNotEmpty())

        compose.onNodeWithContentDescription("Regresar").performClick()
        tocar("Nuevo vehículo", sinFusion = true)
        esperarTexto("Placas *")
        tocar("Modelo")
        tocar("Isuzu ELF 400")
        // Sin placas no se guarda.
        tocar("Guardar")
        esperarTexto("Escribe las placas")
        // Typed in lower case; the assertion below expects TEC-6001, so the save stores the plates
        // upper-cased.
        campo("Placas *").performTextInput("tec-6001")
        campo("Año").performTextInput("2024")
        tocar("Guardar")
        // Se abre la ficha del nuevo, con la ficha técnica de su modelo.
        esperarTexto("camion ligero")
        compose.onNodeWithContentDescription("Editar").performClick()
        esperarTexto("Placas *")
        campo("Color").performTextInput("Azul")
        tocar("Guardar")
        // El campo ya muestra "Azul": se espera a que el formulario se cierre tras guardar.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Placas *").fetchSemanticsNodes().isEmpty() }
        esperarTexto("Azul")
        val nuevo = vehiculo(6)
        // descripcion is the chosen model plus the year: "Isuzu ELF 400" and "2024" give "Isuzu
        // ELF 400 2024".
        assertEquals(listOf("TEC-6001", "Isuzu ELF 400 2024", "Azul"),
            listOf(nuevo.getString("placas"), nuevo.getString("descripcion"), nuevo.getString("color")))
        // Sale en la lista de la flota.
        compose.onNodeWithContentDescription("Regresar").performClick()
        esperarTexto("Placas, modelo o chofer")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("6001")
        esperarTexto("TEC-6001")
        // Also checks, through the app's own API call, that the new unit reports tipo "camion
        // ligero".
        assertTrue(runBlocking { ApiAdmin.unidades() }.any { it.placas == "TEC-6001" && it.tipo == "camion ligero" })
    }

    @Test
    fun placasRepetidasYFotoIlegibleAvisanSinGuardar() {
        abrir()
        tocar("TEC-2047")
        esperarTexto("Ficha técnica")
        // Una foto que no se puede leer no se sube; el botón vuelve a estar disponible.
        tocar("Cambiar foto")
        // Answers the picker with a text file, which cannot be decoded as a photo.
        responderGaleria(archivo("nota.txt", jpg = false))
        // The failure is reported through a Toast, read with ShadowToast.
        compose.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() == "No se pudo leer la foto" }
        // foto_url still holds its earlier path, so nothing was uploaded.
        assertEquals("/archivos/vehiculos/2/unidad.png", vehiculo(2).getString("foto_url"))

        compose.onNodeWithContentDescription("Editar").performClick()
        esperarTexto("Placas *")
        // Plates of another existing vehicle, to hit the duplicate check.
        campo("Placas *").performTextReplacement("TEC-1025")
        tocar("Guardar")
        esperarTexto("Ya hay un vehículo con las placas TEC-1025")
        // The record keeps TEC-2047, so the rejected save changed nothing.
        assertEquals("TEC-2047", vehiculo(2).getString("placas"))
    }

    @Test
    fun sesionVencidaSaleDeLaPantalla() {
        servidor.entrar("admin")
        // Clearing the server's sessions after login leaves the stored token without a session;
        // the test passes only when the screen then calls its exit callback.
        servidor.servidor.sesiones.clear()
        compose.setContent { TemaSinister { VehiculosScreen { salio = true } } }
        compose.waitUntil(30_000) { salio }
    }
}
