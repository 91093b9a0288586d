package com.quadarix.tecrisi

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Arranque de la app como en un teléfono: el servidor de reemplazo (stubs/servidor) en 127.0.0.1,
 * el proceso de la app (TecrisiApp) y MainActivity bajo Robolectric, que aquí hace de teléfono.
 * Imprime los textos de la pantalla y guarda su imagen en target/pantalla.png. Con -Dusuario=<login>
 * la sesión se abre con ese usuario de la semilla; sin él se ve el acceso.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    private val servidor = ConServidor()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The chain starts the server first so Api points at it, then opens the session, and only then
     * lets the Compose rule launch MainActivity, so the app starts already logged in.
     */
    @get:Rule val reglas: RuleChain = RuleChain.outerRule(servidor).around(ConSesion()).around(compose)

    private inner class ConSesion : org.junit.rules.ExternalResource() {
        // Without the "usuario" system property nothing happens, so the app opens on the access
        // screen.
        override fun before() { System.getProperty("usuario")?.let { servidor.entrar(it) } }
    }

    @Test
    fun arrancar() {
        // Deja correr las consultas al servidor hasta que la pantalla se asienta.
        repeat(20) { Thread.sleep(150); compose.waitForIdle() }
        val textos = mutableListOf<String>()
        fun recorrer(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { textos += it.text }
            // Editable contents are wrapped in brackets to tell what was typed in a field apart
            // from labels.
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { textos += "[${it.text}]" }
            n.children.forEach(::recorrer)
        }
        recorrer(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println(textos.joinToString("\n"))
        val vista = compose.activity.window.decorView
        // The bitmap takes the size of the window's root view, and the drawing runs on the UI
        // thread that owns that view.
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { vista.draw(android.graphics.Canvas(imagen)) }
        File("target/pantalla.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Imagen: target/pantalla.png")
    }
}
