package com.quadarix.tecrisi.ui

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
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
import androidx.test.core.app.ApplicationProvider
import com.quadarix.tecrisi.ConServidor
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SiniestrosTest {
    @get:Rule(order = 0) val servidor = ConServidor()

    // La pantalla se monta en una ComponentActivity, que el manifiesto de la app no declara.
    @get:Rule(order = 1) val actividad = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    // Con un despachador estándar las corrutinas siguen en el hilo principal tras sus esperas, como en
    // el teléfono (los Toast y la composición lo necesitan).
    @get:Rule(order = 2) val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    // El reloj de Compose avanza a mano mientras se espera, así las demoras (búsqueda, folio) corren.
    @Before fun reloj() { compose.mainClock.autoAdvance = false }

    private fun esperar(condicion: () -> Boolean) = compose.waitUntil(30_000) { compose.mainClock.advanceTimeBy(50); condicion() }
    private fun hay(texto: String) = compose.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()
    private fun ver(texto: String) = esperar { hay(texto) }
    private fun siniestro(id: Int) = servidor.servidor.buscar("siniestros", id, "idmovint")!!
    private fun fotos(id: Int = 1) = siniestro(id).getJSONArray("fotos").let { a -> List(a.length()) { a.getJSONObject(it) } }
    private fun detalle(id: Int = 1, salir: () -> Unit = {}) {
        servidor.entrar("admin")
        compose.setContent { TemaSinister { SiniestroDetalleScreen(id, salir, {}, {}) } }
        ver("Datos")
    }
    private fun siguienteIntent(): Intent = shadowOf(compose.activity).nextStartedActivity

    @Test
    fun listaBuscaFiltraPaginaYAbre() {
        val lista = servidor.servidor.lista("siniestros")
        repeat(25) { i ->
            lista.put(JSONObject("""{"idmovint": ${100 + i}, "siniestro": "LOTE-%02d", "fechareporte": "2024-01-%02d",
                "condicion": "1", "seguimiento": {"statustatus": "01ME"}, "fotos": []}""".format(i, i + 1)))
        }
        servidor.entrar("admin")
        compose.setContent { TemaSinister { SiniestrosScreen(salir = {}) } }
        ver("SIN-2025-0001")
        compose.onNode(hasSetTextAction()).performTextInput("farmacias")
        esperar { !hay("SIN-2025-0001") && hay("SIN-2025-0002") }
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        ver("SIN-2025-0001")
        compose.onNodeWithText("COTIZACIÓN").performClick()
        esperar { hay("SIN-2025-0001") && !hay("LOTE-24") }
        compose.onNodeWithText("Todos").performClick()
        // La primera página trae 20; al llegar al final se pide la siguiente, con el más antiguo.
        esperar { compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeUp() }; hay("LOTE-00") }
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("SIN-2025-0001"))
        compose.onNodeWithText("SIN-2025-0001").performClick()
        ver("Seguimiento")
        ver("POL-778812")
    }

    @Test
    fun datosConLlamadaCorreoYMapa() {
        detalle()
        ver("POL-778812")
        ver("Seguros Atlántico")
        compose.onNodeWithText("5598765432").performScrollTo().performClick()
        siguienteIntent().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:5598765432", it.dataString) }
        compose.onNodeWithText("direccion@primaria.example").performScrollTo().performClick()
        assertEquals("mailto:direccion@primaria.example", siguienteIntent().dataString)
        compose.onNodeWithText("Calle Roble 15, Del Valle, Benito Juárez, Ciudad de México").performScrollTo().performClick()
        siguienteIntent().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("geo:0,0?q=Calle Roble 15, Del Valle, Benito Juárez, Ciudad de México", Uri.decode(it.dataString))
        }
    }

    @Test
    fun descargaYAbreLosDosPdf() {
        detalle()
        ver("POL-778812")
        val carpeta = File(compose.activity.cacheDir, "documentos")
        compose.onNodeWithContentDescription("Hoja de trabajo").performClick()
        esperar { File(carpeta, "Hoja-SIN-2025-0001.pdf").exists() }
        File(carpeta, "Hoja-SIN-2025-0001.pdf").readText(Charsets.ISO_8859_1).let {
            assertTrue(it.startsWith("%PDF-") && it.contains("Escuela Primaria Benito Ju\u00e1rez"))
        }
        esperar { shadowOf(compose.activity).peekNextStartedActivity() != null }
        siguienteIntent().let { assertEquals(Intent.ACTION_CHOOSER, it.action) }
        compose.onNodeWithText("Fotos").performClick()
        compose.onNodeWithText("Generar PDF").performClick()
        esperar { File(carpeta, "Fotografico-SIN-2025-0001.pdf").exists() }
        assertTrue(File(carpeta, "Fotografico-SIN-2025-0001.pdf").readText(Charsets.ISO_8859_1).contains("Ventana rota, vista interior"))
    }

    @Test
    fun seguimientoCambiaEstatusFechaYNota() {
        detalle()
        compose.onNodeWithText("Seguimiento").performClick()
        ver("Medición hecha")
        compose.onNodeWithText("Estatus actual").performClick()
        compose.onNode(hasText("Colocación") and hasClickAction()).performScrollTo().performClick()
        compose.onNodeWithText("Medición hecha").performTextReplacement("Medición terminada")
        // Etapa 1: se quita su fecha y se elige otra; el calendario abre en hoy.
        compose.onAllNodesWithContentDescription("Quitar fecha").onFirst().performClick()
        compose.onAllNodesWithContentDescription("Elegir fecha").onFirst().performClick()
        compose.onNodeWithText("Aceptar").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Guardar seguimiento"))
        compose.onNodeWithText("Guardar seguimiento").performClick()
        esperar { ShadowToast.getTextOfLatestToast() == "Seguimiento guardado" }
        val s = siniestro(1).getJSONObject("seguimiento")
        assertEquals("04CL", s.getString("statustatus"))
        val etapa1 = s.getJSONArray("etapas").getJSONObject(0)
        assertEquals("Medición terminada", etapa1.getString("observacion"))
        assertEquals(LocalDate.now(ZoneOffset.UTC).toString(), etapa1.getString("fecha"))
        ver("Colocación")
    }

    @Test
    fun fotosSubeDescribeOrdenaYBorra() {
        detalle()
        compose.onNodeWithText("Fotos").performClick()
        ver("2 fotos")
        // Galería: dos imágenes a la vez.
        val imagenes = (1..2).map { i ->
            File(compose.activity.cacheDir, "galeria-$i.png").apply {
                outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        compose.onNodeWithText("Galería").performClick()
        val galeria = shadowOf(compose.activity).nextStartedActivityForResult
        val elegidas = ClipData.newRawUri(null, Uri.fromFile(imagenes[0])).apply { addItem(ClipData.Item(Uri.fromFile(imagenes[1]))) }
        shadowOf(compose.activity).receiveResult(galeria.intent, Activity.RESULT_OK, Intent().apply { clipData = elegidas })
        ver("4 fotos")
        // Cámara: la foto queda en el archivo que la app le dio.
        compose.onNodeWithText("Hacer foto").performClick()
        val camara = shadowOf(compose.activity).nextStartedActivityForResult
        File(compose.activity.cacheDir, "documentos").listFiles()!!.filter { it.name.startsWith("siniestro-") }.forEach { f ->
            imagenes[0].copyTo(f, overwrite = true)
        }
        shadowOf(compose.activity).receiveResult(camara.intent, Activity.RESULT_OK, null)
        ver("5 fotos")
        assertEquals(5, fotos().size)

        compose.onNodeWithText("Ventana rota, vista interior").performClick()
        ver("Foto 1 de 5")
        compose.onNode(hasSetTextAction() and hasText("Ventana rota, vista interior")).performTextReplacement("Ventana rota, detalle")
        compose.onNodeWithText("Guardar descripción").performClick()
        esperar { fotos()[0].getString("descripcion") == "Ventana rota, detalle" }
        compose.onNodeWithContentDescription("Mover después").performClick()
        esperar { fotos().map { it.getInt("id") }.take(2) == listOf(2, 1) }
        esperar { !hay("Foto 1 de 5") }
        compose.onNodeWithText("Medidas del marco").performClick()
        compose.onNodeWithContentDescription("Borrar").performClick()
        compose.onNodeWithText("Borrar").performClick()
        esperar { fotos().size == 4 && hay("4 fotos") }
        assertEquals(1, fotos()[0].getInt("id"))
    }

    @Test
    fun altaConFolioObligatorioYUnicoYEdicion() {
        servidor.entrar("admin")
        compose.setContent { TemaSinister { SiniestrosScreen(salir = {}) } }
        ver("SIN-2025-0001")
        // El texto del botón flotante no entra en la semántica: se busca por su papel de botón.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        ver("Número de siniestro *")
        compose.onNodeWithText("Guardar").performClick()
        ver("Escribe el número de siniestro")
        val numero = compose.onNode(hasSetTextAction() and hasText("Número de siniestro *"))
        numero.performTextInput("sin-2025-0002 ")
        ver("Ese número ya está registrado")
        compose.onNodeWithText("Guardar").performClick()
        ver("Ese número de siniestro ya existe")
        numero.performTextReplacement("SIN-2025-0100")
        esperar { !hay("Ese número ya está registrado") }
        compose.onNodeWithText("Guardar").performClick()
        esperar { ShadowToast.getTextOfLatestToast() == "Siniestro registrado" }
        val id = servidor.servidor.lista("siniestros").let { it.getJSONObject(it.length() - 1) }.getInt("idmovint")
        assertEquals("SIN-2025-0100", siniestro(id).getString("siniestro"))
        // Al editar, el folio propio no cuenta como repetido.
        ver("Datos")
        compose.onNodeWithContentDescription("Editar").performClick()
        ver("Editar SIN-2025-0100")
        compose.onNodeWithText("Guardar").performClick()
        esperar { ShadowToast.getTextOfLatestToast() == "Cambios guardados" }
    }

    @Test
    fun sesionVencidaSaleDelDetalle() {
        var salio = false
        servidor.entrar("admin")
        servidor.servidor.sesiones.clear()
        compose.setContent { TemaSinister { SiniestroDetalleScreen(1, { salio = true }, {}, {}) } }
        esperar { salio }
    }
}
