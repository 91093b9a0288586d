/*
 * Exercises the driver's home screen, InicioScreen, against the server that ConServidor provides.
 * Each case is set up by editing the server's JSON records directly, and effects are checked by
 * reading them back. abrir logs in, composes the screen with callbacks that append to salidas, and
 * waits for the route list. The helpers then find nodes by text and fill in dialogs. The tests
 * cover identity and alerts, finishing and starting routes with odometer and fuel, input
 * validation, a blocked licence, server-side route rules, fuel loads, the hold-to-fire panic
 * button, manager supervision and navigation to other screens. Rastreo.rutaActiva shows which
 * route tracking treats as active.
 */
package com.quadarix.tecrisi.ui

import com.quadarix.tecrisi.ConActividad
import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.quadarix.tecrisi.ConServidor
import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.net.ApiOperacion
import com.quadarix.tecrisi.net.ErrorApi
import com.quadarix.tecrisi.rastreo.Rastreo
import com.quadarix.tecrisi.rastreo.RastreoServicio
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import servidor.objetos

/** Inicio del chofer (InicioScreen) contra el servidor de reemplazo. */
@RunWith(RobolectricTestRunner::class)
class InicioScreenTest {
    @get:Rule(order = 0) val servidor = ConServidor()
    /**
     * Application context, used for Rastreo state and for Robolectric's record of started
     * services.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    // La pantalla se monta en una ComponentActivity, que el manifiesto de la app no declara.
    @get:Rule(order = 1) val actividad = ConActividad()

    @get:Rule(order = 2) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Records which navigation callbacks fired, in order.
     */
    private val salidas = mutableListOf<String>()

    /**
     * Logging in before setContent means the screen's first load already runs with the session.
     */
    private fun abrir(login: String) {
        servidor.entrar(login)
        compose.setContent {
            InicioScreen(onSalir = { salidas += "salir" }, onWalkie = { salidas += "walkie" }, onAreas = { salidas += "areas" })
        }
        esperar("Mis rutas")
    }

    private fun hay(t: String) = compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    private fun esperar(t: String) = compose.waitUntil(20_000) { hay(t) }
    private fun tocar(t: String) = compose.onNodeWithText(t).performScrollTo().performClick()
    /**
     * A text field is matched by its label text among the nodes that accept text input.
     */
    private fun campo(t: String) = compose.onNode(hasSetTextAction() and hasText(t))
    /**
     * The back press goes through the activity's dispatcher on the UI thread, so the screen's back
     * handlers receive it.
     */
    private fun atras() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * The !! makes a record missing from the server data fail the test at once.
     */
    private fun ruta(id: Int): JSONObject = servidor.servidor.buscar("rutas", id)!!
    private fun vehiculo(id: Int): JSONObject = servidor.servidor.buscar("vehiculos", id)!!
    private fun chofer(): JSONObject = servidor.servidor.buscar("choferes", 1)!!

    /** Abre el diálogo de la ruta con [boton], escribe odómetro y gasolina y confirma. */
    private fun dialogo(boton: String, odo: String, gas: String, confirmar: String) {
        tocar(boton)
        campo("Odómetro (km)").performTextReplacement(odo)
        campo("Gasolina (%)").performTextReplacement(gas)
        compose.onNodeWithText(confirmar).performClick()
    }

    @Test
    fun inicioConIdentidadAlertasYRutas() {
        // A date ten days ahead raises the expiry alert but still lets the driver start routes.
        val vence = LocalDate.now().plusDays(10).toString()
        chofer().put("licencia_vigencia", vence)
        ruta(2).put("modo", JSONObject.NULL)  // sin modo: es operativa, y pendiente
        abrir("chofer")
        // Each text is awaited in turn, so any missing piece times the test out.
        listOf("Mi perfil de chofer", "TEC-1025", "Juan Pérez", "Tipo de sangre: O+", "Vigencia: $vence",
            "La licencia vence el $vence", "Reparto Centro", "Recolección Norte", "Ver mapa", "Iniciar ruta").forEach { esperar(it) }
        assertFalse("las alertas info no se muestran", hay("Licencia en revisión"))
        assertFalse(hay("Inicio de rutas bloqueado"))
        // A driver must not see the manager's supervision section.
        assertFalse(hay("Gerente · supervisión"))
    }

