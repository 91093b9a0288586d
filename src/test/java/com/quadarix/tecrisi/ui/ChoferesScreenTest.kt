/*
 * Tests the drivers screen against the replacement server, logged in as admin. abrir mounts
 * ChoferesScreen through the activity's setContent inside the app theme, as the app does. Lookups
 * search the unmerged semantics tree and waits poll for up to 10 s. campo finds a text field by
 * the label inside it, and elegirFotoDeGaleria answers the picker that a tap opened. After each
 * action the tests read the driver records directly from the server through chofer(id). Leaving
 * the screen is observed through the salio flag set by its exit callback.
 */
package com.quadarix.tecrisi.ui

import com.quadarix.tecrisi.ConActividad
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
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
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Administración de choferes (ChoferesScreen) contra el servidor de reemplazo, como administrador. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Pantalla de teléfono común: en la de 320 dp que Robolectric da por omisión el filtro «Baja» queda sin ancho.
@Config(qualifiers = "w411dp-h891dp")
class ChoferesScreenTest {
    @get:Rule(order = 0) val servidor = ConServidor()

    // La pantalla se monta en una ComponentActivity, que el manifiesto de la app no declara.
    @get:Rule(order = 1) val actividad = ConActividad()

    @get:Rule(order = 2) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Set by the screen's exit callback; only sesionVencidaSaleDeLaPantalla waits for it.
     */
    private var salio = false

    // La pantalla se monta como en la app, con setContent de la actividad.
    private fun abrir() {
        servidor.entrar("admin")
        // setContent must run on the UI thread, so it goes through runOnUiThread.
        compose.runOnUiThread { compose.activity.setContent { TemaSinister { ChoferesScreen { salio = true } } } }
    }

    private fun esperar(condicion: () -> Boolean) = compose.waitUntil(timeoutMillis = 10_000) { condicion() }

    // Se busca en el árbol sin fusionar: fusionar el de la lista aquí no terminaba.
    private fun hay(texto: String) =
        compose.onAllNodesWithText(texto, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun esperarTexto(texto: String) = esperar { hay(texto) }

    /**
     * Waits until the text is gone, for filters and searches that remove rows.
     */
    private fun sinTexto(texto: String) = esperar { !hay(texto) }

    /**
     * sub switches to substring matching for texts that carry extra content.
     */
    private fun texto(t: String, sub: Boolean = false) = compose.onNodeWithText(t, substring = sub, useUnmergedTree = true)

    private fun descrito(d: String) = compose.onNodeWithContentDescription(d, useUnmergedTree = true)

    /** Toca el texto; si está dentro de algo que se desplaza, primero lo trae a la vista. */
    private fun tocar(t: String, sub: Boolean = false) {
        // Scrolling fails for nodes outside a scrollable container; that is ignored and the click
        // is still made.
        runCatching { texto(t, sub).performScrollTo() }
        texto(t, sub).performClick()
        // Lets the click's recomposition settle before the next lookup.
        compose.waitForIdle()
    }

    /** Campo de texto con esa etiqueta (el n-ésimo si hay varios). */
    private fun campo(etiqueta: String, n: Int = 0): SemanticsNodeInteraction =
        compose.onAllNodes(hasSetTextAction() and hasAnyDescendant(hasText(etiqueta)), useUnmergedTree = true)[n]

    /**
     * The record is the live object from the server's list, so reads reflect changes the screen
     * has made.
     */
    private fun chofer(id: Int) = servidor.servidor.buscar("choferes", id)!!

    private fun abrirChofer(nombre: String) {
        esperarTexto(nombre)
        tocar(nombre)
        // Salud y datos appears only on a driver's profile, so seeing it means the list has been
        // left.
        esperarTexto("Salud y datos")
        compose.waitForIdle()
    }

    /** Responde al selector de fotos con una imagen guardada en un archivo. */
    private fun elegirFotoDeGaleria() {
        // Takes the picker request that the last tap started, so its result can be delivered to
        // the right launcher.
        val pedida = shadowOf(compose.activity).nextStartedActivityForResult
        val archivo = File(compose.activity.cacheDir, "galeria.png")
        archivo.outputStream().use {
            // A real 40×30 PNG is written, so the screen has an image it can decode and upload.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The file's URI comes back as the picker's RESULT_OK data.
        shadowOf(compose.activity).receiveResult(pedida.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(archivo)))
    }

    @Test
    fun listaBuscaYFiltra() {
        abrir()
        esperarTexto("Juan Pérez")
        texto("Marta Díaz").assertExists()
        // La búsqueda abarca nombre, unidad y teléfono.
        compose.onNode(hasSetTextAction(), useUnmergedTree = true).performTextInput("TEC-2047")
        sinTexto("Juan Pérez")
        texto("Carlos Ruiz").assertExists()
        // Replacing with an empty string clears the search and brings back the full list.
        compose.onNode(hasSetTextAction(), useUnmergedTree = true).performTextReplacement("")
        esperarTexto("Juan Pérez")
        // Pedro tiene la licencia vencida: es el único que no puede manejar.
        tocar("No pueden manejar · 1")
        sinTexto("Juan Pérez")
        // Un chofer se abre también desde la lista filtrada.
        abrirChofer("Pedro Sánchez")
        texto("MEX1122334").performScrollTo().assertExists()
    }

    @Test
    fun fichaMuestraDatosYLlama() {
        abrir()
        abrirChofer("Juan Pérez")
        listOf(
            "TEC-1025 · Nissan NP300 2021", "Licencia en revisión", "CDMX1234567", "Estatal · Ciudad de México",
            "E — Carga pesada", "Penicilina", "Ana Pérez", "Esposa · 5511112222", "Usuario: chofer · puede entrar",
        ).forEach { texto(it).performScrollTo().assertExists() }
        // Dial intents are read from the application's shadow.
        val app = shadowOf(compose.activity.application)
        tocar("Llamar · 5512345678")
        app.nextStartedActivity.let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("tel:5512345678", it.data.toString())
        }
        tocar("Ana Pérez")
        // Tapping an emergency contact dials that contact's phone, not the driver's.
        assertEquals("tel:5511112222", app.nextStartedActivity.data.toString())
    }

