package com.quadarix.tecrisi

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.quadarix.tecrisi.net.Api
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * La entrada tecleada, con la pantalla tal como la arma la app. Sin la regla de Compose: esa regla cambia el
 * despachador de las corrutinas de la pantalla por uno que, tras una llamada al servidor, sigue en el hilo de
 * E/S, y ahí quitar el foco y el teclado falla (en el teléfono se vuelve al hilo principal).
 */
@RunWith(RobolectricTestRunner::class)
class EntradaTest {
    @get:Rule val servidor = ConServidor()
    private lateinit var escena: ActivityScenario<MainActivity>

    @After fun cerrar() = escena.close()

    private fun raiz(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { raiz(g.getChildAt(it)) } }

    private fun nodos(): List<SemanticsNode> {
        val todos = mutableListOf<SemanticsNode>()
        fun recorrer(n: SemanticsNode) { todos += n; n.children.forEach(::recorrer) }
        escena.onActivity { recorrer(raiz(it.window.decorView)!!.semanticsOwner.rootSemanticsNode) }
        return todos
    }

    private fun textos() = nodos().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun nodo(texto: String) = nodos().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == texto } }

    /** Deja correr el hilo principal (cuadros de la pantalla y respuestas del servidor) hasta ver [texto]. */
    private fun ver(texto: String) {
        val fin = System.currentTimeMillis() + 30_000
        while (textos().none { texto in it }) {
            check(System.currentTimeMillis() < fin) { "No aparece «$texto»: ${textos()}" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }

    private fun escribir(campo: String, valor: String) =
        escena.onActivity { nodo(campo).config[SemanticsActions.SetText].action!!(AnnotatedString(valor)) }

    private fun tocar(texto: String) = escena.onActivity { nodo(texto).config[SemanticsActions.OnClick].action!!() }

    @Test
    fun entrarConClaveMalaYBuena() {
        // El teléfono está en modo táctil (aquí se toca por las acciones de la pantalla, sin eventos de toque).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        escena = ActivityScenario.launch(MainActivity::class.java)
        ver("Entrar")
        escribir("Código de empresa", " Tecrisi")
        escribir("Usuario *", "chofer")
        escribir("Contraseña *", "mala")
        tocar("Entrar")
        ver("Usuario o contraseña incorrectos")
        assertFalse(Api.conSesion)
        escribir("Contraseña *", "chofer123")
        tocar("Entrar")
        ver("Hola, Juan Pérez")   // el inicio del chofer
        assertTrue(Api.conSesion)
        assertEquals("tecrisi", Api.empresa)
    }
}
