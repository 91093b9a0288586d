package com.quadarix.tecrisi

import android.content.Context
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
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.walkie.Walkie
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo

/**
 * La entrada tecleada, con la pantalla tal como la arma la app. Sin la regla de Compose: esa regla cambia el
 * despachador de las corrutinas de la pantalla por uno que, tras una llamada al servidor, sigue en el hilo de
 * E/S, y ahí quitar el foco y el teclado falla (en el teléfono se vuelve al hilo principal).
 */
@RunWith(RobolectricTestRunner::class)
class EntradaTest {
    @get:Rule val servidor = ConServidor()
    private lateinit var escena: ActivityScenario<MainActivity>

    /**
     * The walkie is shut down apart from the activity because it is reached statically and would
     * outlive the scenario.
     */
    @After fun cerrar() { escena.close(); Walkie.apagar() }

    /**
     * This searches depth-first for the first view that is a ViewRootForTest, and returns null if
     * there is none.
     */
    private fun raiz(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { raiz(g.getChildAt(it)) } }

    private fun nodos(): List<SemanticsNode> {
        val todos = mutableListOf<SemanticsNode>()
        fun recorrer(n: SemanticsNode) { todos += n; n.children.forEach(::recorrer) }
        // onActivity runs on the main thread, so the tree is walked there and the list is returned
        // afterwards.
        escena.onActivity {
            // Robolectric no dibuja la ventana: la medida que el teléfono hace al dibujar (la de las listas) se pide aquí.
            val r = raiz(it.window.decorView)!!
            r.measureAndLayoutForTest()
            recorrer(r.semanticsOwner.rootSemanticsNode)
        }
        return todos
    }

    private fun textos() = nodos().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun nodo(texto: String) = nodos().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == texto } }

    /** Deja correr el hilo principal (cuadros de la pantalla y respuestas del servidor) hasta ver [texto]. */
    private fun ver(texto: String) = hasta({ "No aparece «$texto»: ${textos()}" }) { textos().any { texto in it } }

    /**
     * Each round sleeps 20 ms and advances the main looper by 16 ms, about one frame, for up to 30
     * s. After that, check throws IllegalStateException with the message from falta.
     */
    private fun hasta(falta: () -> String, condicion: () -> Boolean) {
        val fin = System.currentTimeMillis() + 30_000
        while (!condicion()) {
            check(System.currentTimeMillis() < fin, falta)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }

    /**
     * nodo throws NoSuchElementException if no node has that exact text, and action!! fails if the
     * node has no SetText action.
     */
    private fun escribir(campo: String, valor: String) =
        escena.onActivity { nodo(campo).config[SemanticsActions.SetText].action!!(AnnotatedString(valor)) }

    private fun tocar(texto: String) = escena.onActivity { nodo(texto).config[SemanticsActions.OnClick].action!!() }

    /** Abre la app y entra como Juan Pérez (chofer) con [empresa] y [clave] tecleadas. */
    private fun abrirYEntrar(empresa: String, clave: String) {
        // El teléfono está en modo táctil (aquí se toca por las acciones de la pantalla, sin eventos de toque).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // The activity is launched directly rather than through a Compose rule (see the class
        // comment).
        escena = ActivityScenario.launch(MainActivity::class.java)
        ver("Entrar")
        escribir("Código de empresa", empresa)
        escribir("Usuario *", "chofer")
        escribir("Contraseña *", clave)
        tocar("Entrar")
    }

    @Test
    fun entrarConClaveMalaYBuena() {
        // The leading space and capital letter are deliberate; the company is expected to end up
        // as "tecrisi" (see the last assertion).
        abrirYEntrar(" Tecrisi", "mala")
        ver("Usuario o contraseña incorrectos")
        assertFalse(Api.conSesion)
        escribir("Contraseña *", "chofer123")
        tocar("Entrar")
        ver("Hola, Juan Pérez")   // el inicio del chofer
        assertTrue(Api.conSesion)
        assertEquals("tecrisi", Api.empresa)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")  // un teléfono común: los últimos mensajes caben en la pantalla
    fun alEntrarElWalkieEscuchaElCanal() {
        // tocado is filled when MediaPlayer asks for media info, that is, when the note starts
        // playing. single fails if the cache holds zero or several walkie- files.
        var tocado: ByteArray? = null
        ShadowMediaPlayer.setMediaInfoProvider {
            val app = ApplicationProvider.getApplicationContext<Context>()
            tocado = app.cacheDir.listFiles()!!.single { it.name.startsWith("walkie-") }.readBytes()
            // MediaInfo(2000, 0) gives a 2000 ms duration with no preparation delay.
            MediaInfo(2000, 0)
        }
        // Laura Gómez ya está en el canal desde su tableta.
        val laura = JSONObject(servidor.deOtro("/api/app/login",
            """{"username":"admin","password":"admin123"}""".toByteArray())).getString("token")
        servidor.deOtro("/api/walkie/mensajes?esperar=0&cambio=0&dispositivo=Tablet", token = laura)
        abrirYEntrar("tecrisi", "chofer123")
        ver("Walkie")
        tocar("Walkie")
        ver("Laura")
        // Una nota de voz de Laura a todos, con Juan ya dentro: se ve y se toca sin reabrir la app.
        servidor.deOtro("/api/walkie/mensajes", (
            "--l\r\nContent-Disposition: form-data; name=\"para\"\r\n\r\n0\r\n" +
            "--l\r\nContent-Disposition: form-data; name=\"duracion_ms\"\r\n\r\n2500\r\n" +
            "--l\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"a.m4a\"\r\n\r\n\u0007\r\n--l--\r\n"
        ).toByteArray(), "multipart/form-data; boundary=l", laura)
        // The 2500 ms sent in duracion_ms shows as "2 s", and para=0 shows as General.
        ver("🎙️ Laura Gómez → General · 2 s")
        hasta({ "La nota no se tocó" }) { tocado != null }
        // The played file holds exactly the one byte (7) uploaded as the audio part.
        assertArrayEquals(byteArrayOf(7), tocado)
    }
}