    @Test
    fun subeLaLicenciaDesdeLaGaleria() {
        abrir()
        abrirChofer("Marta Díaz")
        // Checked before the upload, so the later pendiente can only come from the new photo.
        assertEquals("validada", chofer(3).getString("licencia_validacion"))
        // La foto va al campo de la caja que se tocó, y una licencia nueva vuelve a revisión.
        tocar("+ Reverso")
        elegirFotoDeGaleria()
        // Se lee con el cerrojo del servidor: la subida escribe la foto y luego la revisión.
        esperar { servidor.servidor.esperar(0) { !chofer(3).isNull("licencia_reverso_url") } }
        // The URL saved on the record must be a key in the server's stored files.
        assertTrue(servidor.servidor.archivos.containsKey(chofer(3).getString("licencia_reverso_url")))
        // Only the box that was tapped, the back side, gets a URL.
        assertTrue(chofer(3).isNull("licencia_frente_url") && chofer(3).isNull("foto_url"))
        assertEquals("pendiente", chofer(3).getString("licencia_validacion"))
    }

    @Test
    fun daDeBaja() {
        abrir()
        abrirChofer("Juan Pérez")
        tocar("Dar de baja")
        esperarTexto("¿Dar de baja a Juan Pérez?")
        tocar("Confirmar")
        esperarTexto("Reactivar")
        // Deactivating touches three records: the driver, its user 11, and vehicle 1, which loses
        // its driver.
        assertFalse(chofer(1).getBoolean("activo"))
        assertFalse(servidor.servidor.buscar("usuarios", 11)!!.getBoolean("activo"))
        assertTrue(servidor.servidor.buscar("vehiculos", 1)!!.isNull("chofer_id"))
        descrito("Volver").performClick()
        // Going back to the list shows the new inactive count.
        esperarTexto("Baja · 1")
    }

    @Test
    fun reactivaDesdeLaListaDeBajas() {
        // Both the driver and its user are set inactive before the screen loads, so the list
        // starts with one inactive driver.
        chofer(1).put("activo", false)
        servidor.servidor.buscar("usuarios", 11)!!.put("activo", false)
        abrir()
        esperarTexto("Baja · 1")
        tocar("Baja · 1")
        abrirChofer("Juan Pérez")
        tocar("Reactivar")
        esperarTexto("¿Reactivar a Juan Pérez?")
        tocar("Confirmar")
        esperarTexto("Dar de baja")
        assertTrue(chofer(1).getBoolean("activo"))
        assertTrue(servidor.servidor.buscar("usuarios", 11)!!.getBoolean("activo"))
    }

