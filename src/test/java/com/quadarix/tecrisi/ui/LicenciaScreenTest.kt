/*
 * Tests the driver's licence screen and unit picker against the server that ConServidor provides.
 * The camera and gallery are simulated by answering the activities Robolectric records as started
 * for result. Photos are small JPEGs written with ImageIO; when text is given, it is stored as the
 * EXIF image description, which is where the text read from the licence front comes from in these
 * tests. The checks cover loading fields and review notes, uploading photos and filling fields
 * from the read text, saving a permanent federal licence, field validation, a review request with
 * digital evidence, and choosing a unit, including one already assigned to another driver.
 */
package com.quadarix.tecrisi.ui

import com.quadarix.tecrisi.ConActividad
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.quadarix.tecrisi.ConServidor
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import servidor.decidirLicencia

/** Licencia y unidad del chofer (LicenciaScreen, UnidadScreen) contra el servidor de reemplazo. */
@RunWith(RobolectricTestRunner::class)
class LicenciaScreenTest {
    @get:Rule(order = 0) val servidor = ConServidor()

    // Las pantallas se montan en una ComponentActivity, que el manifiesto de la app no declara.
    @get:Rule(order = 1) val actividad = ConActividad()

    @get:Rule(order = 2) val compose = createAndroidComposeRule<ComponentActivity>()

    // Texto del frente que el suplente del lector devuelve (viaja en la descripción EXIF de la foto).
    private val frente = """
        GOBIERNO DE LA CIUDAD DE MEXICO
        LICENCIA PARA CONDUCIR TIPO E
        No. CDMX9876543
        NOMBRE: JUAN PEREZ LOPEZ
        DOMICILIO: CALLE OLMO 12, COL. DEL VALLE
        CURP: PEPJ850312HDFRRN09
        FECHA DE NACIMIENTO: 12/03/1985
        TIPO DE SANGRE: O+
        VIGENCIA: 31/08/2031
    """.trimIndent()

    /**
     * Driver 1 is the record of the chofer login; the !! fails at once if it is missing.
     */
    private fun chofer(): JSONObject = servidor.servidor.buscar("choferes", 1)!!
    private fun vehiculo(id: Int): JSONObject = servidor.servidor.buscar("vehiculos", id)!!

    private fun abrirLicencia() {
        servidor.entrar("chofer")
        compose.setContent { TemaSinister { LicenciaScreen {} } }
        // Waiting for the licence-number label confirms the screen has loaded the driver's data.
        esperarTexto("Número de licencia")
    }

    private fun esperarTexto(t: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    private fun tocar(t: String) = compose.onNodeWithText(t).performScrollTo().performClick()

    private fun campo(etiqueta: String) = compose.onNode(hasSetTextAction() and hasText(etiqueta))

    /**
     * Reads the field's current EditableText from semantics, since the node's plain text also
     * carries the label.
     */
    private fun valor(etiqueta: String): String = campo(etiqueta).fetchSemanticsNode()
        .config[androidx.compose.ui.semantics.SemanticsProperties.EditableText].text

    /** Foto JPEG; con [texto], lo lleva como descripción EXIF. */
    private fun foto(nombre: String, texto: String? = null): File {
        // mkdirs allows names with a subfolder, as used for camera output under documentos.
        val f = File(compose.activity.cacheDir, nombre).also { it.parentFile!!.mkdirs() }
        // ImageIO writes a real 64x40 JPEG on the JVM, so ExifInterface can then add tags to it.
        ImageIO.write(BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "jpg", f)
        // saveAttributes rewrites the file with the description tag.
        if (texto != null) ExifInterface(f).apply {
            setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, texto)
            saveAttributes()
        }
        return f
    }