    @Test
    fun terminarUnaRutaEIniciarOtraConOdometroYGasolina() {
        abrir("chofer")
        dialogo("Terminar ruta", "84300", "40", "Terminar")
        compose.waitUntil(20_000) { !hay("Reparto Centro") }
        // The server stores the state as English codes and the closing odometer as a number.
        assertEquals("completed", ruta(1).getString("estado"))
        assertEquals(84300.0, ruta(1).getDouble("odometro_fin"), 0.0)
        assertNull(Rastreo.rutaActiva(app))

        // The start reading 84310 is above the 84300 just recorded, so it is accepted.
        dialogo("Iniciar ruta", "84310", "38", "Iniciar")
        esperar("Ver mapa")
        assertEquals(2, Rastreo.rutaActiva(app))
        assertEquals(84310.0, ruta(2).getDouble("odometro_inicio"), 0.0)
        // Starting a route also updates the vehicle: status en_ruta, plus the odometer and fuel
        // percentage from the dialog.
        assertEquals(listOf("en_ruta", 84310.0, 38.0), vehiculo(1).let { listOf(it.get("estado"), it.getDouble("odometro_km"), it.getDouble("combustible_pct")) })
        // La administración la ve en curso.
        Api.cerrarSesion()
        servidor.entrar("admin")
        assertEquals("in_progress", runBlocking { ApiOperacion.rutas() }.first { it.id == 2 }.estado)
    }

    @Test
    fun camposVaciosNoNumericosOOdometroMenorNoCambianLaRuta() {
        abrir("chofer")
        // A thousands dot and a unit suffix make the odometer non-numeric.
        dialogo("Terminar ruta", "84.300 km", "40", "Terminar")
        esperar("Escribe el odómetro en km")
        // Empty fuel fails the 0 to 100 range check.
        dialogo("Terminar ruta", "84300", "", "Terminar")
        esperar("La gasolina va de 0 a 100 %")
        // 84000 is below the last stored reading of 84210, so it is rejected, and that figure
        // appears in the message.
        dialogo("Terminar ruta", "84000", "40", "Terminar")
        esperar("El odómetro no puede ser menor que el último registrado (84210 km)")
        // None of the three rejections changes route 1 or the tracked route, and the dialog closes
        // after each error.
        assertEquals("in_progress", ruta(1).getString("estado"))
        assertEquals(1, Rastreo.rutaActiva(app))
        assertFalse("el diálogo se cierra", hay("Odómetro (km)"))
    }

    @Test
    fun choferQueNoPuedeManejarNoIniciaRutas() {
        // A past expiry date blocks starting routes.
        chofer().put("licencia_vigencia", "2020-01-01")
        abrir("chofer")
        esperar("Inicio de rutas bloqueado")
        esperar("Licencia vencida desde el 2020-01-01")
        compose.onNodeWithText("Iniciar ruta").assertIsNotEnabled()
        // El servidor tampoco la deja iniciar, aunque la app lo intente.
        val e = assertThrows(ErrorApi::class.java) { runBlocking { Api.iniciarRuta(2, 84300.0, 50.0, null) } }
        // A 403 together with an unchanged pending state shows the request was refused before any
        // update.
        assertEquals(403, e.codigo)
        assertEquals("pending", ruta(2).getString("estado"))
    }

    @Test
    fun reglasDeRutasYSupervisionEnElServidor() {
        servidor.entrar("chofer")
        // codigo runs a suspend call, requires it to throw ErrorApi, and returns that error's
        // code.
        fun codigo(llamada: suspend () -> Unit) = assertThrows(ErrorApi::class.java) { runBlocking { llamada() } }.codigo
        // Route 1 is already in progress for this driver, so starting route 2 is a 409 conflict.
        assertEquals("otra en curso", 409, codigo { Api.iniciarRuta(2, 84300.0, 50.0, null) })
        assertEquals("no iniciada", 409, codigo { Api.terminarRuta(2, 84300.0, 50.0) })
        // A route belonging to another driver is reported as 404, not 403.
        assertEquals("de otro chofer", 404, codigo { Api.terminarRuta(3, 130000.0, 50.0) })
        assertEquals("solo un gerente", 403, codigo { Api.rutasSupervision() })
        servidor.entrar("gerente")
        // As manager, supervising a route that is not in progress is reported as 404.
        assertEquals("ruta que no está en curso", 404, codigo { Api.iniciarSupervision(2) })
    }

