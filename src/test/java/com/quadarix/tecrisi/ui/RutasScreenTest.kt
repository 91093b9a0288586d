/*
 * Robolectric tests of RutasScreen, the route administration screen, against the ConServidor
 * replacement server. Each test signs in as admin, mounts the screen inside TemaSinister and waits
 * for a seeded route name before it acts. Actions find nodes by text or content description,
 * scrolling to them first, and results are checked both on screen and in the server's stored rutas
 * collection. Some tests also sign in as another user and read Api.yo() to see what that user
 * gets. salio is set by the screen's exit callback and is how the expired-session test sees the
 * screen leave.
 */
package com.quadarix.tecrisi.ui

import com.quadarix.tecrisi.ConActividad
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.quadarix.tecrisi.ConServidor
import com.quadarix.tecrisi.net.Api
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import servidor.objetos

/** Administración de rutas (RutasScreen) contra el servidor de reemplazo, como administrador. */
@RunWith(RobolectricTestRunner::class)
class RutasScreenTest {
    /**
     * Order 0 makes this the outermost rule, so the server is up before the activity rule and the
     * compose rule, and torn down after them.
     */
    @get:Rule(order = 0) val servidor = ConServidor()

    // La pantalla se monta en una ComponentActivity, que el manifiesto de la app no declara.
    @get:Rule(order = 1) val actividad = ConActividad()

    @get:Rule(order = 2) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Set by RutasScreen's exit callback; only sesionVencidaSaleDeLaPantalla waits on it.
     */
    private var salio = false

    /**
     * Waiting for the seeded pending route means every test starts after the first list load has
     * come back.
     */
    private fun abrir() {
        servidor.entrar("admin")
        compose.setContent { TemaSinister { RutasScreen { salio = true } } }
        esperarTexto("Recolección Norte")
    }