    /** La cámara toma la foto en el archivo que se le pidió. */
    private fun responderCamara(texto: String?) {
        // Taking the next recorded start-for-result both fetches the camera request and consumes
        // it.
        val pedido = shadowOf(compose.activity).nextStartedActivityForResult
        // The photo is written into the documentos subfolder under the last segment of the
        // intent's output Uri, where the screen picks it up.
        val destino = pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        foto("documentos/${destino.lastPathSegment}", texto)
        // RESULT_OK with an empty intent mimics the camera, which delivers the image through the
        // output file, not the result data.
        shadowOf(compose.activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent())
    }

    /** La galería devuelve [archivo]. */
    private fun responderGaleria(archivo: File) {
        val pedido = shadowOf(compose.activity).nextStartedActivityForResult
        // The gallery answers with the file's Uri as the result data.
        shadowOf(compose.activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(archivo)))
    }

    @Test
    fun laLicenciaMuestraSusDatosYLaNotaDelRevisor() {
        // A rejection with a note and a reviewer is set on the record before the screen opens.
        decidirLicencia(chofer(), false, "El reverso no se lee", "Laura Gómez")
        abrirLicencia()
        // The fields show the stored values before any photo is taken.
        assertEquals("CDMX1234567", valor("Número de licencia"))
        assertEquals("PEPJ850312HDFRRN09", valor("CURP"))
        esperarTexto("Revisión: rechazada · El reverso no se lee")
        // A front photo is already stored, so its button reads as saved.
        compose.onNodeWithText("Cambiar foto de frente · Guardada ✓").assertExists()
    }

    @Test
    fun lasFotosSeSubenYElFrenteLlenaLosCampos() {
        abrirLicencia()
        tocar("Capturar frente")
        // The camera returns a front photo carrying the licence text, which the screen parses into
        // the fields.
        responderCamara(frente)
        esperarTexto("Datos leídos. Confirma los campos y completa únicamente lo que falte.")
        assertEquals("CDMX9876543", valor("Número de licencia"))
        assertEquals("JUAN PEREZ LOPEZ", valor("Nombre"))
        assertEquals("O+", valor("Tipo de sangre"))
        // Dates read as DD/MM/YYYY become ISO: 12/03/1985 becomes 1985-03-12.
        assertEquals("1985-03-12", valor("Fecha de nacimiento"))
        assertEquals("2031-08-31", valor("Vigencia (AAAA-MM-DD)"))
        compose.onNodeWithText("Vigencia leída de la física: 2031-08-31").assertExists()
        val frenteUrl = chofer().getString("licencia_frente_url")
        // The uploaded front URL must key a stored file on the server.
        assertNotNull(servidor.servidor.archivos[frenteUrl])

        // Keeps the previous back URL so the test can show the new upload replaced it.
        val reversoAntes = chofer().getString("licencia_reverso_url")
        tocar("Cambiar foto de reverso · Guardada ✓")
        // A photo without EXIF text uploads, but too little text is read from it.
        responderGaleria(foto("reverso.jpg"))
        esperarTexto("Foto guardada. No se pudo leer suficiente texto; revisa los datos.")
        assertNotEquals(reversoAntes, chofer().getString("licencia_reverso_url"))
        // The new photo leaves the licence pending validation.
        assertEquals("pendiente", chofer().getString("licencia_validacion"))
    }

    @Test
    fun guardarLicenciaFederalPermanenteConSuAptoMedico() {
        // Approved with an empty note, so the status line ends right after the separator.
        decidirLicencia(chofer(), true, "", "Laura Gómez")
        abrirLicencia()
        esperarTexto("Revisión: aprobada · ")
        tocar("Federal")
        campo("Vigencia del apto médico (AAAA-MM-DD)").performTextReplacement("2030-05-31")
        // onNode requires exactly one toggleable node, here the permanent switch.
        compose.onNode(isToggleable()).performClick()
        tocar("Guardar")
        esperarTexto("Datos de licencia guardados")
        val c = chofer()
        assertEquals("Federal", c.getString("licencia_ambito"))
        assertEquals("2030-05-31", c.getString("apto_medico_vigencia"))
        assertTrue(c.getBoolean("licencia_permanente"))
        // A permanent licence stores no expiry date.
        assertTrue(c.isNull("licencia_vigencia"))
        // Guardada, vuelve a la cola de validación de la administración.
        esperarTexto("Revisión: pendiente · ")
    }

    @Test
    fun sinNumeroNoSeGuardaYUnaFechaMalaSeAvisa() {
        abrirLicencia()
        campo("Número de licencia").performTextReplacement("")
        // An empty number disables Guardar before any request is made.
        compose.onNodeWithText("Guardar").performScrollTo().assertIsNotEnabled()
        campo("Número de licencia").performTextReplacement("CDMX1234567")
        campo("Vigencia (AAAA-MM-DD)").performTextReplacement("31/08/2029")
        tocar("Guardar")
        esperarTexto("Usa una fecha válida: AAAA-MM-DD")
        // The stored date keeps its earlier value, so the slash-format date was never sent.
        assertEquals("2029-08-31", chofer().getString("licencia_vigencia"))
    }

    @Test
    fun conLaFisicaVencidaSePideRevisionConEvidencia() {
        // An expired physical licence makes the screen offer a review request backed by the
        // digital licence.
        chofer().put("licencia_vigencia", "2024-01-31")
        abrirLicencia()
        // The digital licence date is sent in the request as fecha_real.
        campo("Vigencia de la licencia digital (AAAA-MM-DD)").performTextReplacement("2031-01-31")
        tocar("Adjuntar evidencia")
        responderGaleria(foto("digital.jpg"))
        esperarTexto("Evidencia digital lista para enviar")
        tocar("Solicitar revisión")
        esperarTexto("Solicitud enviada al supervisor")
        // The request is stored on the driver record with the date, a fixed reason text and the
        // evidence URL.
        val s = chofer().getJSONObject("licencia_solicitud")
        assertEquals("2031-01-31", s.getString("fecha_real"))
        assertEquals("Mi licencia física venció, pero la licencia digital está vigente", s.getString("motivo"))
        assertNotNull(servidor.servidor.archivos[s.getString("evidencia_url")])
        assertEquals("pendiente", chofer().getString("licencia_validacion"))
    }

    /**
     * Set by UnidadScreen's return callback after a confirmed choice.
     */
    private var volvio = false

    private fun abrirUnidad() {
        servidor.entrar("chofer")
        compose.setContent { TemaSinister { UnidadScreen { volvio = true } } }
        // The current unit is labelled Actual, which confirms the driver's assignment has loaded.
        esperarTexto("TEC-1025 · Nissan NP300 2021 · Actual")
    }

    @Test
    fun elegirLaUnidadQueSeManeja() {
        abrirUnidad()
        tocar("TEC-5120 · Nissan Urvan 2022")
        // A unit is only assigned after this explicit acknowledgment.
        compose.onNodeWithText("Sí, estoy enterado y aceptado, conduzco").performClick()
        compose.waitUntil(30_000) { volvio }
        // The driver moves to vehicle 5, and vehicle 1 is left with no driver.
        assertEquals(1, vehiculo(5).getInt("chofer_id"))
        assertTrue(vehiculo(1).isNull("chofer_id"))
    }

    @Test
    fun unaUnidadQueYaEsDeOtroSeAvisaYNoSeSale() {
        abrirUnidad()
        // Mientras tanto la oficina se la asigna a otro chofer.
        vehiculo(5).put("chofer_id", 2)
        tocar("TEC-5120 · Nissan Urvan 2022")
        compose.onNodeWithText("Sí, estoy enterado y aceptado, conduzco").performClick()
        esperarTexto("La unidad TEC-5120 está asignada a otro chofer; pide el cambio a la oficina")
        // The confirmation closes but the screen stays open, and vehicle 1 keeps the driver.
        compose.onNodeWithText("Sí, estoy enterado y aceptado, conduzco").assertDoesNotExist()
        assertFalse(volvio)
        assertEquals(1, vehiculo(1).getInt("chofer_id"))
    }
}
