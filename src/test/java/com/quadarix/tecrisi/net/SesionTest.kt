/*
 * Exercises Api's session calls against ConServidor's local server. It covers login with good and
 * bad passwords, access flags per user, the driver profile with photo download, a token the server
 * no longer knows, network failure on uploads and Walkie, and a 422 error.
 */
package com.quadarix.tecrisi.net

import com.quadarix.tecrisi.ConServidor
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SesionTest {
    @get:Rule val servidor = ConServidor()

    /**
     * Runs a suspend call and returns the exception it throws. If nothing is thrown, fail() raises
     * an AssertionError, an Error and not an Exception, so it escapes the catch and the test
     * fails. The extra throw only gives the try branch type Nothing.
     */
    private fun errorDe(bloque: suspend () -> Unit): Exception = runBlocking {
        try { bloque(); fail("se esperaba un error"); throw AssertionError() } catch (e: Exception) { e }
    }

    @Test
    fun entrarConClaveBuenaYMala() {
        val e = errorDe { Api.entrar("chofer", "otra") } as ErrorApi
        assertEquals(401, e.codigo)
        assertEquals("Usuario o contraseña incorrectos", e.message)
        assertFalse(Api.conSesion)

        servidor.entrar("chofer")
        assertTrue(Api.conSesion)
        assertEquals("Juan Pérez", Api.nombre)
        assertEquals("Chofer", Api.perfil)
    }

    /**
     * Each user in the table logs in, is checked, and logs out before the next one, so no login
     * inherits the previous session.
     */
    @Test
    fun accesosSegunElUsuario() = runBlocking {
        // usuario → (perfil, chofer, administración)
        mapOf(
            "chofer" to Triple("Chofer", true, false),
            "admin" to Triple("Administrador", false, true),
            "ambos" to Triple("Administrador", true, true),
            "gerente" to Triple("Gerente", true, false),
        ).forEach { (login, esperado) ->
            servidor.entrar(login)
            val a = Api.accesos()
            assertEquals(login, esperado, Triple(Api.perfil, a.chofer, a.administracion))
            // A user has administration exactly when one of the returned modules has the route
            // "/flota".
            assertEquals(login, a.administracion, a.modulos.any { it.ruta == "/flota" })
            Api.cerrarSesion()
        }
    }

    @Test
    fun yoTraeChoferUnidadRutasYSuFoto() = runBlocking {
        servidor.entrar("chofer")
        val y = Api.yo()
        assertEquals("Juan Pérez", y.nombre)
        assertEquals("Estatal E · Carga pesada", y.licencia)
        assertEquals("TEC-1025", y.unidad?.placas)
        assertEquals("pickup", y.unidad?.tipo)
        assertEquals(listOf("Reparto Centro", "Recolección Norte"), y.rutas.map { it.nombre })
        assertEquals(3, y.rutas[0].paradas.size)
        assertEquals(11, Api.usuarioId)
        // La licencia espera validación: aviso sin bloqueo.
        assertTrue(y.puedeManejar)
        // La foto se descarga por su ruta relativa, con el token.
        val foto = Api.bytes(y.fotoUrl!!)
        // The first four bytes are the PNG signature, which proves real image bytes came back
        // through the token-authenticated download.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), foto.copyOf(4))
        assertEquals(404, (errorDe { Api.bytes("/archivos/no-existe.png") } as ErrorApi).codigo)
    }

    @Test
    fun tokenQueElServidorYaNoConoceCierraLaSesion() {
        servidor.entrar("ambos")
        // Clearing the server's sessions makes the stored token unknown. The next call must end
        // the session locally and leave a notice.
        servidor.servidor.sesiones.clear()  // el servidor se reinició: olvidó los tokens
        assertTrue(errorDe { Api.yo() } is SesionVencidaException)
        assertFalse(Api.conSesion)
        assertNull(Api.nombre)
        assertEquals("Tu sesión ya no es válida; vuelve a entrar", Api.aviso)
    }

    @Test
    fun sinRedLasSubidasYElWalkieAvisanSinConexion() {
        servidor.entrar("chofer")
        // ServerSocket(0) takes a free port and closes it immediately, so nothing listens there.
        // Each call must then fail with code 0 and the offline message.
        Api.servidor = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        listOf<suspend () -> Unit>(
            { Api.solicitarVigencia("2026-01-31", null, ByteArray(8)) },
            { Api.subirLicencia("frente", ByteArray(8)) },
            { Api.subirArchivos("/api/fotos/1", "archivos", listOf("foto-1.jpg" to ByteArray(8))) },
            { Api.walkieEnviar(ByteArray(8), null, 1000, "Pixel 8") },
            { Api.walkieEstado(null, 0, 0.0, null) },
        ).forEach { llamada ->
            val e = errorDe(llamada)
            assertEquals("Sin conexión con el servidor. Revisa tu red.", e.message)
            assertEquals(0, (e as ErrorApi).codigo)
        }
    }

    @Test
    fun error422ConDetalleEnArregloMuestraElPrimero() {
        // A blank user and empty password produce a 422 whose detail is an array; only its first
        // message is shown.
        val e = errorDe { Api.entrar(" ", "") } as ErrorApi
        assertEquals(422, e.codigo)
        assertEquals("Campo obligatorio: username", e.message)
    }
}