    @Test
    fun cargaDeGasolina() {
        abrir("chofer")
        tocar("Cargar gasolina")
        // Registering without litres shows a prompt instead of sending anything.
        compose.onNodeWithText("Registrar").performClick()
        esperar("Escribe los litros cargados")

        tocar("Cargar gasolina")
        campo("Litros").performTextReplacement("20")
        campo("Importe ($)").performTextReplacement("480.50")
        compose.onNodeWithText("Registrar").performClick()
        // Waits until the server's combustible list holds one entry.
        compose.waitUntil(20_000) { servidor.servidor.lista("combustible").length() == 1 }
        val carga = servidor.servidor.lista("combustible").getJSONObject(0)
        // The load records vehicle 1, the litres, the amount parsed from 480.50, and route 1,
        // which is in progress. 20 L of an 80 L tank is 25 points, taking fuel from 62 to 87 %.
        assertEquals(listOf(1, 20.0, 480.5, 1), listOf(carga.getInt("vehiculo_id"), carga.getDouble("litros"), carga.getDouble("importe"), carga.getInt("ruta_id")))
        // 62 % más 20 L de un tanque de 80 L.
        assertEquals(87.0, vehiculo(1).getDouble("combustible_pct"), 0.01)
    }

    @Test
    fun panicoSoloAlMantenerTresSegundos() {
        abrir("chofer")
        val boton = compose.onNodeWithText("Botón de pánico: mantén presionado").performScrollTo()
        // With auto-advance off, only advanceTimeBy moves the compose clock, so press durations
        // are exact.
        compose.mainClock.autoAdvance = false
        boton.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(1_500)
        // Released at 1.5 s, then 3 s more pass; the early release must cancel the pending
        // trigger.
        boton.performTouchInput { up() }
        compose.mainClock.advanceTimeBy(3_000)
        assertNull("soltar antes no manda nada", shadowOf(app).nextStartedService)

        boton.performTouchInput { down(center) }
        // Held past 3 s, the press starts RastreoServicio with the panico extra.
        compose.mainClock.advanceTimeBy(3_100)
        val orden = shadowOf(app).nextStartedService
        assertEquals(RastreoServicio::class.java.name, orden.component?.className)
        assertEquals("Botón de pánico", orden.getStringExtra("panico"))
        // After firing, the button's text changes, so the release targets the new label.
        compose.onNodeWithText("Alerta de pánico enviada").performTouchInput { up() }
    }

    @Test
    fun gerenteSupervisaLibreYUnaRutaElegida() {
        abrir("gerente")
        esperar("Mi perfil de supervisión")
        // Free supervision creates a new route for the manager with no referenced route.
        tocar("Supervisión de cualquier unidad activa")
        esperar("Supervisión libre")
        val libre = servidor.servidor.lista("rutas").objetos().last()
        // The newest route row has usuario_id 14, the manager's, with mode supervision and state
        // in_progress.
        assertEquals(listOf(14, "supervision", "in_progress"), listOf(libre.getInt("usuario_id"), libre.get("modo"), libre.get("estado")))
        assertTrue(libre.isNull("referencia_id"))

        // Ending the free supervision empties the manager's list, so supervising a specific unit
        // is offered next.
        dialogo("Terminar ruta", "30200", "85", "Terminar")
        esperar("No tienes rutas asignadas")
        tocar("Supervisar una unidad específica")
        esperar("Reparto Centro · Juan Pérez")
        compose.onNodeWithText("Reparto Centro · Juan Pérez").performClick()
        esperar("Supervisión: Reparto Centro")
        // The new supervision route references route 1, Reparto Centro.
        assertEquals(1, servidor.servidor.lista("rutas").objetos().last().getInt("referencia_id"))
    }

    @Test
    fun accesosAMapaUnidadPoliciaWalkieAreasYSalida() {
        abrir("chofer")
        // The map and the unit picker open inside the screen and close with system back.
        tocar("Ver mapa")
        esperar("Ruta en curso")
        atras()
        esperar("Mis rutas")
        tocar("Elegir unidad")
        esperar("Elige unidad")
        atras()
        esperar("Mis rutas")
        // Matched by substring because the button text contains more than the question.
        compose.onNodeWithText("¿Te detuvo un policía?", substring = true).performScrollTo().performClick()
        esperar("¿Te detuvo un policía?")
        // This view closes through its own back icon rather than system back.
        compose.onNodeWithContentDescription("Atrás").performClick()
        compose.waitUntil(20_000) { !hay("¿Te detuvo un policía?") }
        tocar("Walkie")
        compose.onNodeWithContentDescription("Áreas").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Salir").performClick()
        // Walkie, Áreas and Salir leave through callbacks, which must be recorded in exactly this
        // order.
        assertEquals(listOf("walkie", "areas", "salir"), salidas)
    }
}
