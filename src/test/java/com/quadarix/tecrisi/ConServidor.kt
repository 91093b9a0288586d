package com.quadarix.tecrisi

import android.content.Context
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.quadarix.tecrisi.net.Api
import kotlinx.coroutines.runBlocking
import java.net.HttpURLConnection
import java.net.URL
import org.junit.rules.ExternalResource
import servidor.Servidor

/**
 * Regla de prueba: arranca el servidor de reemplazo (stubs/servidor) en 127.0.0.1 con un puerto libre,
 * apunta Api.servidor a él y lo detiene al final. Se usa con `@get:Rule val servidor = ConServidor()`
 * en una prueba con RobolectricTestRunner.
 */
class ConServidor : ExternalResource() {
    lateinit var servidor: Servidor

    override fun before() {
        servidor = Servidor().iniciar()
        Api.servidor = "http://127.0.0.1:${servidor.puerto}"
        Api.iniciar(ApplicationProvider.getApplicationContext<Context>())
        // Each test starts logged out, with no notice left over from the previous test.
        Api.cerrarSesion()
        Api.aviso = null
        // Cada prueba tiene su carpeta de datos: el FileProvider olvida las raíces de la anterior.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * The session is closed while the server still runs, and the server is stopped last.
     */
    override fun after() {
        Api.cerrarSesion()
        servidor.detener()
    }

    /** Entra con Api.entrar como el usuario [login] de la semilla (con su clave de la semilla). */
    fun entrar(login: String) = runBlocking {
        // A login missing from the seed fails here with a NullPointerException.
        Api.entrar(login, servidor.usuarioPorLogin(login)!!.getString("clave"))
    }

    /** Una consulta de otro usuario (Laura Gómez desde su tableta) con su [token]: GET sin [cuerpo], POST con él. */
    fun deOtro(ruta: String, cuerpo: ByteArray? = null, tipo: String = "application/json", token: String = ""): String {
        // This connection bypasses Api, so the other user's token never touches the app's session.
        val c = URL(Api.servidor + ruta).openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $token")
        if (cuerpo != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", tipo)
            c.outputStream.use { it.write(cuerpo) }
        }
        // A response of 400 or above makes inputStream throw an IOException, so a rejected request
        // fails the calling test.
        return c.inputStream.use { String(it.readBytes()) }
    }
}
