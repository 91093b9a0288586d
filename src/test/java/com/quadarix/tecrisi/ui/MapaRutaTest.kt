/*
 * Robolectric tests drive MapaRutaScreen against the ConServidor replacement server, signed in as
 * the driver and using the route that Api.yo() reports as in progress. The emulated WebView runs
 * no JavaScript, so each check reads the page that was loaded into it and the last script
 * evaluated on it. datos() parses the argument of the latest window.actualizar call and polls
 * until that data matches. Positions go in as telemetry through Api.telemetria, and the phone
 * position is set on Rastreo; advancing the compose main clock by ten seconds then triggers the
 * screen's refresh.
 */
package com.quadarix.tecrisi.ui

import com.quadarix.tecrisi.ConActividad
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quadarix.tecrisi.ConServidor
import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.rastreo.Rastreo
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import servidor.objetos

/** El mapa de la ruta en curso contra el servidor de reemplazo. El WebView de Robolectric no corre
 * JavaScript: se mira la página que se carga y las llamadas que se le hacen. */
@RunWith(RobolectricTestRunner::class)
class MapaRutaTest {
    /**
     * Order 0 makes this the outermost rule, so the server is set up before the activity
     * registration and the compose rule, and torn down after them.
     */
    @get:Rule(order = 0) val servidor = ConServidor()
    // ComponentActivity no está en el manifiesto de la app: se registra antes de que la regla la abra.
    @get:Rule(order = 1) val registro = ConActividad()
    /**
     * The rule opens the activity but sets no content; each test mounts the screen itself through
     * abrir().
     */
    @get:Rule(order = 2) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null when there
     * is none, such as before the map is composed.
     */
    private fun buscar(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { buscar(g.getChildAt(it)) } }

    /**
     * Returns the string the Robolectric shadow recorded for the last evaluateJavascript call; the
     * !! fails the test if no WebView is on screen.
     */
    private fun js(): String? = shadowOf(buscar(compose.activity.window.decorView)!!).lastEvaluatedJavascript

    /** Espera a que la última llamada a window.actualizar traiga datos que cumplan [listo]. */
    private fun datos(listo: (JSONObject) -> Boolean): JSONObject {
        // Declared outside the lambda so the last parsed value survives the wait and can be
        // returned.
        var d: JSONObject? = null
        // Polls for up to 15 s, re-reading the last script on each pass, so a later centrar or
        // modoVelocidad call hides the data until the next refresh evaluates window.actualizar
        // again.
        compose.waitUntil(15_000) {
            // For a script of the form window.actualizar(...), the text up to and including the
            // opening parenthesis is cut and dropLast(1) removes the closing one, which leaves the
            // JSON object.
            d = js()?.takeIf { it.startsWith("window.actualizar") }
                ?.let { JSONObject(it.substringAfter("window.actualizar(").dropLast(1)) }
            // True only when data was parsed and [listo] accepts it; a null d keeps the wait
            // going.
            d?.let(listo) == true
        }
        // waitUntil throws on timeout, so reaching this line means the last pass set d to data
        // that passed [listo].
        return d!!
    }

    /**
     * Returns a count check instead of asserting, so it can serve as a waitUntil condition.
     */
    private fun hay(texto: String) = compose.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()

    /** Una posición que manda el rastreo para la ruta 1. */
    private fun posicion(id: String, lat: Double, lng: Double, kmh: Double) = runBlocking {
        // Sends a single posicion record for route 1; each caller passes its own _id.
        Api.telemetria(JSONObject().put("registros", JSONArray().put(JSONObject().put("_id", id)
            .put("tipo", "posicion").put("ruta_id", 1).put("lat", lat).put("lng", lng).put("velocidad_kmh", kmh))))
    }

    /**
     * Signs in as the driver and mounts the screen with the route in progress; the !! fails if the
     * driver has none. alPolicia defaults to null, unlike the other two callbacks.
     */
    private fun abrir(alVolver: () -> Unit = {}, alAbrirWalkie: () -> Unit = {}, alPolicia: (() -> Unit)? = null) {
        servidor.entrar("chofer")
        val ruta = runBlocking { Api.yo() }.rutaEnCurso!!
        compose.setContent { MapaRutaScreen(ruta, alVolver, alAbrirWalkie, alPolicia) }
    }

