/*
 * Tests the administration screen, opened behind its lock, against the replacement server. The
 * test covers the dashboard and its refresh, tabs chosen by the user's modules, license validation
 * and the «Más» menu. Rules apply in order: server, then ComponentActivity registration and lock
 * reset, then a Compose rule whose coroutines use a StandardTestDispatcher. The Compose clock does
 * not advance on its own, so every wait moves it forward 50 ms per poll. abrir fetches the user's
 * accesses, can drop every server session to simulate an expired one, sets the lock as open and
 * mounts the screen. Callbacks only flip the salio and manejo flags, which the tests then check.
 */
package com.quadarix.tecrisi.ui

import android.content.ComponentName
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.quadarix.tecrisi.ConServidor
import com.quadarix.tecrisi.net.Api
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import servidor.ahora

/** Administración (AdminScreen tras el candado): tablero, pestañas, validación de licencias y «Más». */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h3000dp")  // pantalla alta: todas las tarjetas de las listas quedan a la vista
class AdminScreenTest {
    @get:Rule(order = 0) val servidor = ConServidor()

    // La pantalla se monta en una ComponentActivity, que el manifiesto de la app no declara.
    @get:Rule(order = 1) val actividad = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            // Without this entry the activity cannot be launched by the Compose rule.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
        // Puts the lock back to closed, so a test never starts with it already open from an
        // earlier test.
        override fun after() { EstadoCandado.abiertoHasta = 0L }
    }

    // Con un despachador estándar las corrutinas siguen en el hilo principal tras sus esperas (los Toast lo
    // necesitan); el reloj de Compose avanza a mano mientras se espera.
    @get:Rule(order = 2) val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    /**
     * With auto-advance off, time moves only through esperar or explicit advanceTimeBy calls, so
     * timed refreshes happen exactly when a test asks for them.
     */
    @Before fun reloj() { compose.mainClock.autoAdvance = false }

    /**
     * Set by either exit callback (lock or screen), so both ways out are observed through one
     * flag.
     */
    private var salio = false
    private var manejo = false

    /** Entra como [login] y monta AdminScreen como MainActivity, ya desbloqueado el candado. */
    private fun abrir(login: String, conManejar: Boolean = false, vencida: Boolean = false) {
        servidor.entrar(login)
        // The accesses are fetched while the session still exists, so the screen gets its modules
        // even in the expired-session case.
        val accesos = runBlocking { Api.accesos() }
        // Removes every session on the server, so the screen's next request fails as if the
        // session had expired.
        if (vencida) servidor.servidor.sesiones.clear()
        EstadoCandado.abiertoHasta = Long.MAX_VALUE  // lo que deja la huella al acertar
        compose.setContent {
            CandadoAdministracion({ salio = true }) {
                // Passing null instead of a callback is what hides the Manejar entry, as
                // masAbreElPortalYCierraSesion checks.
                AdminScreen(accesos, if (conManejar) ({ manejo = true }) else null) { salio = true }
            }
        }
    }

    private fun esperar(condicion: () -> Boolean) =
        compose.waitUntil(10_000) { compose.mainClock.advanceTimeBy(50); condicion() }

    private fun esperarTexto(t: String) = esperar { hay(t) }

    private fun hay(t: String) = compose.onAllNodesWithText(t, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun tocar(t: String, n: Int = 0) {
        // n picks among nodes with the same text, for example index 1 for the dialog's own Cerrar
        // sesión button.
        val nodo = compose.onAllNodesWithText(t)[n]
        // Not every node sits in a scrollable container, so a failed scroll is ignored and the
        // click is still tried.
        runCatching { nodo.performScrollTo() }
        nodo.performClick()
    }

    /**
     * Appends an unreviewed event for vehicle 2, stamped with the server's current time, directly
     * into the server's list.
     */
    private fun evento(id: Int, nombre: String, grave: Boolean) = servidor.servidor.lista("eventos").put(
        JSONObject().put("id", id).put("vehiculo_id", 2).put("nombre", nombre).put("grave", grave)
            .put("ocurrido", ahora()).put("revisado", false).put("velocidad_kmh", 0))

    private fun validacion(id: Int) = servidor.servidor.buscar("choferes", id)!!.getString("licencia_validacion")

    @Test
    fun tableroConKpisAlertasRecientesYRefresco() {
        evento(10, "Botón de pánico", grave = true)
        abrir("admin")
        // The event added above is the only grave one counted.
        esperarTexto("1 alerta grave")
        // Los eventos de hace más de 7 días y los revisados no cuentan.
        assertTrue(hay("Botón de pánico · TEC-2047 · ahora"))
        listOf("Unidades en ruta", "Rutas por iniciar", "Sin poder manejar", "Sin revisar (7 días)",
            "0 este mes", "$60,551", "2 cuentas", "TEC-2047 · Carlos Ruiz · ahora").forEach { esperarTexto(it) }
        esperarTexto("SIN-2025-0002 · Farmacias del Sur")
        assertTrue(hay("2025-05-20 · Aseguradora Valle"))

        // Cada minuto se vuelve a pedir.
        evento(11, "Exceso de velocidad", grave = false)
        // 61 s passes the one-minute refresh, so the event added after the first load must appear.
        compose.mainClock.advanceTimeBy(61_000)
        esperarTexto("Exceso de velocidad")
        // Los KPI llevan a su pestaña.
        tocar("Licencias por validar")
        esperarTexto("Verificación de licencias")
    }

    @Test
    fun pestanasSegunModulosYManejarConBadge() {
        abrir("analista")
        esperarTexto("Siniestros activos")
        // These labels are checked at once, with no wait, because the dashboard has already
        // loaded.
        listOf("Inicio", "Siniestros", "Más").forEach { assertTrue(it, hay(it)) }
        // Sin /flota, /cobranza ni /choferes/licencias no hay sus pestañas ni sus KPI.
        listOf("Flota", "Licencias", "Unidades en ruta", "Por cobrar", "Alertas de manejo", "Licencias por validar")
            .forEach { assertTrue(it, !hay(it)) }
    }

    @Test
    fun quienTambienManejaCambiaAlVehiculo() {
        abrir("ambos", conManejar = true)
        esperarTexto("Unidades en ruta")
        listOf("Flota", "Licencias").forEach { assertTrue(it, hay(it)) }
        // This user has no claims module, so neither the tab nor its KPI may appear.
        assertTrue(!hay("Siniestros") && !hay("Siniestros activos"))
        tocar("Más")
        esperarTexto("Administrador · 6 módulos")
        // El badge de Licencias cuenta las pendientes; ambos solo tiene módulos nativos.
        esperarTexto("1")
        assertTrue(!hay("Módulos del portal"))
        tocar("▶  Manejar (mover la app al vehículo)")
        // The callback runs at once when tapped; no wait is needed.
        assertTrue(manejo)
    }

    @Test
    fun masAbreElPortalYCierraSesion() {
        abrir("admin")
        tocar("Más")
        esperarTexto("Laura Gómez")
        assertTrue(!hay("▶  Manejar (mover la app al vehículo)"))
        tocar("Cobranza")
        // Opening a portal module starts an ACTION_VIEW for its URL instead of a screen inside the
        // app.
        val abierto = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, abierto.action)
        assertEquals("https://portal.example/cobranza", abierto.dataString)
        tocar("Cerrar sesión")
        esperarTexto("¿Cerrar sesión?")
        // Index 1 is the confirm button in the dialog; index 0 is the menu entry tapped before.
        tocar("Cerrar sesión", 1)
        esperar { salio }
    }

    @Test
    fun validaYQuitaLaValidacion() {
        abrir("admin")
        tocar("Licencias")
        esperarTexto("Por validar 1")
        assertTrue(hay("Validadas 2") && hay("Rechazadas 1") && hay("TEC-1025 · Nissan NP300 2021"))
        // Validar pide todo el checklist.
        listOf("El nombre y la foto corresponden al chofer", "El número coincide con lo capturado",
            "La vigencia coincide y no está vencida", "El tipo de licencia sirve para su unidad",
            "Las fotos se leen bien y no se ven alteradas").forEach { tocar(it) }
        // All five checklist items are ticked, so Validar is accepted.
        tocar("Validar")
        esperarTexto("Nada por validar")
        // The toast shows on the main thread thanks to the standard dispatcher.
        assertEquals("Licencia de Juan Pérez validada", ShadowToast.getTextOfLatestToast())
        assertEquals("validada", validacion(1))
        assertEquals("Laura Gómez", servidor.servidor.buscar("choferes", 1)!!.getString("licencia_revisor"))

        // The counter went from 2 to 3, which confirms the validation counted on the screen too.
        tocar("Validadas 3")
        esperarTexto("Juan Pérez")
        // Several cards have this field; the first is taken, and the assertions below expect it to
        // be Juan Pérez's.
        compose.onAllNodesWithText("Motivo para quitar la validación").onFirst().performScrollTo().performTextInput("Foto borrosa")
        tocar("Quitar validación")
        esperarTexto("Rechazadas 2")
        assertEquals("rechazada", validacion(1))
        assertEquals("Foto borrosa", servidor.servidor.buscar("choferes", 1)!!.getString("licencia_nota"))
    }

    @Test
    fun noRechazaSinMotivoNiValidaUnaLicenciaQueCambio() {
        abrir("admin")
        tocar("Licencias")
        esperarTexto("Juan Pérez")
        tocar("Rechazar")
        // With no reason typed, Rejecting is refused with this toast and nothing is sent.
        assertEquals("Escribe el motivo para que el chofer sepa qué corregir", ShadowToast.getTextOfLatestToast())
        // El chofer corrige su licencia mientras el administrador la revisa.
        servidor.servidor.buscar("choferes", 1)!!.put("licencia_numero", "CDMX7777777")
        listOf("El nombre y la foto corresponden al chofer", "El número coincide con lo capturado",
            "La vigencia coincide y no está vencida", "El tipo de licencia sirve para su unidad",
            "Las fotos se leen bien y no se ven alteradas").forEach { tocar(it) }
        tocar("Validar")
        esperar { ShadowToast.getTextOfLatestToast() == "La licencia cambió mientras la revisabas; vuelve a cargarla" }
        assertEquals("pendiente", validacion(1))
    }

    @Test
    fun sesionVencidaSale() {
        abrir("admin", vencida = true)
        // With no session on the server, the screen's first request fails and it exits on its own.
        esperar { salio }
    }
}
