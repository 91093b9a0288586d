/*
 * Servidor de reemplazo, área de vehículos (sección J): ficha de un vehículo, catálogo de modelos, alta y
 * edición, y su foto. La lista de la flota (/api/flota/unidades, G2), que la pantalla de vehículos lee, la da Flota.kt.
 * Todo sobre "vehiculos" de la semilla, la misma colección que usan telemetría, rutas y la unidad del chofer:
 * un vehículo dado de alta sale en la lista y el chofer lo puede tomar.
 */
package servidor

import org.json.JSONArray
import org.json.JSONObject

fun Servidor.vehiculos() {
    ruta("GET", "/api/flota/vehiculos/{id}") {
        val v = vehiculo(entero())
        JSONObject(v.toString()).put("chofer", choferDe(v)?.optString("nombre") ?: JSONObject.NULL)
    }

    ruta("GET", "/api/flota/modelos") { JSONObject().put("data", lista("modelos")) }

    ruta("POST", "/api/vehiculos/registro") {
        val v = JSONObject().put("id", nuevoId("vehiculos")).put("foto_url", JSONObject.NULL)
            .put("chofer_id", JSONObject.NULL).put("estado", "disponible").put("km_hoy", 0).put("obd", false)
        registrar(v, json())
        lista("vehiculos").put(v)
        JSONObject().put("id", v.getInt("id"))
    }

    ruta("PUT", "/api/vehiculos/registro/{id}") {
        val v = vehiculo(entero())
        registrar(v, json())
        JSONObject().put("id", v.getInt("id"))
    }

    ruta("POST", "/api/flota/vehiculos/{id}/foto") {
        val v = vehiculo(entero())
        val foto = parte("archivos")?.takeIf { it.datos.isNotEmpty() } ?: falla(422, "Falta la foto")
        val url = guardarArchivo("/archivos/vehiculos/${v.getInt("id")}/unidad-${System.nanoTime()}.jpg",
            foto.datos, "image/jpeg")
        v.put("foto_url", url)
        JSONObject().put("foto_url", url)
    }
}

private fun Peticion.vehiculo(id: Int): JSONObject =
    servidor.buscar("vehiculos", id) ?: falla(404, "No existe el vehículo $id")

private fun Peticion.choferDe(v: JSONObject): JSONObject? =
    if (v.isNull("chofer_id")) null else servidor.buscar("choferes", v.getInt("chofer_id"))

/** Pone en [v] lo que manda el formulario; marca, modelo y ficha técnica salen del modelo del catálogo. */
private fun Peticion.registrar(v: JSONObject, b: JSONObject) {
    requeridos(b, "placas", "modelo_id")
    val placas = b.getString("placas").trim().uppercase()
    if (servidor.lista("vehiculos").objetos().any { it !== v && it.optString("placas") == placas })
        falla(409, "Ya hay un vehículo con las placas $placas")
    val m = servidor.buscar("modelos", b.optInt("modelo_id", -1)) ?: falla(422, "No existe el modelo")
    fun texto(k: String): Any = b.optString(k).trim().ifEmpty { null } ?: JSONObject.NULL
    v.put("placas", placas).put("modelo_id", m.getInt("id"))
        .put("marca", m.getString("marca")).put("modelo", m.getString("modelo"))
        .put("anio", texto("anio")).put("color", texto("color")).put("serie", texto("serie"))
        .put("descripcion", listOf(m.getString("marca"), m.getString("modelo"), b.optString("anio").trim())
            .filter { it.isNotEmpty() }.joinToString(" "))
        .put("ficha", m.copia("tipo", "combustible", "tanque_l", "rendimiento_km_l"))
}
