/*
 * Checks the driver's verification data against the replacement server, once through
 * CulturaRapidaScreen and once through ApiVerificacion called directly. The first test renders the
 * screen as the driver, looks for licence, unit, insurance and checklist texts, and taps the
 * office alert. The second recomputes the Hoy No Circula days from the current date and compares
 * them with the API's answer, so it holds on whatever day it runs, then checks that the driver
 * cannot authorize.
 */
package com.quadarix.tecrisi.ui

import com.quadarix.tecrisi.ConActividad
import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quadarix.tecrisi.ConServidor
import com.quadarix.tecrisi.net.ApiVerificacion
import com.quadarix.tecrisi.net.ErrorApi
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VerificacionTest {
    // ComponentActivity no está en el manifiesto de la app: se registra antes de que la regla la abra.
    @get:Rule(order = 0) val registro = ConActividad()
    @get:Rule(order = 1) val servidor = ConServidor()
    @get:Rule(order = 2) val compose = createComposeRule()

    /**
     * substring=true lets a fragment match a longer text, for example "Oficina avisada" inside a
     * message with more words; polls up to 30 s.
     */
    private fun esperar(texto: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * opt returns JSONObject.NULL when autorizacion holds a JSON null, which is what the last
     * assertion compares against.
     */
    private fun autorizacion(id: Int) =
        servidor.servidor.buscar("vehiculos", id)!!.getJSONObject("verificacion").opt("autorizacion")

    @Test
    fun policiaVeLicenciaUnidadYDocumentosYSeAvisaALaOficina() {
        servidor.entrar("chofer")
        compose.setContent { CulturaRapidaScreen {} }
        esperar("Mis documentos")
        // TEC-1025 tiene holograma 0: circula todos los días.
        compose.onNodeWithText("HOY SÍ CIRCULAS").assertExists()
        compose.onNodeWithText("El holograma 0 no tiene restricción del Hoy No Circula.").assertExists()
        // Each fragment is matched as a substring, so the dates after "vence" and any other
        // trailing text do not matter.
        listOf("CDMX1234567 · Estatal E · vence", "TEC-1025", "TC-551200", "POL-330012 · vence", "folio V-0098123",
            "Cinturón de seguridad").forEach { compose.onNodeWithText(it, substring = true).assertExists() }
        // Sin permiso de ubicación el aviso sale por la alerta del walkie, sin ubicación.
        compose.onNodeWithText("Avisar a la oficina").performClick()
        esperar("Oficina avisada (sin ubicación)")
    }

    @Test
    fun hoyNoCirculaYEstadoSeCalculanConLaFechaYSoloElGerenteAutoriza() = runBlocking {
        servidor.entrar("chofer")
        val hoy = LocalDate.now()
        // Every date of the current month, 1 through lengthOfMonth; a 30-day month gives 30 dates.
        val dias = (1..hoy.lengthOfMonth()).map { hoy.withDayOfMonth(it) }
        // TEC-3013: holograma 2, engomado rojo (miércoles) y todos los sábados; verificación vencida.
        val v = ApiVerificacion.deVehiculo(3)
        fun descansa3(d: LocalDate) = d.dayOfWeek == DayOfWeek.WEDNESDAY || d.dayOfWeek == DayOfWeek.SATURDAY
        // hoy and manana are non-null exactly on restricted days, so each one is checked against
        // descansa3 for today and for tomorrow.
        assertEquals(descansa3(hoy), v.hoy != null)
        assertEquals(descansa3(hoy.plusDays(1)), v.manana != null)
        // Compared as ISO strings from LocalDate.toString and in date order, so any missing, extra
        // or reordered day fails.
        assertEquals(dias.filter(::descansa3).map { it.toString() }, v.mes.map { it.fecha })
        assertEquals("vencida" to "Rojo", v.estado.estado to v.estado.engomado)
        assertTrue(v.bloqueaRuta)
        // TEC-2047: holograma 1 con placa impar, engomado rosa (martes) y solo el 1.º y el 3.er sábado.
        val sabados = dias.filter { it.dayOfWeek == DayOfWeek.SATURDAY }.let { listOf(it[0], it[2]) }
        assertEquals(dias.filter { it.dayOfWeek == DayOfWeek.TUESDAY || it in sabados }.map { it.toString() },
            ApiVerificacion.deVehiculo(2).mes.map { it.fecha })
        // TEC-1025: holograma 0, circula siempre.
        assertTrue(ApiVerificacion.deVehiculo(1).let { it.aplicaHnc && it.hoy == null && it.mes.isEmpty() })
        // The driver's authorize call must throw ErrorApi with code 403, and the stored
        // autorizacion must stay null.
        val e = assertThrows(ErrorApi::class.java) { runBlocking { ApiVerificacion.autorizar(3, hoy.toString(), "") } }
        assertEquals(403, e.codigo)
        assertEquals(org.json.JSONObject.NULL, autorizacion(3))
    }
}