    @Test
    fun recorridoYCaminoSeRefrescanCadaDiezSegundos() {
        // Set before abrir so the first data already starts the path at this position with rumbo
        // 90.
        Rastreo.lat = 19.4355; Rastreo.lng = -99.1412; Rastreo.rumbo = 90.0
        abrir()
        // La página de la app con Leaflet en línea, sin pedirlo a unpkg.
        val pagina = shadowOf(buscar(compose.activity.window.decorView)!!).lastLoadDataWithBaseURL
        // The map page is loaded inline with a fixed base URL, and the checks below confirm that
        // the Leaflet styles and code are embedded and that no CDN address appears.
        assertEquals("https://mapa.example", pagina.baseUrl)
        assertFalse(pagina.data.contains("unpkg.com"))
        assertTrue(pagina.data.contains("<style>/* required styles */"))
        assertTrue(pagina.data.contains("t.version=\"1.9.4\""))
        assertTrue(pagina.data.contains("window.actualizar = function"))

        // The first refresh has to carry the three recorded points and a non-empty path.
        var d = datos { it.getJSONArray("puntos").length() == 3 && it.getJSONArray("camino").length() > 0 }
        assertEquals(90.0, d.getDouble("rumbo"), 0.0)
        // El camino sale del teléfono y pasa por las paradas que faltan (la 1 ya se hizo).
        assertEquals(19.4355, d.getJSONArray("camino").getJSONArray(0).getDouble(0), 1e-9)
        // Stops are identified by their orden values, not by their position in the array.
        assertEquals(listOf(2, 3), d.getJSONArray("paradas").objetos().map { it.getInt("orden") })

        // A new point at 95 km/h plus a matching phone position; after ten seconds on the test
        // clock the next data must hold a fourth point and a path that starts at the new latitude.
        posicion("p1", 19.4340, -99.1370, 95.0)
        Rastreo.lat = 19.4340; Rastreo.lng = -99.1370
        compose.mainClock.advanceTimeBy(10_000)
        d = datos { it.getJSONArray("puntos").length() == 4 && it.getJSONArray("camino").getJSONArray(0).getDouble(0) == 19.4340 }
        // Index 3 is the new point and index 1 of the pair is its longitude, so points travel as
        // [lat, lng] arrays.
        assertEquals(-99.1370, d.getJSONArray("puntos").getJSONArray(3).getDouble(1), 1e-9)
        compose.onNodeWithText("Máx. 95 km/h").assertExists()
        compose.onNodeWithText("1 exceso").assertExists()

        // Each button only evaluates a guarded call on the page, so js() read straight after the
        // click returns exactly that string.
        compose.onNodeWithContentDescription("Centrar").performClick()
        assertEquals("window.centrar && window.centrar()", js())
        compose.onNodeWithText("Ver velocidades").performClick()
        assertEquals("window.modoVelocidad && window.modoVelocidad(true)", js())
        // Once speed mode is on, the toggle offers the other view.
        compose.onNodeWithText("Ver ida y regreso").assertExists()
    }

    @Test
    fun llegadaYRegresoConSuConfirmacion() {
        // This position is what the arrival records; the server later stores lat 19.37.
        Rastreo.lat = 19.37; Rastreo.lng = -99.142
        abrir()
        datos { it.getJSONArray("puntos").length() == 3 }
        // Sin servidor la llegada no se marca; el error se muestra y se puede volver a intentar.
        val direccion = Api.servidor
        Api.servidor = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        compose.onNodeWithText("YA LLEGUÉ AL DESTINO").performClick()
        compose.onNodeWithText("Sí, llegué").performClick()
        // Allows up to 30 s for the failed connection to appear as the message.
        compose.waitUntil(30_000) { hay("Sin conexión con el servidor. Revisa tu red.") }
        // Restored before the retry, since the second attempt would otherwise fail as well.
        Api.servidor = direccion

        compose.onNodeWithText("YA LLEGUÉ AL DESTINO").performClick()
        // The confirmation dialog appears again, which shows the failed attempt did not mark the
        // arrival.
        compose.onNodeWithText("¿Ya llegaste al destino?").assertExists()
        compose.onNodeWithText("Sí, llegué").performClick()
        compose.waitUntil(30_000) { hay("INICIAR REGRESO") }
        assertFalse(hay("Sin conexión con el servidor. Revisa tu red."))
        // Route 1 as stored on the server now carries llegada with the phone latitude.
        val ruta = servidor.servidor.buscar("rutas", 1)!!
        assertEquals(19.37, ruta.getJSONObject("llegada").getDouble("lat"), 1e-9)

        compose.onNodeWithText("INICIAR REGRESO").performClick()
        compose.onNodeWithText("¿Inicias el regreso a base?").assertExists()
        compose.onNodeWithText("Sí, regreso").performClick()
        compose.waitUntil(30_000) { hay("Llegada registrada. El regreso ya se pinta en naranja.") }
        // Lo que manda el rastreo desde el regreso es la vuelta.
        posicion("p2", 19.36, -99.14, 40.0)
        // Advancing the clock triggers the periodic refresh that brings in p2.
        compose.mainClock.advanceTimeBy(10_000)
        // The point sent after the return started lands in vuelta while puntos stays at three, and
        // llegada also reaches the map.
        val d = datos { it.getJSONArray("vuelta").length() == 1 }
        assertEquals(3, d.getJSONArray("puntos").length())
        assertEquals(19.37, d.getJSONObject("llegada").getDouble("lat"), 1e-9)
    }

    @Test
    fun walkieYPoliciaDesdeElMapa() {
        // Records the order in which callbacks fire; it must match the click order, which shows
        // each button calls its own callback.
        val abiertos = mutableListOf<String>()
        abrir({ abiertos += "volver" }, { abiertos += "walkie" }, { abiertos += "policia" })
        compose.onNodeWithContentDescription("Walkie").performClick()
        compose.onNodeWithContentDescription("Policía").performClick()
        compose.onNodeWithContentDescription("Volver").performClick()
        assertEquals(listOf("walkie", "policia", "volver"), abiertos)
    }
}
