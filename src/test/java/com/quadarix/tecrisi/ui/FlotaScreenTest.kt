/*
 * Drives the admin fleet screen, FlotaScreen, against the server that ConServidor provides.
 * servidor.entrar chooses which user is logged in before the screen is composed. One test sends
 * telemetry as a driver, then checks as admin: the live unit list, the unit detail, the dial
 * intent, the walkie alert written into the server's data, and marking an event reviewed. The
 * other tests cover a unit without a driver, a failed connection with retry, and an expired
 * session. The salio flag records whether the screen's exit callback fired.
 */
package com.quadarix.tecrisi.ui

import com.quadarix.tecrisi.ConActividad
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.quadarix.tecrisi.ConServidor
import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.net.ApiAdmin
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import servidor.objetos

/** Flota en vivo (FlotaScreen) contra el servidor de reemplazo, como administrador. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FlotaScreenTest {
    @get:Rule(order = 0) val servidor = ConServidor()

    // La pantalla se monta en una ComponentActivity, que el manifiesto de la app no declara.
    @get:Rule(order = 1) val actividad = ConActividad()

    @get:Rule(order = 2) val compose = createAndroidComposeRule<ComponentActivity>()

    private var salio = false

    private fun abrir() {
        // TemaSinister supplies the app theme. The lambda is FlotaScreen's exit callback.
        compose.setContent { TemaSinister { FlotaScreen { salio = true } } }
    }

    /**
     * Polls the semantics tree for up to 30 s because the screen loads its data over the network.
     */
    private fun esperarTexto(t: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    private fun tocar(t: String) {
        // Scrolling fails for nodes outside a scroll container, so that failure is ignored and the
        // click still happens.
        runCatching { compose.onNodeWithText(t).performScrollTo() }
        compose.onNodeWithText(t).performClick()
    }

    @Test
    fun unidadesEnVivoDetalleLlamarAlertarYRevisar() {
        // El rastreo del chofer manda su posición, su gasolina y un bache.
        servidor.entrar("chofer")
        // Both records share timestamp, position and speed, so both map to the same unit, and 63.0
        // appears as 63 km/h.
        fun registro(tipo: String) = JSONObject().put("_id", "r-$tipo").put("tipo", tipo)
            .put("ts", System.currentTimeMillis()).put("lat", 19.44).put("lng", -99.14).put("velocidad_kmh", 63.0)
        // Sent while logged in as the driver, so the records belong to the unit checked below as
        // TEC-1025.
        runBlocking { Api.telemetria(JSONObject().put("registros", JSONArray()
            .put(registro("posicion").put("combustible_pct", 55.0))
            .put(registro("evento").put("evento", "bache")))) }

        servidor.entrar("admin")
        // Before any UI, confirms the bache event was stored as a pending event named Bache for
        // TEC-1025.
        assertTrue(runBlocking { ApiAdmin.eventosPendientes() }.any { it.nombre == "Bache" && it.placas == "TEC-1025" })
        abrir()
        esperarTexto("TEC-1025")
        compose.onNodeWithText("63 km/h").assertExists()
        compose.onNodeWithText("55 %").assertExists()
        // The records carry the current time, so the last update reads as ahora.
        compose.onNodeWithText("ahora").assertExists()
        compose.onNodeWithText("Toyota Hiace 2020 · Carlos Ruiz").assertExists()

        tocar("TEC-1025")
        // The detail header joins the plates and the driver's phone; waiting on it confirms the
        // detail has loaded.
        esperarTexto("TEC-1025 · 5512345678")
        compose.onNodeWithText("Ruta: Reparto Centro · 18 km").assertExists()
        compose.onNodeWithText("Sangre O+ · Alergias: Penicilina").assertExists()
        esperarTexto("Bache")
        // A second event, already in the server data, is listed alongside the new one.
        compose.onNodeWithText("Exceso de velocidad").assertExists()

        tocar("Llamar")
        // Robolectric records the started activity instead of dialling, so the Llamar button can
        // be checked for ACTION_DIAL with the driver's number.
        val marcar = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, marcar.action)
        assertEquals("tel:5512345678", marcar.dataString)

        tocar("Alerta")
        // This is the array held in the server's data, so the wait below sees the message as soon
        // as the server appends it.
        val mensajes = servidor.servidor.datos.getJSONObject("walkie").getJSONArray("mensajes")
        compose.waitUntil(30_000) { mensajes.length() > 0 }
        val alerta = mensajes.objetos().single()
        assertEquals("alerta", alerta.getString("tipo"))
        assertEquals(11, alerta.getInt("para"))

        // El bache es el más reciente: su botón es el primero.
        compose.onAllNodesWithText("Revisado").assertCountEquals(2)
        compose.onAllNodesWithText("Revisado")[0].performScrollTo().performClick()
        // One Revisado button left means the list refreshed after the server accepted the review.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Revisado").fetchSemanticsNodes().size == 1 }
        assertFalse(runBlocking { ApiAdmin.eventosPendientes() }.any { it.nombre == "Bache" })
        // Nothing in this flow may trigger the exit callback.
        assertFalse(salio)
    }

    @Test
    fun unidadSinChoferNoLlamaNiAlerta() {
        servidor.entrar("admin")
        abrir()
        esperarTexto("TEC-3013")
        tocar("TEC-3013")
        esperarTexto("Sin eventos")
        compose.onNodeWithText("Sin chofer").assertExists()
        // With no driver there is no phone to call and no one to alert, so both actions are
        // disabled.
        compose.onNodeWithText("Llamar").assertIsNotEnabled()
        compose.onNodeWithText("Alerta").assertIsNotEnabled()
    }

    @Test
    fun sinConexionReintentaYSesionVencidaSale() {
        servidor.entrar("admin")
        val direccion = Api.servidor
        // Binding port 0 and closing the socket yields a port nobody listens on, so requests fail
        // to connect.
        Api.servidor = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        abrir()
        esperarTexto("Sin conexión con el servidor. Revisa tu red.")
        // The real address is restored before Reintentar, so the retry can succeed.
        Api.servidor = direccion
        tocar("Reintentar")
        esperarTexto("TEC-1025")
        compose.onNodeWithText("Sin conexión con el servidor. Revisa tu red.").assertDoesNotExist()

        // El servidor olvida la sesión: abrir una unidad lleva a la salida.
        servidor.servidor.sesiones.clear()
        // Opening a unit makes an authenticated request; with the sessions cleared it fails, and
        // the screen calls its exit callback.
        tocar("TEC-2047")
        compose.waitUntil(30_000) { salio }
    }
}
