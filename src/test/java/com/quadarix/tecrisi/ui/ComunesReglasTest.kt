/*
 * Checks shared UI helpers under Robolectric: formatting of dates, relative times and money, photo
 * preparation (downscaling plus EXIF rotation), theme persistence through TemaApp, and
 * FotoRemota's fallback when a download fails. The rule order matters. ConActividad (order 0) runs
 * before the compose rule (order 1), which launches the activity. The remote-photo test starts a
 * JDK HttpServer on a free local port, points Api.servidor at it, and stops it in a finally block
 * so a failed assertion does not leave it running.
 */
package com.quadarix.tecrisi.ui

import com.quadarix.tecrisi.ConActividad
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.quadarix.tecrisi.net.Api
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode runs real Bitmap creation, JPEG and PNG compression, and decoding, so the
 * photo tests see actual pixel sizes and bytes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComunesReglasTest {
    // ComponentActivity no está en el manifiesto de la app: se registra antes de que la regla la abra.
    @get:Rule(order = 0) val registro = ConActividad()
    @get:Rule(order = 1) val compose = createComposeRule()
    /**
     * This is a getter, not a stored field, so each access fetches the application context of the
     * test that is running.
     */
    private val contexto: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun formatosDeFechaYDinero() {
        // Sin zona se toma como UTC; la hora se muestra en CDMX (UTC-6). El nombre del mes
        // depende de los datos de idioma del JDK, así que solo se miran día y hora.
        val hora = fechaHora("2024-05-26T23:32:00Z")
        // 23:32 UTC minus six hours is 17:32, still on day 26, so the day does not roll back.
        assertTrue(hora, hora.startsWith("26 ") && hora.endsWith(" · 17:32"))
        // A string without the Z suffix must give exactly the same result as the Z form.
        assertEquals(hora, fechaHora("2024-05-26T23:32:00"))
        // Unparseable text produces the em dash rather than an exception.
        assertEquals("—", fechaHora("ayer"))
        // fechaSimple no cambia de zona: toma los diez primeros caracteres.
        val dia = fechaSimple("2024-05-27T03:00:00Z")
        // 03:00Z would be 21:00 on the 26th in CDMX, yet the result shows 27, which confirms the
        // date part is taken as written.
        assertTrue(dia, dia.startsWith("27 ") && dia.endsWith(" 2024"))
        assertEquals("—", fechaSimple("27/05/2024"))
        // Builds an ISO instant that lies d before now, so each case below sits at a chosen
        // distance from the present.
        val hace = { d: Duration -> haceCuanto(Instant.now().minus(d).toString()) }
        // A negative duration puts the instant five minutes in the future, which still reads as
        // ahora.
        assertEquals("ahora", hace(Duration.ofMinutes(-5)))
        // 3599 seconds is one second short of an hour and shows as 59 min, so the minute range
        // ends below 60.
        assertEquals("hace 59 min", hace(Duration.ofSeconds(59 * 60 + 59)))
        // 150 minutes is 2.5 hours and shows as 2 h, so hours are truncated, not rounded.
        assertEquals("hace 2 h", hace(Duration.ofMinutes(150)))
        // 2879 minutes is one minute short of two days and shows as 1 d, again truncated.
        assertEquals("hace 1 d", hace(Duration.ofMinutes(2879)))
        assertEquals("sin datos", haceCuanto(null))
        // Millions are shown with one decimal: 2,450,000 becomes 2.5 M.
        assertEquals("$2.5 M", dinero(2_450_000.0))
        // The sign follows the dollar mark, and 350,000 falls in the thousands band, shown as 350
        // mil.
        assertEquals("$-350 mil", dinero(-350_000.0))
        // 99,999 stays below the shortened bands and is shown whole, with a grouping comma.
        assertEquals("$99,999", dinero(99_999.0))
        assertEquals("—", dinero(null))
        // dineroCompleto keeps grouping and two decimals: 1234.5 becomes $1,234.50.
        assertEquals("$1,234.50", dineroCompleto(1234.5))
    }

    @Test
    fun prepararFotoReduceYEndereza() {
        // 4000x40 se reduce a la mitad; la orientación EXIF de 90° la deja vertical.
        val archivo = File(contexto.cacheDir, "foto.jpg")
        // A very wide, very short bitmap makes both the scale factor and the rotation show up in
        // the output size.
        val bmp = Bitmap.createBitmap(4000, 40, Bitmap.Config.ARGB_8888)
        archivo.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(archivo).apply {
            // The orientation tag is written into the saved file after compression, so
            // prepararFoto has to read it from the file's EXIF data.
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val jpeg = runBlocking { prepararFoto(contexto, Uri.fromFile(archivo)) }
        val salida = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // 4000x40 halves to 2000x20, then the 90-degree turn swaps the sides to 20x2000.
        assertEquals(20, salida.width)
        assertEquals(2000, salida.height)
    }

    @Test
    fun temaSeConservaAlReiniciar() {
        // Loads the stored theme before composing. The button's description names the mode a click
        // switches to.
        TemaApp.iniciar(contexto)
        compose.setContent { BotonTema() }
        compose.onNodeWithContentDescription("Cambiar a oscuro").performClick()
        // After the click the button offers the opposite action, which shows the toggle reached
        // the UI.
        compose.onNodeWithContentDescription("Cambiar a claro").assertExists()
        // Reinicio: iniciar vuelve a leer lo guardado.
        TemaApp.iniciar(contexto)
        // The dark choice survives being re-read, and Paleta follows it with the dark background
        // colour.
        assertTrue(TemaApp.oscuro)
        assertEquals(Color(0xFF0B1020), Paleta.fondo)
        // Toggling back and re-reading checks that the light choice is persisted too, not only
        // dark.
        TemaApp.cambiar()
        TemaApp.iniciar(contexto)
        assertEquals(false, TemaApp.oscuro)
    }

    @Test
    fun fotoRemotaSinDescargaMuestraAlternativa() {
        // Counts handled requests, so the test can wait until both images have been requested.
        val pedidas = AtomicInteger()
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Port 0 lets the OS choose a free port, which is read back later from servidor.address.
        val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        servidor.createContext("/") { t ->
            val cuerpo = if (t.requestURI.path == "/bien.png") png else ByteArray(0)
            // A length of -1 tells HttpServer there is no body and goes with the 404; otherwise
            // the exact PNG length is declared.
            t.sendResponseHeaders(if (cuerpo.isEmpty()) 404 else 200, if (cuerpo.isEmpty()) -1 else cuerpo.size.toLong())
            t.responseBody.use { it.write(cuerpo) }
            // The count is incremented after the body is written, so a count of 2 means both
            // responses were sent.
            pedidas.incrementAndGet()
        }
        servidor.start()
        try {
            // Api.servidor must point at this server before setContent, or the relative paths
            // below are not served by it.
            Api.servidor = "http://127.0.0.1:${servidor.address.port}"
            compose.setContent {
                // The trailing lambda is what is shown in place of the image; for the missing file
                // it must stay on screen.
                FotoRemota("/falta.png", Modifier, contentDescription = "falta") { Text("sin foto") }
                FotoRemota("/bien.png", Modifier, contentDescription = "bien") { Text("cargando") }
            }
            compose.waitUntil(5000) { pedidas.get() == 2 }
            // The wait ends once no cargando text remains, meaning the good image has replaced its
            // placeholder.
            compose.waitUntil(5000) { compose.onAllNodesWithText("cargando").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("sin foto").assertExists()
            compose.onNodeWithContentDescription("bien").assertExists()
        } finally {
            // stop(0) shuts the server down without waiting for exchanges to finish.
            servidor.stop(0)
        }
    }
}
