/*
 * Exercises the walkie-talkie against the replacement server with two users: the phone, logged in
 * as the driver, and a second client that logs in as admin and calls the server through
 * servidor.deOtro with its own token. abrir has the other user log in and poll first, runs an
 * optional hook, then logs the phone in, marks the app visible to Walkie and renders WalkieScreen.
 * Time moves only when the test idles Robolectric's main looper through pasar. Talking is a touch
 * down, a clip written to the cache, idle looper time, then a touch up. apagar runs after every
 * test.
 */
package com.quadarix.tecrisi.walkie

import com.quadarix.tecrisi.ConActividad
import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.down
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.up
import androidx.test.core.app.ApplicationProvider
import com.quadarix.tecrisi.ConServidor
import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.ui.WalkieScreen
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo

/** Walkie-talkie contra el servidor de reemplazo: este teléfono es Juan Pérez (chofer); el otro, Laura Gómez (admin). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")  // un teléfono común: la pantalla entera cabe
class WalkieTest {
    @get:Rule(order = 0) val servidor = ConServidor()

    // La pantalla se monta en una ComponentActivity, que el manifiesto de la app no declara.
    @get:Rule(order = 1) val actividad = ConActividad()

    @get:Rule(order = 2) val compose = createAndroidComposeRule<ComponentActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Empty until abrir logs the other user in; every otro call sends it.
     */
    private var tokenOtro = ""

    /**
     * Walkie is reached statically, so a new test instance does not reset its state; it is shut
     * down after each test.
     */
    @After fun apagar() = Walkie.apagar()

    /** Laura ya está en el canal; Juan entra, la app queda a la vista y abre el walkie. */
    private fun abrir(antes: () -> Unit = {}) {
        // The other user logs in with the admin credentials and keeps the token from the JSON
        // reply.
        tokenOtro = JSONObject(otro("/api/app/login",
            """{"username":"admin","password":"admin123"}""".toByteArray())).getString("token")
        // A first poll from the Tablet puts the other user on the channel before the phone joins;
        // the wait for "Laura" below relies on it.
        consultaOtro()
        // The hook runs before the phone logs in, so anything it sends is already on the server
        // when the screen opens.
        antes()
        servidor.entrar("chofer")
        runBlocking { Api.yo() }
        Walkie.aLaVista(compose.activity, true)
        compose.setContent { WalkieScreen(alVolver = {}) }
        esperarTexto("Laura")
    }

    private fun otro(ruta: String, cuerpo: ByteArray? = null, tipo: String = "application/json") =
        servidor.deOtro(ruta, cuerpo, tipo, tokenOtro)

    /**
     * Polls as the other user's Tablet device and parses the reply.
     */
    private fun consultaOtro() = JSONObject(otro("/api/walkie/mensajes?esperar=0&cambio=0&dispositivo=Tablet"))

    /** Laura manda una nota de voz a todos. */
    private fun notaDeOtro(audio: ByteArray, ms: Long) {
        // Builds a multipart/form-data body by hand with the boundary "lim"; each part is headers,
        // a blank line, then its value.
        val l = "lim"
        val b = ByteArrayOutputStream()
        fun t(s: String) = b.write(s.toByteArray())
        // para 0 addresses the note to everyone.
        t("--$l\r\nContent-Disposition: form-data; name=\"para\"\r\n\r\n0\r\n")
        t("--$l\r\nContent-Disposition: form-data; name=\"duracion_ms\"\r\n\r\n$ms\r\n")
        t("--$l\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"a.m4a\"\r\n\r\n")
        b.write(audio)
        // The closing boundary ends with "--", which marks the last part.
        t("\r\n--$l--\r\n")
        otro("/api/walkie/mensajes", b.toByteArray(), "multipart/form-data; boundary=$l")
    }

    private fun esperarTexto(t: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Advances the paused main looper by ms, running every task due within that span; pasar(0)
     * runs only what is already due.
     */
    private fun pasar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Espera una condición que no pasa por Compose: el hilo principal corre mientras tanto. */
    private fun hasta(condicion: () -> Boolean) = compose.waitUntil(30_000) { pasar(0); condicion() }

    /** Mantiene el botón [ms]; el micrófono de Robolectric no graba, así que la prueba deja el clip donde escribe. */
    private fun hablar(clip: ByteArray, ms: Long) {
        compose.onNodeWithText("Mantén para hablar").performTouchInput { down(center) }
        compose.waitForIdle()
        // The clip is written after the touch down and before any time passes, so it is in place
        // before the hold ends.
        File(app.cacheDir, "walkie.m4a").writeBytes(clip)
        pasar(ms)
        // By now the button may show either label, so the up goes to whichever node exists.
        compose.onNode(hasText("Hablando…") or hasText("Mantén para hablar")).performTouchInput { up() }
    }

    @Test
    fun hablarAUnoYATodosYSinPermisoSePide() {
        abrir()
        hablar(byteArrayOf(9), 2000)
        // Without RECORD_AUDIO the hold requests exactly that one permission.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(compose.activity).lastRequestedPermission?.requestedPermissions?.toList())
        compose.waitForIdle()
        // An empty poll for the other user shows nothing was sent.
        assertEquals(0, consultaOtro().getJSONArray("mensajes").length())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithText("Laura").performClick()
        hablar(byteArrayOf(1, 2, 3), 2000)
        esperarTexto("✓ Enviado a Laura Gómez")
        compose.onNodeWithText("Todos").performClick()
        hablar(byteArrayOf(4, 5), 3000)
        esperarTexto("✓ Enviado a todos")

        // Laura recibe las dos; la segunda, al canal general, con su audio.
        val m = consultaOtro().getJSONArray("mensajes")
        // Both messages come back in send order: the direct one under her name, the broadcast
        // under General.
        assertEquals(listOf("Laura Gómez", "General"), (0..1).map { m.getJSONObject(it).getString("canal_nombre") })
        assertEquals("Juan Pérez", m.getJSONObject(1).getString("remitente"))
        // A 3000 ms hold must report 3000 to 3500 ms, allowing some extra measured time.
        assertTrue(m.getJSONObject(1).getLong("duracion_ms") in 3000L..3500L)
        val id = m.getJSONObject(1).getInt("id")
        // Fetches the stored audio by id through the app's API and compares it byte for byte with
        // the clip.
        assertArrayEquals(byteArrayOf(4, 5), runBlocking { Api.walkieAudio(id) })
    }

    @Test
    fun unToqueCortoNoMandaNada() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        abrir()
        // 200 ms is too short: the screen shows a hint and the server gets nothing.
        hablar(byteArrayOf(1), 200)
        esperarTexto("Mantén presionado para hablar.")
        assertEquals(0, consultaOtro().getJSONArray("mensajes").length())
    }

    @Test
    fun oirLaNotaDeOtro() {
        var tocado: ByteArray? = null
        // The provider runs when the player loads a file, so it captures the bytes of the walkie-
        // file in the cache at that moment; single fails on zero or several. MediaInfo gives a
        // 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider {
            tocado = app.cacheDir.listFiles()!!.single { it.name.startsWith("walkie-") }.readBytes()
            MediaInfo(2000, 0)
        }
        // Lo que ya estaba al entrar va al historial sin tocarse; lo que llega después se toca.
        abrir { notaDeOtro(byteArrayOf(1), 1000) }
        // The duration is shown in whole seconds: 1000 ms shows as 1 s, and the 2500 ms note below
        // as 2 s.
        esperarTexto("🎙️ Laura Gómez → General · 1 s")
        notaDeOtro(byteArrayOf(7, 7, 7), 2500)
        esperarTexto("🔊 Laura Gómez")
        esperarTexto("🎙️ Laura Gómez → General · 2 s")
        hasta { tocado != null }
        // 2500 ms of looper time covers the 2000 ms duration, so playback ends and sonando clears.
        pasar(2500)
        hasta { Walkie.sonando == null }
        // Only the later note was played.
        assertArrayEquals(byteArrayOf(7, 7, 7), tocado)
    }

    @Test
    fun quienEstaYQuienHabla() {
        abrir()
        // The other user reports talking to everyone (para null) from the Tablet; the banner must
        // appear, then go once hablando is false.
        otro("/api/walkie/hablando", """{"hablando":true,"para":null,"dispositivo":"Tablet"}""".toByteArray())
        esperarTexto("🎙️ Laura Gómez está hablando…")
        otro("/api/walkie/hablando", """{"hablando":false,"para":null,"dispositivo":"Tablet"}""".toByteArray())
        compose.waitUntil(30_000) { compose.onAllNodesWithText("🎙️ Laura Gómez está hablando…").fetchSemanticsNodes().isEmpty() }
        assertNull(Walkie.hablandoOtros.firstOrNull())
    }

    @Test
    fun alertaDePeligro() {
        abrir()
        compose.onNodeWithText("⚠️ Avisar a todos: estoy en peligro").performClick()
        esperarTexto("📢 Alerta enviada")
        // The alert is the first message the other user gets: type alerta, from the driver, on
        // General.
        val m = consultaOtro().getJSONArray("mensajes").getJSONObject(0)
        assertEquals(listOf("alerta", "Juan Pérez", "General"),
            listOf(m.getString("tipo"), m.getString("remitente"), m.getString("canal_nombre")))
    }
}
