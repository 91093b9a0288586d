/*
 * Servidor de reemplazo, área de rutas de la administración (sección K): lista con el avance de cada ruta,
 * plan de una ruta (con las mismas claves con que se guarda), choferes que pueden llevarla, búsqueda entre
 * los lugares guardados, alta, reprogramación y borrado de las que no han iniciado. Las rutas se guardan
 * como las de la semilla, así el chofer las ve en /api/app/yo.
 */
package servidor

import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

fun Servidor.rutasAdmin() {
    ruta("GET", "/api/rutas/ops/list") {
        val filas = lista("rutas").objetos()
            .sortedWith(compareByDescending<JSONObject> { it.optString("fecha") }.thenByDescending { it.getInt("id") })
            .map { r ->
                val paradas = r.optJSONArray("paradas")?.objetos().orEmpty()
                JSONObject().put("id", r.getInt("id")).put("name", r.getString("nombre"))
                    .put("operator", buscar("usuarios", r.optInt("usuario_id"))?.getString("nombre") ?: "")
                    .put("operator_id", r.optInt("usuario_id"))
                    .put("unidad", buscar("vehiculos", r.optInt("vehiculo_id"))?.optString("placas"))
                    .put("distancia_km", r.optDouble("distancia_km", 0.0))
                    .put("status", r.getString("estado")).put("route_date", r.getString("fecha"))
                    .put("stops_count", paradas.size)
                    .put("stops_completed", paradas.count { it.optString("estado") == "completed" })
            }
        JSONObject().put("data", JSONArray(filas))
    }

    ruta("GET", "/api/rutas/ops/{id}/plan") {
        val r = rutaDe(entero())
        JSONObject().put("name", r.getString("nombre")).put("operator_id", r.opt("usuario_id"))
            .put("route_date", r.getString("fecha"))
            .put("stops", JSONArray(r.optJSONArray("paradas")?.objetos().orEmpty().map { p ->
                JSONObject().put("customer_name", p.optString("cliente")).put("address", p.optString("direccion"))
                    .put("lat", p.opt("lat")).put("lng", p.opt("lng")).put("notes", p.opt("notas"))
            }))
    }

    ruta("GET", "/api/rutas/ops/choferes") {
        JSONArray(lista("usuarios").objetos()
            .filter { u -> u.optBoolean("activo", true) && !u.isNull("chofer_id") }
            .map { u ->
                JSONObject().put("idusuario", u.getInt("id")).put("nombre", u.getString("nombre"))
                    .put("unidad", unidadDe(u)?.optString("placas"))
            })
    }

    // Cada palabra buscada debe estar en el nombre del lugar, sin importar mayúsculas ni acentos.
    ruta("GET", "/api/rutas/lugares") {
        val palabras = palabras(consulta["q"].orEmpty())
        JSONObject().put("lugares", JSONArray(lista("lugares").objetos().filter { l ->
            val nombre = palabras(l.getString("nombre"))
            palabras.isNotEmpty() && palabras.all { p -> nombre.any { it.startsWith(p) } }
        }))
    }

    ruta("POST", "/api/rutas/ops/create") {
        val r = JSONObject().put("id", nuevoId("rutas")).put("estado", "pending").put("modo", "operativa")
            .put("fase", "ida").put("recorrido", JSONArray())
        guardarPlan(r, json())
        lista("rutas").put(r)
        JSONObject().put("id", r.getInt("id"))
    }

    ruta("PUT", "/api/rutas/ops/{id}/plan") {
        val r = rutaPendiente(entero(), "reprogramar")
        guardarPlan(r, json())
        JSONObject().put("id", r.getInt("id"))
    }

    ruta("DELETE", "/api/rutas/ops/{id}") {
        val r = rutaPendiente(entero(), "borrar")
        val todas = lista("rutas")
        todas.remove(todas.objetos().indexOf(r))
        null
    }
}

private fun Servidor.rutaDe(id: Int): JSONObject = buscar("rutas", id) ?: falla(404, "No existe la ruta $id")

/** Solo las rutas que no han iniciado se reprograman o se borran. */
private fun Servidor.rutaPendiente(id: Int, accion: String): JSONObject = rutaDe(id).also {
    if (it.getString("estado") != "pending") falla(409, "Solo se pueden $accion rutas que no han iniciado")
}

/** Unidad asignada al chofer del usuario [u]. */
private fun Servidor.unidadDe(u: JSONObject): JSONObject? =
    lista("vehiculos").objetos().firstOrNull { !u.isNull("chofer_id") && it.optInt("chofer_id", -1) == u.getInt("chofer_id") }

/** Pone en la ruta el plan que manda la app: nombre, chofer (su usuario) y su unidad, fecha y paradas. */
private fun Peticion.guardarPlan(r: JSONObject, b: JSONObject) {
    requeridos(b, "name", "operator_id", "route_date")
    val chofer = servidor.buscar("usuarios", b.optInt("operator_id"))?.takeIf { !it.isNull("chofer_id") }
        ?: falla(422, "El chofer no existe")
    val stops = b.optJSONArray("stops")?.objetos().orEmpty()
    if (stops.isEmpty()) falla(422, "La ruta necesita al menos el destino")
    if (stops.size > 20) falla(422, "Una ruta lleva a lo más 20 paradas")
    var idParada = servidor.lista("rutas").objetos().flatMap { it.optJSONArray("paradas")?.objetos().orEmpty() }
        .maxOfOrNull { it.optInt("id") } ?: 0
    r.put("nombre", b.getString("name")).put("usuario_id", chofer.getInt("id"))
        .put("vehiculo_id", servidor.unidadDe(chofer)?.getInt("id")).put("fecha", b.getString("route_date"))
        .put("paradas", JSONArray(stops.mapIndexed { i, s ->
            requeridos(s, "customer_name", "address")
            JSONObject().put("id", ++idParada).put("orden", i + 1).put("cliente", s.getString("customer_name"))
                .put("direccion", s.getString("address")).put("lat", s.opt("lat")).put("lng", s.opt("lng"))
                .put("notas", s.opt("notes")).put("estado", "pending")
        }))
}

/** Palabras en minúsculas y sin acentos. */
private fun palabras(texto: String): List<String> =
    Normalizer.normalize(texto.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
        .split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
