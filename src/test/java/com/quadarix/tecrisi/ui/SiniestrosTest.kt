/*
 * Robolectric tests with native graphics cover the claim screens: the list with search, status
 * filter and paging; the detail with its data, PDFs, follow-up and photos; the create and edit
 * form; and expired sessions. Screens are set on the activity through montar, and the waits poll
 * the semantics tree for texts or the server's stored siniestros, which are looked up by idmovint.
 * Outgoing intents are read from the activity's Robolectric shadow. Picker and camera results are
 * fed back with receiveResult after small JPEGs are written through the app's FileProvider. The
 * server's retener hook holds chosen requests so that late pages can be tested.
 */
package com.quadarix.tecrisi.ui

import com.quadarix.tecrisi.ConActividad
import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isEnabled
import androidx.core.content.FileProvider
import androidx.compose.ui.test.hasAnyDescendant
import androidx.test.core.app.ApplicationProvider
import com.quadarix.tecrisi.ConServidor
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SiniestrosTest {
    /**
     * Order 0 makes this the outermost rule, so the server is set up before the activity and
     * compose rules and torn down after them.
     */
    @get:Rule(order = 0) val servidor = ConServidor()

    // La pantalla se monta en una ComponentActivity, que el manifiesto de la app no declara.
    @get:Rule(order = 1) val actividad = ConActividad()

    @get:Rule(order = 2) val compose = createAndroidComposeRule<ComponentActivity>()

    // La pantalla se monta en la actividad como lo hace la app (no con compose.setContent).
    private fun montar(pantalla: @Composable () -> Unit) = compose.runOnUiThread { compose.activity.setContent { TemaSinister { pantalla() } } }

    /**
     * After the condition holds, waitForIdle lets the effects it started settle before the next
     * step runs; the wait throws after 30 s.
     */
    private fun esperar(condicion: () -> Boolean) { compose.waitUntil(30_000) { condicion() }; compose.waitForIdle() }
    private fun hay(texto: String) = compose.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()
    private fun ver(texto: String) = esperar { hay(texto) }
    /**
     * The !! fails the test when no stored claim has that idmovint.
     */
    private fun siniestro(id: Int) = servidor.servidor.buscar("siniestros", id, "idmovint")!!
    /**
     * Reads the stored photos in array order, so positions reflect any reordering.
     */
    private fun fotos(id: Int = 1) = siniestro(id).getJSONArray("fotos").let { a -> List(a.length()) { a.getJSONObject(it) } }
    /**
     * Waiting for the Datos tab means the detail has loaded before the test goes on.
     */
    private fun detalle(id: Int = 1, salir: () -> Unit = {}) {
        servidor.entrar("admin")
        montar { SiniestroDetalleScreen(id, salir, {}, {}) }
        ver("Datos")
    }
    /**
     * nextStartedActivity pops the intent, so each call consumes one.
     */
    private fun siguienteIntent(): Intent = shadowOf(compose.activity).nextStartedActivity

    /** 25 siniestros más, LOTE-00 (el más antiguo) a LOTE-24: la lista pasa de una página. */
    private fun lote() {
        // Appends straight to the server's stored list. For i = 0 this gives id 100, name LOTE-00
        // and day 01, the earliest report, and i = 24 gives id 124 and LOTE-24.
        val lista = servidor.servidor.lista("siniestros")
        repeat(25) { i ->
            lista.put(JSONObject("""{"idmovint": ${100 + i}, "siniestro": "LOTE-%02d", "fechareporte": "2024-01-%02d",
                "condicion": "1", "seguimiento": {"statustatus": "01ME"}, "fotos": []}""".format(i, i + 1)))
        }
    }

    @Test
    fun listaBuscaFiltraYPagina() {
        lote()
        servidor.entrar("admin")
        montar { SiniestrosScreen(salir = {}) }
        ver("SIN-2025-0001")
        // The search box is the only text field; the term farmacias hides 0001 and keeps 0002.
        compose.onNode(hasSetTextAction()).performTextInput("farmacias")
        esperar { !hay("SIN-2025-0001") && hay("SIN-2025-0002") }
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        ver("SIN-2025-0001")
        // Filtering by COTIZACIÓN keeps 0001 and hides the lote rows, which are stored with
        // another status.
        compose.onNodeWithText("COTIZACIÓN").performClick()
        esperar { hay("SIN-2025-0001") && !hay("LOTE-24") }
        compose.onNodeWithText("Todos").performClick()
        // La primera página trae 20; al llegar al final se pide la siguiente, con el más antiguo.
        esperar { compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeUp() }; hay("LOTE-00") }
    }

    // En la pantalla alta cabe la primera página entera, así que la segunda se pide en cuanto llega.
    @Test
    @Config(qualifiers = "h4000dp")
    fun laPaginaQueLlegaTrasOtraBusquedaNiSeAnadeNiEsError() {
        lote()
        var soltarVieja = false
        var retenida = false
        // El servidor retiene las segundas páginas; la de la lista sin buscar, hasta soltarVieja.
        servidor.servidor.retener = { u -> ("pagina=1" in u && ("q=lote" in u || !soltarVieja)).also { if (it) retenida = true } }
        servidor.entrar("admin")
        montar { SiniestrosScreen(salir = {}) }
        // The unsearched second page is being held when the search starts.
        esperar { retenida }
        compose.onNode(hasSetTextAction()).performTextInput("lote")
        esperar { hay("LOTE-24") && !hay("SIN-2025-0001") }
        // The old page is released after the search has replaced the list; the sleep gives it time
        // to arrive and be handled before the checks.
        soltarVieja = true
        Thread.sleep(1000)
        compose.waitForIdle()
        assertFalse("la carga que la búsqueda canceló no es un error", hay("Reintentar"))
        // Stops holding, so the search's own second page can load.
        servidor.servidor.retener = { false }
        ver("LOTE-00")
        // Each lote name appears exactly once, so the late page from the old list was not added to
        // the search results.
        repeat(25) { assertEquals(1, compose.onAllNodesWithText("LOTE-%02d".format(it)).fetchSemanticsNodes().size) }
    }

    @Test
    fun datosConLlamadaCorreoYMapa() {
        detalle()
        ver("POL-778812")
        ver("Seguros Atlántico")
        // Tapping the phone number starts a dial intent with a tel: URI.
        compose.onNodeWithText("5598765432").performScrollTo().performClick()
        siguienteIntent().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:5598765432", it.dataString) }
        compose.onNodeWithText("direccion@primaria.example").performScrollTo().performClick()
        assertEquals("mailto:direccion@primaria.example", siguienteIntent().dataString)
        compose.onNodeWithText("Calle Roble 15, Del Valle, Benito Juárez, Ciudad de México").performScrollTo().performClick()
        siguienteIntent().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // Uri.decode undoes the encoding of the address query before it is compared.
            assertEquals("geo:0,0?q=Calle Roble 15, Del Valle, Benito Juárez, Ciudad de México", Uri.decode(it.dataString))
        }
    }

    @Test
    fun descargaYAbreLosDosPdf() {
        detalle()
        ver("POL-778812")
        // Both PDFs are written under cacheDir/documentos and then offered through a chooser.
        val carpeta = File(compose.activity.cacheDir, "documentos")
        compose.onNodeWithContentDescription("Hoja de trabajo").performClick()
        esperar { File(carpeta, "Hoja-SIN-2025-0001.pdf").exists() }
        // ISO-8859-1 maps every byte to one char, so the header and the text can be searched
        // without decoding errors.
        File(carpeta, "Hoja-SIN-2025-0001.pdf").readText(Charsets.ISO_8859_1).let {
            assertTrue(it.startsWith("%PDF-") && it.contains("Escuela Primaria Benito Ju\u00e1rez"))
        }
        // The chooser is started after the file is written, so it gets a separate wait.
        esperar { shadowOf(compose.activity).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, siguienteIntent().action)
        compose.onNodeWithText("Fotos").performClick()
        ver("Generar PDF")
        compose.onNodeWithText("Generar PDF").performClick()
        esperar { File(carpeta, "Fotografico-SIN-2025-0001.pdf").exists() }
        assertTrue(File(carpeta, "Fotografico-SIN-2025-0001.pdf").readText(Charsets.ISO_8859_1).contains("Ventana rota, vista interior"))
        esperar { shadowOf(compose.activity).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, siguienteIntent().action)
    }

    @Test
    fun seguimientoCambiaEstatusFechaYNota() {
        detalle()
        compose.onNodeWithText("Seguimiento").performClick()
        ver("Medición hecha")
        compose.onNodeWithText("Estatus actual").performClick()
        // hasClickAction narrows the match to the clickable option with that text.
        compose.onNode(hasText("Colocación") and hasClickAction()).performScrollTo().performClick()
        compose.onNodeWithText("Medición hecha").performTextReplacement("Medición terminada")
        // Etapa 1: se quita su fecha y se elige otra; el calendario abre en hoy.
        compose.onAllNodesWithContentDescription("Quitar fecha").onFirst().performClick()
        compose.onAllNodesWithContentDescription("Elegir fecha").onFirst().performClick()
        compose.onNodeWithText("Aceptar").performClick()
        // The form scrolls as an indexed list, so the save button is reached with
        // performScrollToNode.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Guardar seguimiento"))
        compose.onNodeWithText("Guardar seguimiento").performClick()
        val s = { siniestro(1).getJSONObject("seguimiento") }
        // The stored status code has to become 04CL once the chosen status is saved.
        esperar { s().getString("statustatus") == "04CL" }
        // El botón vuelve a habilitarse solo cuando termina el guardado.
        esperar { compose.onAllNodes(hasText("Guardar seguimiento") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        val etapa1 = s().getJSONArray("etapas").getJSONObject(0)
        assertEquals("Medición terminada", etapa1.getString("observacion"))
        // The calendar opened on today in UTC and Aceptar kept that date, which replaced the one
        // removed.
        assertEquals(LocalDate.now(ZoneOffset.UTC).toString(), etapa1.getString("fecha"))
    }

    // Una foto JPEG pequeña escrita donde apunta [destino] (una Uri del FileProvider de la app).
    private fun jpeg(destino: Uri) = compose.activity.contentResolver.openOutputStream(destino)!!.use {
        // An 8x8 bitmap compressed as JPEG is enough for a real image file.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    @Test
    fun fotosSubeDescribeOrdenaYBorra() {
        detalle()
        val a = compose.activity
        compose.onNodeWithText("Fotos").performClick()
        ver("2 fotos")
        // Galería: se devuelven dos imágenes elegidas.
        compose.onNodeWithText("Galería").performClick()
        val carpeta = File(a.cacheDir, "documentos").apply { mkdirs() }
        // Two files in the documentos cache folder, shared as content Uris under the authority
        // packageName.files.
        val elegidas = List(2) { FileProvider.getUriForFile(a, "${a.packageName}.files", File(carpeta, "g$it.jpg")).also { u -> jpeg(u) } }
        // Answers the picker intent the screen started and returns both Uris in ClipData, as a
        // multi-select pick would.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().apply { clipData = ClipData.newRawUri(null, elegidas[0]).apply { addItem(ClipData.Item(elegidas[1])) } })
        ver("4 fotos")
        // Cámara: escribe la foto en la Uri que le pasa la app.
        compose.onNodeWithText("Hacer foto").performClick()
        shadowOf(a).nextStartedActivityForResult.intent.let {
            // The camera intent carries its target Uri in EXTRA_OUTPUT; the test writes the image
            // there and returns OK with no data.
            jpeg(it.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)
            shadowOf(a).receiveResult(it, Activity.RESULT_OK, null)
        }
        ver("5 fotos")
        // Two seeded photos, plus two picked and one taken, make five.
        assertEquals(5, fotos().size)
        compose.onNodeWithText("Ventana rota, vista interior").performClick()
        ver("Foto 1 de 5")
        compose.onNode(hasSetTextAction() and hasText("Ventana rota, vista interior")).performTextReplacement("Ventana rota, detalle")
        compose.onNodeWithText("Guardar descripción").performClick()
        esperar { fotos()[0].getString("descripcion") == "Ventana rota, detalle" }
        // Moves the first photo after the second, so the stored ids start 2, 1.
        compose.onNodeWithContentDescription("Mover después").performClick()
        esperar { fotos().map { it.getInt("id") }.take(2) == listOf(2, 1) }
        // The viewer closes after the move.
        esperar { !hay("Foto 1 de 5") }
        compose.onNodeWithText("Medidas del marco").performClick()
        compose.onNodeWithContentDescription("Borrar").performClick()
        compose.onNodeWithText("Borrar").performClick()
        esperar { fotos().size == 4 }
        // With id 1 first after the deletion, the removed photo was id 2, which had moved to the
        // front.
        assertEquals(1, fotos()[0].getInt("id"))
    }

    @Test
    fun altaConFolioObligatorioYUnicoYEdicion() {
        servidor.entrar("admin")
        var cerrado: Int? = null
        montar { SiniestroFormScreen(null, {}) { cerrado = it } }
        ver("Número de siniestro *")
        val antes = servidor.servidor.lista("siniestros").length()
        // Saving with an empty number shows the required-field message.
        compose.onNodeWithText("Guardar").performClick()
        ver("Escribe el número de siniestro")
        val numero = compose.onNode(hasSetTextAction() and hasText("Número de siniestro *"))
        // A lowercase number with a trailing space is still flagged as a duplicate of
        // SIN-2025-0002, so the check ignores case and surrounding spaces.
        numero.performTextInput("sin-2025-0002 ")
        ver("Ese número ya está registrado")
        // Saving anyway gives a second message, and the stored count does not change.
        compose.onNodeWithText("Guardar").performClick()
        ver("Ese número de siniestro ya existe")
        assertEquals(antes, servidor.servidor.lista("siniestros").length())
        numero.performTextReplacement("SIN-2025-0100")
        compose.onNodeWithText("Guardar").performClick()
        // Guardado, el formulario se cierra con el id del nuevo.
        esperar { cerrado != null }
        // The form's close callback passes the new id, which is used for the lookup.
        val id = cerrado!!
        assertEquals("SIN-2025-0100", siniestro(id).getString("siniestro"))
        // Al editar, el folio propio no cuenta como repetido.
        cerrado = null
        // Remounted in edit mode with the same id; its own number must not count as a repeat.
        montar { SiniestroFormScreen(id, {}) { cerrado = it } }
        ver("Editar SIN-2025-0100")
        compose.onNode(hasSetTextAction() and hasText("Póliza")).performScrollTo().performTextInput("POL-1")
        compose.onNodeWithText("Guardar").performClick()
        esperar { cerrado == id }
        assertEquals("POL-1", siniestro(id).getString("poliza"))
    }

    @Test
    fun sesionVencidaSaleDelDetalle() {
        var salio = false
        servidor.entrar("admin")
        // Clearing the sessions after sign-in makes the detail's first request see an expired
        // session, and the exit callback must set salio within 30 s.
        servidor.servidor.sesiones.clear()
        montar { SiniestroDetalleScreen(1, { salio = true }, {}, {}) }
        esperar { salio }
    }
}
