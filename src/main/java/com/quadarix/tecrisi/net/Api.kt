package com.quadarix.tecrisi.net

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.webkit.CookieManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Llamada a la API. Toda operación lanza [ErrorApi] en fallos de red o del servidor.
 */
object Api {

    /** Token; se conserva cifrado entre aperturas (en el Keystore del dispositivo). */
    var token: String? = null
        private set
    var nombre: String? = null
        private set

    /** Id del usuario para el walkie. */
    var usuarioId: Int? = null

    /** Perfil del usuario. */
    var perfil: String = "Chofer"
        private set

    /** Aviso a mostrar en la pantalla de acceso. */
    var aviso: String? = null

    private const val PREFS = "tecrisi_sesion"
    private var prefs: SharedPreferences? = null
    private var iniciada = false

    // Datos del equipo: Android ID y modelo
    private var equipo: String = ""
    private var nombreEquipo: String = ""

    /** Código de empresa actual. */
    var empresa: String = ""
        private set
    private var prefsEmpresa: SharedPreferences? = null

    /**
     * A session exists only while a token is held. nombre and perfil do not count toward it.
     */
    val conSesion: Boolean get() = token != null

    /** Recuerda el código de empresa elegido (se mantiene de una apertura a otra). */
    fun fijarEmpresa(valor: String) {
        // The value is lowercased and trimmed, then anything but ASCII letters, digits and '-' is
        // dropped, up to 30 chars. For example, "  Mi Empresa_1 " becomes "miempresa1". An empty
        // result means no X-Empresa header is sent.
        empresa = valor.trim().lowercase()
            .filter { it in 'a'..'z' || it in '0'..'9' || it == '-' }
            .take(30)
        prefsEmpresa?.edit()?.putString("empresa", empresa)?.apply()
    }