    /**
     * Used as a wait rather than an assertion because loads finish asynchronously; throws after 30
     * s.
     */
    private fun esperarTexto(t: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    /**
     * sinFusion searches the unmerged semantics tree, which reaches texts that merged nodes hide.
     */
    private fun texto(t: String, sinFusion: Boolean = false) = compose.onNodeWithText(t, useUnmergedTree = sinFusion)

    private fun tocar(t: String, sinFusion: Boolean = false) {
        // Scrolling is attempted and any failure ignored, because a node outside a scrollable
        // container cannot be scrolled to; the click still runs.
        runCatching { texto(t, sinFusion).performScrollTo() }
        texto(t, sinFusion).performClick()
    }

    // El texto del botón flotante queda fuera del árbol fusionado.
    private fun nueva() = tocar("Nueva ruta", sinFusion = true)

    /**
     * Takes the n-th node with that label, so repeated stop fields are reached by index; for
     * example, n = 19 is the twentieth stop.
     */
    private fun campo(etiqueta: String, n: Int = 0) = compose.onAllNodesWithText(etiqueta)[n].also { it.performScrollTo() }

    /**
     * The icon buttons repeat on each stop, so the index picks the stop's button.
     */
    private fun boton(descripcion: String, n: Int) =
        compose.onAllNodesWithContentDescription(descripcion)[n].performScrollTo().performClick()

    private fun paradas(r: JSONObject) = r.getJSONArray("paradas").objetos()

    /**
     * Switches the signed-in user and returns the route names that user gets from Api.yo().
     */
    private fun rutasDe(login: String): List<String> {
        servidor.entrar(login)
        return runBlocking { Api.yo() }.rutas.map { it.nombre }
    }

    @Test
    fun listaPorEstadoConAvanceYBorraLaPendiente() {
        abrir()
        // The default tab shows pending routes, so the in-progress route is not listed yet.
        texto("0/2 entregados").assertExists()
        texto("Reparto Centro").assertDoesNotExist()
        tocar("En curso · 1")
        esperarTexto("Reparto Centro")
        texto("1/3 entregados").assertExists()
        // Una ruta que ya inició no se borra ni se abre para reprogramar.
        compose.onAllNodesWithContentDescription("Borrar").assertCountEquals(0)
        tocar("Reparto Centro")
        texto("Reprogramar ruta").assertDoesNotExist()
        tocar("Historial")
        esperarTexto("Entrega Toluca")
        texto("Terminada").assertExists()
        texto("1/1 entregados").assertExists()

        tocar("Por iniciar · 1")
        // A single lookup works because the in-progress tab showed no Borrar buttons and the
        // pending tab has one route.
        compose.onNodeWithContentDescription("Borrar").performClick()
        esperarTexto("¿Borrar \"Recolección Norte\"?")
        // The confirm button has the text Borrar, while the icon only has it as a content
        // description, so a text lookup reaches the dialog button.
        texto("Borrar").performClick()
        esperarTexto("Por iniciar · 0")
        texto("Sin rutas aquí").assertExists()
        // Route 2 is the pending route, and it is gone from the server's store.
        assertNull(servidor.servidor.buscar("rutas", 2))
        // El chofer deja de verla.
        assertEquals(listOf("Reparto Centro"), rutasDe("chofer"))
    }

    @Test
    fun creaRutaConParadasEnOrdenYLugarBuscado() {
        abrir()
        nueva()
        esperarTexto("Nombre de la ruta *")
        campo("Nombre de la ruta *").performTextInput("Reparto Sur")
        // Picking this driver option sets both usuario_id and vehiculo_id, checked below as 13 and
        // 2.
        tocar("Chofer")
        tocar("Carlos Ruiz · TEC-2047")
        // Hasta 20 paradas contando el destino: después el botón ya no está.
        repeat(19) { tocar("Agregar parada") }
        texto("Agregar parada").assertDoesNotExist()
        campo("Cliente / lugar", 0).performTextInput("Mercado Sonora")
        campo("Dirección", 0).performTextInput("Fray Servando 100")
        campo("Cliente / lugar", 1).performTextInput("Bodega Central")
        campo("Dirección", 1).performTextInput("central abasto")
        campo("Cliente / lugar", 19).performTextInput("Aeropuerto")
        campo("Dirección", 19).performTextInput("Terminal 1")
        // La dirección se busca entre los lugares del servidor y la parada queda ubicada.
        boton("Ubicar en mapa", 1)
        esperarTexto("Central de Abasto, Iztapalapa, CDMX")
        texto("Central de Abasto, Iztapalapa, CDMX").performClick()
        esperarTexto("Ubicada en el mapa ✓")
        // Moves the second stop up, so Bodega Central is saved first.
        boton("Subir", 1)
        tocar("Guardar")
        // De vuelta en la lista (el nombre solo también está en el formulario).
        esperarTexto("0/3 entregados")
        texto("Reparto Sur").assertExists()

        // Las paradas sin nombre o sin dirección no se mandan.
        val r = servidor.servidor.lista("rutas").objetos().last()
        // Twenty stops were on the form and three are saved: the 17 empty ones are dropped, and
        // the moved stop leads.
        assertEquals(listOf("Bodega Central", "Mercado Sonora", "Aeropuerto"), paradas(r).map { it.getString("cliente") })
        // The located stop has a latitude, and Mercado Sonora, typed but not located, has a null
        // one.
        assertEquals(19.374, paradas(r)[0].getDouble("lat"), 1e-9)
        assertTrue(paradas(r)[1].isNull("lat"))
        // The date field was never touched, so the saved fecha is today's.
        assertEquals(listOf(13, 2, LocalDate.now().toString()),
            listOf(r.getInt("usuario_id"), r.getInt("vehiculo_id"), r.getString("fecha")))
        // Checked through that user's own view rather than the stored data.
        assertTrue("Reparto Sur" in rutasDe("ambos"))
    }

    @Test
    fun reprogramaLaPendienteYNoGuardaSinParadas() {
        abrir()
        // Tapping a pending route opens it for rescheduling with its stored stops and notes.
        tocar("Recolección Norte")
        esperarTexto("Reprogramar ruta")
        // El formulario trae el plan guardado.
        esperarTexto("Abarrotes Lindavista")
        texto("Llamar al llegar").assertExists()
        campo("Nombre de la ruta *").performTextReplacement("Recolección Norte 2")
        // Moving the first stop down swaps the two, which the stored order confirms.
        boton("Bajar", 0)
        tocar("Guardar")
        esperarTexto("Por iniciar · 1")
        texto("Recolección Norte 2").assertExists()
        val r = servidor.servidor.buscar("rutas", 2)!!
        assertEquals(listOf("Bodega Tecrisi", "Abarrotes Lindavista"), paradas(r).map { it.getString("cliente") })
        assertEquals(listOf(19.488, -99.13), paradas(r)[1].let { listOf(it.getDouble("lat"), it.getDouble("lng")) })
        assertEquals("Llamar al llegar", paradas(r)[1].getString("notas"))
        // The driver and date come unchanged from the saved plan.
        assertEquals(listOf(11, "2025-06-03"), listOf(r.getInt("usuario_id"), r.getString("fecha")))

        // Sin ninguna parada con nombre y dirección no se guarda.
        nueva()
        esperarTexto("Nombre de la ruta *")
        campo("Nombre de la ruta *").performTextInput("Vacía")
        tocar("Chofer")
        tocar("Juan Pérez · TEC-1025")
        tocar("Guardar")
        esperarTexto("Agrega al menos el destino (nombre y dirección)")
        // The count stays at the three seeded routes, so nothing was sent.
        assertEquals(3, servidor.servidor.lista("rutas").length())
    }

    @Test
    fun unPlanSinChoferPideElegirloAlGuardar() {
        // The stored route loses its driver before the screen loads, so the form opens without
        // one.
        servidor.servidor.buscar("rutas", 2)!!.put("usuario_id", JSONObject.NULL)
        abrir()
        tocar("Recolección Norte")
        esperarTexto("Abarrotes Lindavista")
        tocar("Guardar")
        esperarTexto("Elige el chofer")
    }

    @Test
    fun laRutaEnPausaVaEnCurso() {
        // A route with estado paused is listed under the in-progress tab with its own label.
        servidor.servidor.buscar("rutas", 1)!!.put("estado", "paused")
        abrir()
        tocar("En curso · 1")
        esperarTexto("Reparto Centro")
        texto("En pausa").assertExists()
    }

    @Test
    fun sesionVencidaSaleDeLaPantalla() {
        servidor.entrar("admin")
        // Clearing the server's sessions after sign-in makes the screen's first request see an
        // expired session; the exit callback must run within 30 s.
        servidor.servidor.sesiones.clear()
        compose.setContent { TemaSinister { RutasScreen { salio = true } } }
        compose.waitUntil(30_000) { salio }
    }
}
