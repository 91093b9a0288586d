/*
 * Wraps the operations module's HTTP endpoints for drivers, fleet vehicles and routes. It either
 * turns server JSON into Kotlin rows or returns the raw JSONObject. Every call is a suspend
 * function that goes through Api.pedir or Api.subirArchivos. List responses are read through the
 * private lista, map2 and texto helpers: a missing array gives an empty list, and null or blank
 * strings become null. The save methods choose POST or PUT by whether the id is null.
 */
package com.quadarix.tecrisi.net

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * End-points del módulo operativo: choferes, flota (vehículos) y rutas.
 */
object ApiOperacion {

    /**
     * Fields are filled with opt* defaults, so a missing key becomes 0, false or an empty string;
     * only fotoUrl is nullable, through texto.
     */
    data class ChoferFila(
        val id: Int, val nombre: String, val telefono: String, val activo: Boolean,
        val sangre: String, val licencia: String, val vigencia: String,
        val unidad: String, val fotoUrl: String?, val tieneCuenta: Boolean,
        val avisos: List<ApiAdmin.Aviso>
    )

    /**
     * Reads the "data" array. Each entry's "alertas" array becomes avisos, and an absent one gives
     * an empty list.
     */
    suspend fun choferes(): List<ChoferFila> {
        val j = JSONObject(Api.pedir("/api/choferes/"))
        return j.lista("data") {
            ChoferFila(
                id = it.optInt("id"),
                nombre = it.optString("nombre"),
                telefono = it.optString("telefono"),
                activo = it.optBoolean("activo"),
                sangre = it.optString("tipo_sangre"),
                licencia = it.optString("licencia"),
                vigencia = it.optString("licencia_vigencia"),
                unidad = it.optString("unidad"),
                fotoUrl = it.texto("foto_url"),
                tieneCuenta = it.optBoolean("tiene_cuenta"),
                avisos = it.lista("alertas") { al -> ApiAdmin.Aviso(al.optString("nivel"), al.optString("texto")) }
            )
        }
    }

    suspend fun chofer(id: Int): JSONObject = JSONObject(Api.pedir("/api/choferes/$id"))

    suspend fun catalogosChofer(): JSONObject = JSONObject(Api.pedir("/api/choferes/catalogos"))

    /** Crea (id == null) o actualiza (PUT) al chofer. Devuelve la respuesta del servidor. */
    suspend fun guardarChofer(id: Int?, datos: JSONObject): JSONObject =
        JSONObject(if (id == null) Api.pedir("/api/choferes/", "POST", datos)
                   else Api.pedir("/api/choferes/$id", "PUT", datos))

    /**
     * A null clave is sent as an explicit JSON null, because JSONObject.put with a Kotlin null
     * would drop the key. The response is discarded.
     */
    suspend fun cuentaChofer(id: Int, login: String, clave: String?, activo: Boolean) {
        Api.pedir("/api/choferes/$id/cuenta", "PUT",
            JSONObject().put("login", login).put("clave", clave ?: JSONObject.NULL).put("activo", activo))
    }

    /**
     * The flag travels in the query string with an empty JSON body, for example activo=false gives
     * ".../estado?activo=false".
     */
    suspend fun estadoChofer(id: Int, activo: Boolean) {
        Api.pedir("/api/choferes/$id/estado?activo=$activo", "POST", JSONObject())
    }

    /**
     * The JSONArray itself is the request body, not wrapped in an object.
     */
    suspend fun contactos(id: Int, lista: JSONArray) {
        Api.pedir("/api/choferes/$id/contactos", "PUT", lista)
    }

    /**
     * campo sets both the URL segment and the file name, for example campo "licencia" uploads
     * "licencia.jpg" to .../foto/licencia.
     */
    suspend fun fotoChofer(id: Int, campo: String, imagen: ByteArray) {
        Api.subirArchivos("/api/choferes/$id/foto/$campo", "archivo", listOf("$campo.jpg" to imagen))
    }

    // --- Flota ---

    suspend fun ficha(id: Int): JSONObject = JSONObject(Api.pedir("/api/flota/vehiculos/$id"))

    /** Modelos del catálogo de flota. */
    suspend fun modelos(): List<JSONObject> =
        JSONObject(Api.pedir("/api/flota/modelos"))
            .lista("data") { it }

