package com.quadarix.tecrisi.ui

import com.quadarix.tecrisi.ConActividad
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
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
import androidx.compose.ui.test.hasAnyDescendant
import androidx.test.core.app.ApplicationProvider
import com.quadarix.tecrisi.ConServidor
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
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
    @get:Rule(order = 1) val actividad = ConActividad()

    @get:Rule(order = 2) val compose = createAndroidComposeRule<ComponentActivity>()

    // La pantalla se monta en la actividad como lo hace la app (no con compose.setContent): así las
    // corrutinas vuelven al hilo principal de verdad tras sus llamadas, y los Toast y la composición salen de él.
    private fun montar(pantalla: @Composable () -> Unit) = compose.runOnUiThread { compose.activity.setContent { TemaSinister { pantalla() } } }

    private fun esperar(condicion: () -> Boolean) { compose.waitUntil(30_000) { condicion() }; compose.waitForIdle() }
    private fun hay(texto: String) = compose.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()
    private fun ver(texto: String) = esperar { hay(texto) }
    private fun siniestro(id: Int) = servidor.servidor.buscar("siniestros", id, "idmovint")!!
    private fun fotos(id: Int = 1) = siniestro(id).getJSONArray("fotos").let { a -> List(a.length()) { a.getJSONObject(it) } }
    private fun detalle(id: Int = 1, salir: () -> Unit = {}) {
        servidor.entrar("admin")
        montar { SiniestroDetalleScreen(id, salir, {}, {}) }
        ver("Datos")
    }
    private fun siguienteIntent(): Intent = shadowOf(compose.activity).nextStartedActivity

    @Test
    fun listaBuscaFiltraYPagina() {
        val lista = servidor.servidor.lista("siniestros")
        repeat(25) { i ->
            lista.put(JSONObject("""{"idmovint": ${100 + i}, "siniestro": "LOTE-%02d", "fechareporte": "2024-01-%02d",
                "condicion": "1", "seguimiento": {"statustatus": "01ME"}, "fotos": []}""".format(i, i + 1)))
        }
        servidor.entrar("admin")
        montar { SiniestrosScreen(salir = {}) }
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
    fun sesionVencidaSaleDelDetalle() {
        var salio = false
        servidor.entrar("admin")
        servidor.servidor.sesiones.clear()
        montar { SiniestroDetalleScreen(1, { salio = true }, {}, {}) }
        esperar { salio }
    }
}