    @Test
    fun altaConLicenciaContactosYCuenta() {
        abrir()
        esperarTexto("Juan Pérez")
        tocar("Nuevo")
        esperarTexto("Nombre completo")
        campo("Nombre completo").performTextInput("Luis Mora")
        campo("Teléfono").performTextInput("5550001111")
        tocar("Tipo de sangre")
        tocar("AB+")
        campo("Alergias").performTextInput("Polen")
        // El tipo de licencia sale del catálogo del ámbito elegido.
        tocar("Ámbito")
        tocar("Federal")
        tocar("Tipo")
        tocar("C — Carga de 2 o 3 ejes")
        // The test expects the button to be gone after five taps.
        repeat(5) { tocar("+ Contacto de emergencia") }
        sinTexto("+ Contacto de emergencia")
        // hasText matches the whole text, so Nombre does not match Nombre completo, and index 0 is
        // the first contact's name.
        campo("Nombre", 0).performTextInput("Elena Mora")
        // Index 0 is the driver's own phone, so index 1 is the first contact's.
        campo("Teléfono", 1).performTextInput("5559998888")
        campo("Usuario").performTextInput("luism")
        campo("Contraseña").performTextInput("secreta123")
        tocar("Guardar")
        // Guardado, vuelve a la ficha del chofer nuevo.
        esperarTexto("Usuario: luism · puede entrar")
        listOf("Llamar · 5550001111", "AB+", "Polen", "C — Carga de 2 o 3 ejes", "Elena Mora")
            .forEach { texto(it).performScrollTo().assertExists() }
        // The new driver is the last record added to the list.
        val nuevo = servidor.servidor.lista("choferes").let { it.getJSONObject(it.length() - 1) }
        assertEquals("Federal" to "C", nuevo.getString("licencia_ambito") to nuevo.getString("licencia_tipo"))
        // Los contactos vacíos no se mandan.
        assertEquals(1, nuevo.getJSONArray("contactos").length())
        // The new account is linked to the new driver's id.
        assertEquals(nuevo.getInt("id"), servidor.servidor.usuarioPorLogin("luism")!!.getInt("chofer_id"))
    }

    @Test
    fun edicionVuelveALaFichaYConservaLaClave() {
        abrir()
        abrirChofer("Juan Pérez")
        descrito("Editar").performClick()
        esperarTexto("5512345678")
        // The phone field is found by its current value and its text is replaced in place.
        texto("5512345678").performTextReplacement("5512340000")
        tocar("Guardar")
        esperarTexto("Llamar · 5512340000")
        assertEquals("5512340000", chofer(1).getString("telefono"))
        assertEquals(1, chofer(1).getJSONArray("contactos").length())
        // The password was left untouched in the form, so the user's stored password keeps its
        // seed value.
        assertEquals("chofer123", servidor.servidor.usuarioPorLogin("chofer")!!.getString("clave"))
    }

    @Test
    fun formularioRechazaNombreVacioYClaveCorta() {
        abrir()
        esperarTexto("Juan Pérez")
        tocar("Nuevo")
        esperarTexto("Nombre completo")
        // The driver count is taken before saving, so it can show that neither failed save added a
        // record.
        val antes = servidor.servidor.lista("choferes").length()
        tocar("Guardar")
        esperarTexto("Escribe el nombre del chofer")
        campo("Nombre completo").performTextInput("Luis Mora")
        campo("Usuario").performTextInput("luism")
        campo("Contraseña").performTextInput("corta")
        tocar("Guardar")
        esperarTexto("La contraseña de la cuenta nueva debe tener al menos 8 caracteres")
        // Both rejections happen before anything is sent: no driver and no user luism are created.
        assertEquals(antes, servidor.servidor.lista("choferes").length())
        assertNull(servidor.servidor.usuarioPorLogin("luism"))
    }

    @Test
    fun sesionVencidaSaleDeLaPantalla() {
        abrir()
        esperarTexto("Juan Pérez")
        // Sessions are dropped after the list has loaded, so it is the next request, opening a
        // driver, that finds the session gone.
        servidor.servidor.sesiones.clear()
        tocar("Juan Pérez")
        esperar { salio }
    }
}