    /**
     * Create and update use /api/vehiculos/registro, while ficha and fotoVehiculo use
     * /api/flota/vehiculos.
     */
    suspend fun guardarVehiculo(id: Int?, datos: JSONObject): JSONObject =
        JSONObject(if (id == null) Api.pedir("/api/vehiculos/registro", "POST", datos)
                   else Api.pedir("/api/vehiculos/registro/$id", "PUT", datos))

    suspend fun fotoVehiculo(id: Int, imagen: ByteArray) {
        Api.subirArchivos("/api/flota/vehiculos/$id/foto", "archivo", listOf("unidad.jpg" to imagen))
    }

    // --- Rutas ---

    data class RutaFila(
        val id: Int, val nombre: String, val operador: String, val operadorId: Int,
        val unidad: String?, val distancia: Double, val estado: String, val fecha: String, val paradas: Int,
        val serviciosHechos: Int
    )

    /**
     * Maps English server keys to Spanish fields. distancia defaults to 0.0 when absent; unidad
     * becomes null when null or blank.
     */
    suspend fun rutas(): List<RutaFila> {
        val j = JSONObject(Api.pedir("/api/rutas/ops/list"))
        return j.lista("data") {
            RutaFila(
                id = it.optInt("id"), nombre = it.optString("name"),
                operador = it.optString("operator"), operadorId = it.optInt("operator_id"),
                unidad = it.texto("unidad"), distancia = it.optDouble("distancia_km", 0.0),
                estado = it.optString("status"), fecha = it.optString("route_date"),
                paradas = it.optInt("stops_count"), serviciosHechos = it.optInt("stops_completed")
            )
        }
    }

    /** Plan completo de una ruta. */
    suspend fun plan(id: Int): JSONObject = JSONObject(Api.pedir("/api/rutas/ops/$id/plan"))

    data class Operador(val idUsuario: Int, val nombre: String, val unidad: String?)
    data class Lugar(val nombre: String, val lat: Double, val lng: Double)

    /**
     * This endpoint answers with a top-level array rather than an object with "data", so it is
     * parsed as a JSONArray directly.
     */
    suspend fun operadores(): List<Operador> =
        JSONArray(Api.pedir("/api/rutas/ops/choferes")).let { arreglo ->
            (0 until arreglo.length()).map { i ->
                val obj = arreglo.getJSONObject(i)
                Operador(obj.optInt("idusuario"), obj.optString("nombre"), obj.texto("unidad"))
            }
        }

    suspend fun lugares(q: String): List<Lugar> {
        // The query is URL-encoded as UTF-8, so "centro norte" is sent as "centro+norte".
        val j = JSONObject(Api.pedir("/api/rutas/lugares?q=${URLEncoder.encode(q, "UTF-8")}"))
        return j.lista("lugares") {
            // optDouble without a default yields NaN for a missing coordinate.
            Lugar(it.optString("nombre"), it.optDouble("lat"), it.optDouble("lng"))
        }
    }

    /** Crea (id == null) o actualiza el plan de una ruta. */
    suspend fun guardarRuta(id: Int?, datos: JSONObject) {
        // Unlike the driver and vehicle saves, this discards the server response.
        if (id == null) Api.pedir("/api/rutas/ops/create", "POST", datos)
        else Api.pedir("/api/rutas/ops/$id/plan", "PUT", datos)
    }

    suspend fun borrarRuta(id: Int) {
        Api.pedir("/api/rutas/ops/$id", "DELETE")
    }

    /**
     * A null array gives an empty list. Otherwise each element is read with getJSONObject, which
     * throws on a non-object entry.
     */
    private fun <T> JSONArray?.map2(f: (JSONObject) -> T): List<T> {
        if (this == null) return emptyList()
        return (0 until length()).map { f(getJSONObject(it)) }
    }

    /**
     * optJSONArray returns null for a missing or non-array key, and map2 turns that into an empty
     * list.
     */
    private fun <T> JSONObject.lista(key: String, f: (JSONObject) -> T): List<T> =
        optJSONArray(key).map2(f)

    /**
     * isNull is checked first because optString on a JSON null yields the text "null". Blank
     * values also map to null, so "  " gives null and "a.jpg" stays "a.jpg".
     */
    private fun JSONObject.texto(k: String): String? =
        if (isNull(k)) null else optString(k).ifBlank { null }
}