    /** Lee la empresa guardada, el Android ID y el modelo del equipo. */
    private fun conocerEquipo(c: Context) {
        prefsEmpresa = c.getSharedPreferences("sinisterapp_empresa", Context.MODE_PRIVATE)
        empresa = prefsEmpresa?.getString("empresa", "") ?: ""
        equipo = runCatching {
            Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty().ifBlank { "sin-id" }
        // Only printable ASCII (0x20–0x7E) is kept, because header values must be ASCII. The
        // result is capped at 100 chars.
        nombreEquipo = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
            .replaceFirstChar { it.uppercase() }
            .filter { it.code in 0x20..0x7E }.take(100)
    }

    /** Toma el token guardado (almacenamiento cifrado) al abrir la app. */
    fun iniciar(c: Context) {
        // conocerEquipo runs before the iniciada guard, so every call re-reads the saved company,
        // Android ID and model, even when the session was already loaded.
        conocerEquipo(c)  // la empresa y el equipo se conocen antes que nada
        if (iniciada) return
        iniciada = true
        // If the Keystore key or the encrypted file cannot be opened, prefs stays null. Every
        // later prefs?. call is then skipped, so the session lives only in memory and is gone
        // after a restart.
        prefs = runCatching {
            val maestra = MasterKey.Builder(c)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                c, PREFS, maestra,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }.getOrNull()
        // Borra la sesión guardada sin cifrar.
        c.getSharedPreferences("tecrisi_sesion_simple", Context.MODE_PRIVATE).edit().clear().apply()
        token = prefs?.getString("token", null)
        nombre = prefs?.getString("nombre", null)
        // getInt returns 0 when the key is absent, and takeIf turns 0 or a negative value into
        // null, so an unset id reads as "no walkie user".
        usuarioId = prefs?.getInt("usuario_id", 0)?.takeIf { it > 0 }
        perfil = prefs?.getString("perfil", "Chofer") ?: "Chofer"
    }

    fun cerrarSesion() {
        // Memory is cleared at once. The prefs clear is applied asynchronously.
        token = null; nombre = null; usuarioId = null; perfil = "Chofer"
        prefs?.edit()?.clear()?.apply()
        // Cierra también la sesión web
        Handler(Looper.getMainLooper()).post {
            runCatching {
                CookieManager.getInstance().removeAllCookies(null)
            }
        }
    }

    /** Dirección del servidor; la propiedad tecrisi.servidor la cambia (pruebas y arranque local). */
    var servidor: String = System.getProperty("tecrisi.servidor") ?: "https://servidor.example"

    /** Prepara una petición con los encabezados comunes; opcionalmente JSON. */
    internal fun conexion(ruta: String, metodo: String, tipo: String? = null): HttpURLConnection =
        (URL(servidor + ruta).openConnection() as HttpURLConnection).apply {
            requestMethod = metodo
            // Timeouts are in milliseconds: 15 s to connect and 30 s to read. A response slower
            // than 30 s, including a long poll, surfaces as the "Sin conexión" error.
            connectTimeout = 15000
            readTimeout = 30000
            setRequestProperty("Accept", "application/json")
            // Empresa elegida
            if (empresa.isNotEmpty()) setRequestProperty("X-Empresa", empresa)
            // Encabezados del dispositivo.
            if (equipo.isNotEmpty()) {
                setRequestProperty("X-Dispositivo", "android:$equipo")
                setRequestProperty("X-Dispositivo-Nombre", nombreEquipo)
            }
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (tipo != null) { setRequestProperty("Content-Type", tipo); doOutput = true }
        }

    /** Lee la respuesta; un 401 cierra la sesión y lanza [SesionVencidaException]. */
    internal fun leer(c: HttpURLConnection): ByteArray {
        // Reading responseCode sends the request. For JSON requests, pedir has already written the
        // body before this call.
        val codigo = c.responseCode
        // Error bodies come from errorStream, which may be null. An absent body becomes an empty
        // array, so the JSON parsing below fails and falls back to the generic message.
        val cuerpo = (if (codigo in 200..299) c.inputStream else c.errorStream)
            ?.use { it.readBytes() } ?: ByteArray(0)
        if (codigo == 401) {
            // Si había una sesión, guarda como aviso el "detail" del servidor y la cierra.
            if (token != null) {
                val d = runCatching { JSONObject(String(cuerpo)).optString("detail") }.getOrNull()
                // The generic "Inicia sesión" detail is dropped so the login screen does not show
                // a redundant notice.
                aviso = if (d.isNullOrBlank() || d == "Inicia sesión") null else d
                cerrarSesion()
            }
            throw SesionVencidaException()
        }
        if (codigo !in 200..299) {
            val mensaje = runCatching {
                // detail may be a string or an array of objects; for an array only the first
                // element's msg is used. For example, {"detail":[{"msg":"campo requerido"}]} gives
                // "campo requerido". An empty array or non-JSON body throws inside runCatching and
                // yields "Error 422 del servidor" for a 422.
                when (val d = JSONObject(String(cuerpo)).opt("detail")) {
                    is JSONArray -> d.getJSONObject(0).optString("msg")
                    null -> null
                    else -> d.toString()
                }
            }.getOrNull() ?: "Error $codigo del servidor"
            throw ErrorApi(codigo, mensaje)
        }
        return cuerpo
    }

    /** Realiza una petición con cuerpo JSON y devuelve la respuesta como texto. */
    internal suspend fun pedir(ruta: String, metodo: String = "GET", cuerpo: Any? = null): String =
        withContext(Dispatchers.IO) {
            try {
                // The JSON Content-Type is set even for GET; doOutput and the body only when
                // cuerpo is not null, since Android turns a GET with doOutput into a POST.
                val c = conexion(ruta, metodo, "application/json")
                c.doOutput = cuerpo != null
                // "$cuerpo" uses toString(), which for a JSONObject is its compact JSON text.
                if (cuerpo != null) c.outputStream.use { it.write("$cuerpo".toByteArray()) }
                String(leer(c))
            } catch (e: SesionVencidaException) {
                // En la pantalla de acceso un 401 es un error normal (clave incorrecta),
                // no una sesión cerrada que deba avisarse.
                if (ruta == "/api/app/login") throw ErrorApi(401, "Usuario o contraseña incorrectos")
                // Outside the login route the exception is rethrown as is, so callers can tell an
                // expired session apart from other errors.
                throw e
            } catch (e: ErrorApi) {
                // ErrorApi passes through unchanged so the server's message is not replaced by the
                // network message below.
                throw e
            } catch (e: Exception) {
                // Any other failure (timeout, DNS, I/O) is reported with code 0.
                throw ErrorApi(0, "Sin conexión con el servidor. Revisa tu red.")
            }
        }

    /** Descarga binaria. */
    suspend fun bytes(ruta: String): ByteArray = withContext(Dispatchers.IO) {
        try { leer(conexion(ruta, "GET")) }
        catch (e: ErrorApi) { throw e }
        catch (e: Exception) { throw ErrorApi(0, "Sin conexión con el servidor. Revisa tu red.") }
    }

    /** Acceso al servidor. Guarda el token en el almacenamiento cifrado si todo sale bien. */
    suspend fun entrar(usuario: String, clave: String) {
        // This mirrors the login mapping in pedir, so a 401 here always reaches the user as wrong
        // credentials, never as an expired session.
        val cuerpo = try {
            pedir("/api/app/login", "POST",
                JSONObject().put("username", usuario).put("password", clave))
        } catch (e: SesionVencidaException) {
            throw ErrorApi(401, "Usuario o contraseña incorrectos")
        }
        val r = JSONObject(cuerpo)
        // getString throws if "token" is missing. Nothing is assigned or saved in that case, and
        // the JSONException propagates without being wrapped in ErrorApi.
        token = r.getString("token")
        nombre = r.optString("nombre")
        // The "Chofer" default applies only when the key is absent; an explicit empty string is
        // kept.
        perfil = r.optString("perfil", "Chofer")
        prefs?.edit()
            ?.putString("token", token)
            ?.putString("nombre", nombre)
            ?.putString("perfil", perfil)
            ?.apply()
    }

    /** Matriz de accesos del perfil: pestañas y módulos de administración. */
    suspend fun accesos(): Accesos {
        val r = JSONObject(pedir("/api/app/accesos"))
        perfil = r.getString("perfil")
        prefs?.edit()?.putString("perfil", perfil)?.apply()
        val modulos = r.getJSONArray("modulos")
        return Accesos(
            chofer = r.getBoolean("chofer"),
            administracion = r.getBoolean("administracion"),
            modulos = (0 until modulos.length()).map { i ->
                modulos.getJSONObject(i).let {
                    ModuloAdmin(it.getString("grupo"), it.getString("titulo"), it.getString("ruta"))
                }
            },
        )
    }

    /** Datos del usuario actual. */
    suspend fun yo(): Yo {
        val c = Yo.de(JSONObject(pedir("/api/app/yo")))
        perfil = c.perfil
        prefs?.edit()?.putString("perfil", perfil)?.apply()
        // Solo se guarda un id de walkie válido
        if (c.walkieUsuarioId > 0) {
            usuarioId = c.walkieUsuarioId
            prefs?.edit()?.putInt("usuario_id", c.walkieUsuarioId)?.apply()
        }
        return c
    }

    suspend fun iniciarRuta(id: Int, odometroKm: Double?, gasolinaPct: Double?, dispositivo: String?) {
        pedir("/api/app/rutas/$id/iniciar", "POST", JSONObject()
            .put("odometro_km", odometroKm ?: JSONObject.NULL)
            .put("combustible_pct", gasolinaPct ?: JSONObject.NULL)
            .put("dispositivo", dispositivo))
    }

    suspend fun terminarRuta(id: Int, odometroKm: Double?, gasolinaPct: Double?) {
        pedir("/api/app/rutas/$id/terminar", "POST", JSONObject()
            .put("odometro_km", odometroKm ?: JSONObject.NULL)
            .put("combustible_pct", gasolinaPct ?: JSONObject.NULL))
    }

    suspend fun cargaGasolina(litros: Double?, importe: Double?) {
        pedir("/api/app/combustible", "POST", JSONObject()
            .put("litros", litros ?: JSONObject.NULL)
            .put("importe", importe ?: JSONObject.NULL))
    }

    /** Manda un lote de telemetría y devuelve la respuesta del servidor. */
    suspend fun telemetria(lote: JSONObject): JSONObject =
        JSONObject(pedir("/api/app/telemetria", "POST", lote))

    /** Recorrido de la ruta. */
    suspend fun recorridoRuta(id: Int): JSONObject =
        JSONObject(pedir("/api/app/rutas/$id/recorrido"))

    /** Marca una fase operativa desde la app. */
    suspend fun marcarFase(id: Int, fase: String, lat: Double?, lng: Double?): JSONObject =
        JSONObject(pedir("/api/app/rutas/$id/fase", "POST", JSONObject()
            .put("fase", fase)
            .put("lat", lat ?: JSONObject.NULL)
            .put("lng", lng ?: JSONObject.NULL)))

    suspend fun licencia(): JSONObject = JSONObject(pedir("/api/app/licencia"))

    suspend fun versiones(): JSONObject = JSONObject(pedir("/api/app/versiones"))

    /** Navegación de la ruta desde la posición actual. */
    suspend fun navegacionRuta(id: Int, lat: Double?, lng: Double?): JSONObject =
        JSONObject(pedir("/api/app/rutas/$id/navegacion", "POST", JSONObject()
            .put("lat", lat ?: JSONObject.NULL)
            .put("lng", lng ?: JSONObject.NULL)))

    /** Cambia el estado de una parada de la ruta. */
    suspend fun avanzarParada(ruta: Int, parada: Int, estado: String) {
        pedir("/api/app/rutas/$ruta/paradas/$parada", "POST", JSONObject().put("estado", estado))
    }

    suspend fun guardarLicencia(datos: JSONObject) {
        pedir("/api/app/licencia", "PUT", datos)
    }

    /** Manda el texto leído de una licencia y devuelve los datos extraídos. */
    suspend fun leerLicencia(texto: String): JSONObject =
        JSONObject(pedir("/api/app/licencia/leer", "POST", JSONObject().put("texto", texto)))

    /** Rutas disponibles para supervisión. */
    suspend fun rutasSupervision(): JSONObject = JSONObject(pedir("/api/app/supervision/rutas"))

    suspend fun iniciarSupervision(referencia: Int?) {
        pedir("/api/app/supervision/iniciar", "POST",
            JSONObject().put("referencia_id", referencia ?: JSONObject.NULL))
    }

    /** Manda a la empresa la fecha real de la licencia + los datos originales (multipart). */
    suspend fun solicitarVigencia(fecha: String, motivo: String?, datos: ByteArray?): ByteArray =
        withContext(Dispatchers.IO) {
            // The boundary is derived from the current time. Parts must not contain the line "--"
            // + limite, or the server would split them there.
            val limite = "tecrisi${System.currentTimeMillis()}"
            try {
                val c = (conexion("/api/app/licencia/solicitar-vigencia", "POST")
                    .apply { setRequestProperty("Content-Type", "multipart/form-data; boundary=$limite"); doOutput = true })
                DataOutputStream(c.outputStream).use { out ->
                    fun campo(nombre: String, valor: String) {
                        // Each part is the delimiter line, a Content-Disposition header, a blank line,
                        // the value and a closing CRLF.
                        out.writeBytes("--$limite\r\nContent-Disposition: form-data; name=\"$nombre\"\r\n\r\n$valor\r\n")
                    }
                    campo("fecha_real", fecha)
                    campo("motivo", motivo ?: "")
                    if (datos != null) {
                        out.writeBytes("--$limite\r\nContent-Disposition: form-data; name=\"imagen\"; " +
                            "filename=\"original.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                        out.write(datos)
                        out.writeBytes("\r\n")
                    }
                    // The delimiter followed by "--" marks the end of the multipart body and must come
                    // after every part.
                    out.writeBytes("--$limite--\r\n")
                }
                leer(c)
            } catch (e: ErrorApi) { throw e }
            catch (e: Exception) { throw ErrorApi(0, "Sin conexión con el servidor. Revisa tu red.") }
        }

    suspend fun unidades(): JSONObject = JSONObject(pedir("/api/app/unidades"))

    suspend fun asignarUnidad(id: Int) {
        pedir("/api/app/unidad", "POST", JSONObject().put("vehiculo_id", id))
    }

    /** Sube la foto del frente o reverso de la licencia. */
    suspend fun subirLicencia(lado: String, datos: ByteArray): ByteArray =
        withContext(Dispatchers.IO) {
            val limite = "tecrisi${System.currentTimeMillis()}"
            try {
                val c = (conexion("/api/app/licencia/imagen?lado=$lado", "POST")
                    .apply {
                        setRequestProperty("Content-Type", "multipart/form-data; boundary=$limite"); doOutput = true
                    })
                DataOutputStream(c.outputStream).use { out ->
                    out.writeBytes(
                        "--$limite\r\nContent-Disposition: form-data; name=\"imagen\"; " +
                            "filename=\"licencia.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n",
                    )
                    out.write(datos)
                    out.writeBytes("\r\n--$limite--\r\n")
                }
                leer(c)
            } catch (e: ErrorApi) { throw e }
            catch (e: Exception) { throw ErrorApi(0, "Sin conexión con el servidor. Revisa tu red.") }
        }

    /** Sube archivos al formulario guiado y devuelve la respuesta como texto. */
    internal suspend fun subirArchivos(ruta: String, campo: String,
                                       archivos: List<Pair<String, ByteArray>>): String =
        withContext(Dispatchers.IO) {
            val limite = "sinister${System.currentTimeMillis()}"
            try {
                val c = (conexion("$ruta?campo=$campo", "POST")
                    .apply {
                        setRequestProperty("Content-Type", "multipart/form-data; boundary=$limite"); doOutput = true
                    })
                DataOutputStream(c.outputStream).use { out ->
                    archivos.forEach { (nombre, datos) ->
                        out.writeBytes(
                            "--$limite\r\nContent-Disposition: form-data; name=\"archivos\"; " +
                                "filename=\"$nombre\"\r\nContent-Type: application/octet-stream\r\n\r\n",
                        )
                        out.write(datos)
                        out.writeBytes("\r\n")
                    }
                    out.writeBytes("--$limite--\r\n")
                }
                String(leer(c))
            } catch (e: SesionVencidaException) { throw e }
            catch (e: IOException) { throw ErrorApi(0, "Sin conexión con el servidor. Revisa tu red.") }
        }

    // ── Walkie de voz ────────────────────────────────────────────

    /**
     * Estado de conversación (long-poll) o una simple consulta (esperar=0).
     * [despues]: devolver solo mensajes más recientes que este id.
     */
    suspend fun walkieEstado(despues: Int?, esperar: Int, cambio: Double,
                             dispositivo: String?): EstadoWalkie {
        // esperar=0 turns the long poll into a plain query.
        val args = "esperar=$esperar&cambio=$cambio&dispositivo=" +
            URLEncoder.encode(dispositivo ?: "", "UTF-8")
        val ruta = "/api/walkie/mensajes?$args" +
            (despues?.let { "&despues=$it" } ?: "")
        return EstadoWalkie.de(JSONObject(pedir(ruta)))
    }

    suspend fun walkieHablando(para: Int?, hablando: Boolean, dispositivo: String?) {
        pedir("/api/walkie/hablando", "POST", JSONObject()
            .put("hablando", hablando)
            .put("para", para ?: JSONObject.NULL)
            .put("dispositivo", dispositivo))
    }

    /** Manda una alerta al destinatario. */
    suspend fun walkieAlerta(para: Int?, dispositivo: String?) {
        pedir("/api/walkie/alerta", "POST", JSONObject()
            .put("para", para ?: JSONObject.NULL)
            .put("dispositivo", dispositivo))
    }

    /** Manda un mensaje de voz y devuelve la respuesta del servidor. */
    suspend fun walkieEnviar(audio: ByteArray, para: Int?, duracionMs: Long,
                             dispositivo: String?): ByteArray = withContext(Dispatchers.IO) {
        val limite = "wk${System.currentTimeMillis()}"
        try {
            val c = (conexion("/api/walkie/mensajes", "POST")
                .apply { setRequestProperty("Content-Type", "multipart/form-data; boundary=$limite"); doOutput = true })
            DataOutputStream(c.outputStream).use { out ->
                fun campo(nombre: String, valor: String) {
                    out.writeBytes("--$limite\r\nContent-Disposition: form-data; name=\"$nombre\"\r\n\r\n$valor\r\n")
                }
                // A null recipient is sent as 0.
                campo("para", "${para ?: 0}")
                campo("duracion_ms", "$duracionMs")
                campo("dispositivo", dispositivo ?: "")
                out.writeBytes("--$limite\r\nContent-Disposition: form-data; name=\"audio\"; " +
                    "filename=\"mensaje.m4a\"\r\nContent-Type: audio/mp4\r\n\r\n")
                out.write(audio)
                out.writeBytes("\r\n--$limite--\r\n")
            }
            leer(c)
        } catch (e: ErrorApi) { throw e }
        catch (e: Exception) { throw ErrorApi(0, "Sin conexión con el servidor. Revisa tu red.") }
    }

    /** Descarga el audio de un mensaje a través del servidor. */
    suspend fun walkieAudio(id: Int): ByteArray = bytes("/api/walkie/mensajes/$id/audio")
}
