/*
 * Servidor de reemplazo, área del mapa de la ruta (MapaRutaScreen): el recorrido que el rastreo ha mandado
 * para la ruta, partido en ida y regreso, con su distancia y velocidades (/recorrido); las fases de llegada
 * y de regreso (/fase); y el camino desde la posición del teléfono por las paradas que faltan (/navegacion).
 * Los puntos van como [lat, lng], como los guarda la telemetría en "recorrido".
 */
package servidor

import org.json.JSONArray
import org.json.JSONObject

/** Velocidad desde la que una posición cuenta como exceso: por encima de la banda verde del mapa. */
private const val LIMITE_KMH = 80

fun Servidor.mapaRuta() {
    ruta("GET", "/api/app/rutas/{id}/recorrido") {
        val r = rutaPropia(this)
        val recorrido = r.optJSONArray("recorrido") ?: JSONArray()
        // Lo que llegó después de marcar el regreso es la vuelta.
        val corte = r.optInt("regreso_desde", recorrido.length())
        val puntos = (0 until recorrido.length()).map { recorrido.getJSONArray(it) }
        val posiciones = lista("telemetria").objetos().filter {
            it.optString("tipo") == "posicion" && !it.isNull("ruta_id") && it.getInt("ruta_id") == r.getInt("id") &&
                !it.isNull("lat") && !it.isNull("lng")
        }
        fun punto(p: JSONObject) = JSONObject().put("kmh", p.optDouble("velocidad_kmh", 0.0).toInt())
            .put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng"))
        val velocidad = JSONObject()
            .put("excesos", JSONArray(posiciones.filter { it.optDouble("velocidad_kmh", 0.0) > LIMITE_KMH }.map { punto(it) }))
        posiciones.maxByOrNull { it.optDouble("velocidad_kmh", 0.0) }?.let { velocidad.put("maxima", punto(it)) }
        JSONObject()
            .put("ida", JSONArray(puntos.take(corte)))
            .put("vuelta", JSONArray(puntos.drop(corte)))
            .put("fase", r.optString("fase", "ida"))
            .put("llegada", r.optJSONObject("llegada"))
            .put("velocidad", velocidad)
            .put("distancia_km", puntos.zipWithNext { a, b ->
                distanciaKm(a.getDouble(0), a.getDouble(1), b.getDouble(0), b.getDouble(1))
            }.sum())
    }

    ruta("POST", "/api/app/rutas/{id}/fase") {
        val r = rutaPropia(this)
        val b = json()
        val fase = r.optString("fase", "ida")
        when (b.optString("fase")) {
            "llegada" -> {
                if (fase != "ida") falla(409, "La llegada ya está registrada")
                r.put("fase", "en_destino").put("llegada", JSONObject()
                    .put("lat", b.opt("lat")).put("lng", b.opt("lng")).put("hora", ahora()))
            }
            "regreso" -> {
                if (fase != "en_destino") falla(409, "Primero marca la llegada al destino")
                r.put("fase", "regreso").put("regreso_desde", r.optJSONArray("recorrido")?.length() ?: 0)
            }
            else -> falla(422, "Fase desconocida: ${b.optString("fase")}")
        }
        JSONObject().put("fase", r.getString("fase")).put("llegada", r.optJSONObject("llegada"))
    }

    ruta("POST", "/api/app/rutas/{id}/navegacion") {
        val r = rutaPropia(this)
        val b = json()
        val faltan = r.optJSONArray("paradas")?.objetos().orEmpty()
            .filter { it.optString("estado") != "completed" }.sortedBy { it.optInt("orden") }
        val puntos = JSONArray()
        if (!b.isNull("lat") && !b.isNull("lng")) puntos.put(JSONArray().put(b.getDouble("lat")).put(b.getDouble("lng")))
        faltan.forEach { puntos.put(JSONArray().put(it.getDouble("lat")).put(it.getDouble("lng"))) }
        JSONObject().put("puntos", puntos)
            .put("paradas", JSONArray(faltan.map { it.copia("id", "orden", "cliente", "direccion", "lat", "lng", "estado") }))
    }
}

/** La ruta {id} del usuario que llama; la de otro no existe para él. */
private fun Servidor.rutaPropia(p: Peticion): JSONObject =
    buscar("rutas", p.entero("id"))?.takeIf { it.optInt("usuario_id") == p.usuario.getInt("id") }
        ?: falla(404, "No existe la ruta")
