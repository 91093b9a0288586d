/*
 * Servidor de reemplazo: hace las veces del servidor de la empresa (https://servidor.example), que aquí no se tiene.
 * Servidor HTTP del JDK (com.sun.net.httpserver) con los datos en memoria, cargados al arrancar de semilla.json.
 * Hace el trabajo de verdad con lo que manda la app: entrada con usuario y clave, token Bearer en cada llamada,
 * errores como {"detail": ...}, escrituras que cambian lo que se lee después y archivos que se guardan y se
 * sirven por su ruta relativa. Cada área registra sus llamadas en su propio archivo (ver registrarAreas).
 * Arranque solo: java -cp ... servidor.ServidorKt 8080 (ver README.md).
 */
package servidor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

/** Error HTTP: se responde [estado] con {"detail": detalle} (texto o arreglo al estilo 422). */
class ErrorHttp(val estado: Int, val detalle: Any) : Exception(detalle.toString())

/** Corta la llamada con un error HTTP. */
fun falla(estado: Int, detalle: Any): Nothing = throw ErrorHttp(estado, detalle)

/** Respuesta ya armada: estado, tipo y bytes. */
class Respuesta(val estado: Int, val tipo: String, val datos: ByteArray)

fun json(cuerpo: Any, estado: Int = 200) =
    Respuesta(estado, "application/json; charset=utf-8", cuerpo.toString().toByteArray())

fun bytes(datos: ByteArray, tipo: String, estado: Int = 200) = Respuesta(estado, tipo, datos)

/** Parte de un multipart; los textos llegan en Latin-1 (la app escribe un byte por carácter). */
class Parte(val nombre: String, val archivo: String?, val tipo: String?, val datos: ByteArray) {
    val texto: String get() = String(datos, Charsets.ISO_8859_1)
}

/** Archivo guardado en memoria. */
class Archivo(val tipo: String, val datos: ByteArray)

/** Objetos de un arreglo JSON. */
fun JSONArray.objetos(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/** Copia de las [claves] que el objeto tiene (los null incluidos). */
fun JSONObject.copia(vararg claves: String): JSONObject =
    JSONObject().also { c -> claves.filter { has(it) }.forEach { c.put(it, get(it)) } }

fun hoy(): String = LocalDate.now().toString()
fun ahora(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

/** Una petición ya ruteada: método, ruta, parámetros, cuerpo y usuario que la hace. */
class Peticion(
    val servidor: Servidor,
    private val ex: HttpExchange,
    val metodo: String,
    val ruta: String,
    private val parametros: Map<String, String>,
    val cuerpo: ByteArray,
    private val usuarioToken: JSONObject?,
) {
    /** Parámetros de la consulta (?a=b), ya decodificados. */
    val consulta: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { par ->
            val (k, v) = (par.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    /** Usuario dueño del token (registro de "usuarios" en la semilla). */
    val usuario: JSONObject get() = usuarioToken ?: falla(401, "Inicia sesión")

    val datos: JSONObject get() = servidor.datos

    fun encabezado(nombre: String): String? = ex.requestHeaders.getFirst(nombre)

    /** Segmento {nombre} de la ruta. */
    fun parametro(nombre: String): String = parametros.getValue(nombre)

    /** Segmento {nombre} como entero; si no lo es, 422 como lo daría el servidor real. */
    fun entero(nombre: String = "id"): Int = parametro(nombre).toIntOrNull()
        ?: falla(422, invalido("path", nombre, "El valor debe ser un número entero"))

    /** Cuerpo JSON como objeto ({} si viene vacío). */
    fun json(): JSONObject = if (cuerpo.isEmpty()) JSONObject() else
        runCatching { JSONObject(String(cuerpo, Charsets.UTF_8)) }.getOrNull()
            ?: falla(422, invalido("body", null, "JSON inválido"))

    /** Cuerpo JSON como arreglo. */
    fun arreglo(): JSONArray = runCatching { JSONArray(String(cuerpo, Charsets.UTF_8)) }.getOrNull()
        ?: falla(422, invalido("body", null, "Se esperaba una lista"))

    /** Revisa que el cuerpo traiga estos campos con valor; si no, 422 con un error por campo. */
    fun requeridos(cuerpo: JSONObject, vararg campos: String) {
        val faltan = JSONArray()
        campos.filter { cuerpo.isNull(it) || cuerpo.opt(it).toString().isBlank() }
            .forEach { faltan.put(invalido("body", it, "Campo obligatorio: $it").getJSONObject(0)) }
        if (faltan.length() > 0) falla(422, faltan)
    }

    /** Partes de un multipart/form-data. */
    val partes: List<Parte> by lazy {
        val tipo = encabezado("Content-Type") ?: ""
        val limite = tipo.substringAfter("boundary=", "").trim('"')
        if (!tipo.startsWith("multipart/form-data") || limite.isEmpty())
            falla(422, invalido("body", null, "Se esperaba multipart/form-data"))
        partir(cuerpo, limite)
    }

    fun parte(nombre: String): Parte? = partes.firstOrNull { it.nombre == nombre }

    /** Espera (sin tomar los datos) hasta que [listo] se cumpla o pasen [ms]; para las consultas largas. */
    fun esperar(ms: Long, listo: () -> Boolean): Boolean = servidor.esperar(ms, listo)
}

private fun invalido(lugar: String, campo: String?, msg: String) = JSONArray().put(
    JSONObject().put("loc", JSONArray().put(lugar).apply { if (campo != null) put(campo) })
        .put("msg", msg).put("type", "value_error"))

/** Separa el cuerpo multipart en partes. */
private fun partir(cuerpo: ByteArray, limite: String): List<Parte> {
    val texto = String(cuerpo, Charsets.ISO_8859_1)  // un byte por carácter: los índices coinciden
    val partes = mutableListOf<Parte>()
    var i = texto.indexOf("--$limite")
    while (i >= 0) {
        val inicio = i + limite.length + 2
        if (texto.startsWith("--", inicio)) break
        val fin = texto.indexOf("\r\n--$limite", inicio).takeIf { it >= 0 } ?: break
        val bloque = inicio + 2  // salta el CRLF tras el delimitador
        val sep = texto.indexOf("\r\n\r\n", bloque).takeIf { it in bloque until fin } ?: break
        val cabeceras = texto.substring(bloque, sep).split("\r\n")
        val disp = cabeceras.firstOrNull { it.startsWith("Content-Disposition", true) } ?: ""
        fun atributo(n: String) = Regex("""$n="([^"]*)"""").find(disp)?.groupValues?.get(1)
        val tipo = cabeceras.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
        partes += Parte(atributo("name") ?: "", atributo("filename"), tipo, cuerpo.copyOfRange(sep + 4, fin))
        i = fin + 2
    }
    return partes
}

private class Ruta(val metodo: String, val segmentos: List<String>, val publica: Boolean,
                   val manejar: Peticion.() -> Any?) {
    /** Literales antes que {id}: se compara por esta clave, mayor gana. */
    val prioridad = segmentos.joinToString("") { if (it.startsWith("{")) "0" else "1" }

    fun parametros(partes: List<String>): Map<String, String>? {
        if (partes.size != segmentos.size) return null
        val p = mutableMapOf<String, String>()
        segmentos.zip(partes).forEach { (s, v) ->
            if (s.startsWith("{")) p[s.trim('{', '}')] = v else if (s != v) return null
        }
        return p
    }
}

private fun segmentos(ruta: String) = ruta.split('/').filter { it.isNotEmpty() }

class Servidor(private val puertoPedido: Int = 0) {
    /** Datos en memoria: la semilla tal cual, que las llamadas leen y cambian. */
    val datos: JSONObject = JSONObject(
        Servidor::class.java.getResourceAsStream("/semilla.json")!!.use { String(it.readBytes(), Charsets.UTF_8) })

    /** Tokens emitidos → id del usuario. Un reinicio los olvida. */
    val sesiones = ConcurrentHashMap<String, Int>()

    /** Archivos servidos por su ruta relativa (/archivos/...). */
    val archivos = ConcurrentHashMap<String, Archivo>()

    private val rutas = mutableListOf<Ruta>()
    private val cerrojo = ReentrantLock()
    private val cambio = cerrojo.newCondition()
    private var http: HttpServer? = null
    private var hilos: ExecutorService? = null

    val puerto: Int get() = http!!.address.port

    /** Para pruebas: una petición cuya dirección cumple esto espera (sin el cerrojo) hasta que deje de cumplirlo. */
    @Volatile var retener: (String) -> Boolean = { false }

    init {
        // Los archivos de la semilla se sirven todos con la imagen de muestra.
        val muestra = Base64.getDecoder().decode(datos.optString("imagen_muestra"))
        lista("archivos").let { a -> (0 until a.length()).forEach { guardarArchivo(a.getString(it), muestra) } }
        registrarAreas()
    }

    /** Las llamadas de cada área, una línea por área (cada una en stubs/servidor/<Area>.kt). */
    private fun registrarAreas() {
        sesion()
        choferes()
        siniestros()
        verificacion()
        rutasAdmin()
        telemetria()
        actualizaciones()
        mapaRuta()
        walkie()
        licencia()
        flota()
        vehiculos()
        inicio()
        admin()
    }

    /** Registra una llamada: método y ruta con segmentos {nombre}; sin [publica] pide token. */
    fun ruta(metodo: String, patron: String, publica: Boolean = false, manejar: Peticion.() -> Any?) {
        rutas += Ruta(metodo, segmentos(patron), publica, manejar)
    }

    /** Guarda un archivo y devuelve la ruta relativa con la que la app lo pide. */
    fun guardarArchivo(ruta: String, datos: ByteArray, tipo: String = tipoDe(ruta)): String {
        archivos[ruta] = Archivo(tipo, datos)
        return ruta
    }

    /** Lista de la semilla por nombre (se crea vacía si no está). */
    fun lista(nombre: String): JSONArray =
        datos.optJSONArray(nombre) ?: JSONArray().also { datos.put(nombre, it) }

    /** Registro de la lista [nombre] cuyo [clave] vale [id]. */
    fun buscar(nombre: String, id: Int, clave: String = "id"): JSONObject? =
        lista(nombre).objetos().firstOrNull { it.optInt(clave, Int.MIN_VALUE) == id }

    /** Siguiente id libre de la lista [nombre]. */
    fun nuevoId(nombre: String, clave: String = "id"): Int =
        (lista(nombre).objetos().maxOfOrNull { it.optInt(clave) } ?: 0) + 1

    fun usuarioPorLogin(login: String): JSONObject? =
        lista("usuarios").objetos().firstOrNull { it.optString("login") == login }

    fun iniciar(): Servidor {
        hilos = Executors.newCachedThreadPool()
        http = HttpServer.create(InetSocketAddress("127.0.0.1", puertoPedido), 0).apply {
            createContext("/") { ex -> runCatching { atender(ex) }.onFailure { it.printStackTrace() }; ex.close() }
            executor = hilos
            start()
        }
        return this
    }

    fun detener() {
        http?.stop(0)
        hilos?.shutdownNow()
        hilos?.awaitTermination(2, TimeUnit.SECONDS)
    }

    internal fun esperar(ms: Long, listo: () -> Boolean): Boolean = cerrojo.withLock {
        var resta = TimeUnit.MILLISECONDS.toNanos(ms)
        while (!listo()) {
            if (resta <= 0) return false
            resta = cambio.awaitNanos(resta)
        }
        true
    }

    private fun atender(ex: HttpExchange) {
        val r = try {
            responder(ex)
        } catch (e: ErrorHttp) {
            json(JSONObject().put("detail", e.detalle), e.estado)
        } catch (e: Exception) {
            e.printStackTrace()
            json(JSONObject().put("detail", "Error interno: ${e.message}"), 500)
        }
        ex.responseHeaders.set("Content-Type", r.tipo)
        if (r.estado == 204) { ex.sendResponseHeaders(204, -1); return }
        ex.sendResponseHeaders(r.estado, if (r.datos.isEmpty()) -1 else r.datos.size.toLong())
        ex.responseBody.use { it.write(r.datos) }
    }

    private fun responder(ex: HttpExchange): Respuesta {
        val cuerpo = ex.requestBody.use { it.readBytes() }
        while (retener(ex.requestURI.toString())) Thread.sleep(20)
        // Una llamada a la vez sobre los datos; las consultas largas sueltan el cerrojo mientras esperan.
        return cerrojo.withLock { rutear(ex, cuerpo) }
    }

    private fun rutear(ex: HttpExchange, cuerpo: ByteArray): Respuesta {
        val ruta = ex.requestURI.path
        var metodo = ex.requestMethod
        val partes = segmentos(ruta)
        fun candidatas(m: String) = rutas.filter { it.metodo == m }
            .mapNotNull { r -> r.parametros(partes)?.let { r to it } }.maxByOrNull { it.first.prioridad }
        // En Android un GET con doOutput llega como POST sin cuerpo: se atiende como la lectura.
        var hallada = candidatas(metodo)
        if (metodo == "POST" && cuerpo.isEmpty()) candidatas("GET")?.let { hallada = it; metodo = "GET" }
        val usuario = encabezadoToken(ex)?.let { sesiones[it] }?.let { buscar("usuarios", it) }
        if (hallada == null) {
            val archivo = archivos[ruta]
            if (archivo != null && metodo == "GET") {
                exigir(ex, usuario)
                return bytes(archivo.datos, archivo.tipo)
            }
            if (rutas.any { it.parametros(partes) != null }) falla(405, "Method Not Allowed")
            falla(404, "Not Found")
        }
        val (r, parametros) = hallada!!
        if (!r.publica) exigir(ex, usuario)
        val p = Peticion(this, ex, metodo, ruta, parametros, cuerpo, usuario)
        val resultado = try { r.manejar(p) } finally { if (metodo != "GET") cambio.signalAll() }
        return when (resultado) {
            is Respuesta -> resultado
            is JSONObject, is JSONArray -> json(resultado)
            null, is Unit -> Respuesta(204, "application/json", ByteArray(0))
            else -> json(resultado.toString())
        }
    }

    private fun encabezadoToken(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    private fun exigir(ex: HttpExchange, usuario: JSONObject?) {
        if (encabezadoToken(ex) == null) falla(401, "Inicia sesión")
        if (usuario == null) falla(401, "Tu sesión ya no es válida; vuelve a entrar")
        if (!usuario.optBoolean("activo", true)) falla(401, "Tu cuenta está desactivada")
    }
}

fun tipoDe(ruta: String): String = when (ruta.substringAfterLast('.', "").lowercase()) {
    "png" -> "image/png"
    "jpg", "jpeg" -> "image/jpeg"
    "pdf" -> "application/pdf"
    "m4a" -> "audio/mp4"
    else -> "application/octet-stream"
}

/** Arranque solo: el puerto es el primer argumento (8080 si no se da). */
fun main(args: Array<String>) {
    val s = Servidor(args.firstOrNull()?.toInt() ?: 8080).iniciar()
    println("Servidor de reemplazo en http://127.0.0.1:${s.puerto}")
}
