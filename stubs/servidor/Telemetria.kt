/*
 * Servidor de reemplazo, área de telemetría: recibe los lotes del servicio de rastreo (/api/app/telemetria).
 * Guarda cada registro en "telemetria" (una vez por _id, aunque la app lo reenvíe), pone la última posición,
 * velocidad, gasolina y odómetro en la unidad ("vehiculos"), suma el punto al "recorrido" de la ruta y
 * convierte los eventos de manejo, el pánico y la revisión de tránsito en "eventos" para la flota.
 */
package servidor

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** Nombre que ve la oficina y si es grave, por tipo de evento de la app. */
private val nombresEvento = mapOf(
    "posible_colision" to ("Posible colisión" to true),
    "panico" to ("Botón de pánico" to true),
    "revision_transito" to ("Revisión de tránsito" to true),
    "bache" to ("Bache" to false),
    "frenado_brusco" to ("Frenado brusco" to false),
    "aceleracion_brusca" to ("Aceleración brusca" to false),
    "giro_brusco" to ("Giro brusco" to false),
)

fun Servidor.telemetria() {
    ruta("POST", "/api/app/telemetria") {
        val u = usuario
        val b = json()
        val registros = b.optJSONArray("registros")?.objetos().orEmpty()
        val guardados = lista("telemetria").objetos().map { it.optString("_id") }.toMutableSet()
        val chofer = if (u.isNull("chofer_id")) null else u.getInt("chofer_id")
        val confirmados = JSONArray()
        for (r in registros) {
            val id = r.optString("_id").takeIf { it.isNotBlank() } ?: continue
            confirmados.put(JSONObject().put("_id", id))
            if (!guardados.add(id)) continue  // reenvío de un lote cuya respuesta se perdió
            val ruta = if (r.isNull("ruta_id")) null else buscar("rutas", r.getInt("ruta_id"))
                ?.takeIf { it.optInt("usuario_id") == u.getInt("id") }
            val unidad = ruta?.takeIf { !it.isNull("vehiculo_id") }?.let { buscar("vehiculos", it.getInt("vehiculo_id")) }
                ?: chofer?.let { c -> lista("vehiculos").objetos().firstOrNull { it.optInt("chofer_id") == c } }
            val ts = r.optLong("ts", System.currentTimeMillis())
            val cuando = Instant.ofEpochMilli(ts).truncatedTo(ChronoUnit.SECONDS).toString()
            lista("telemetria").put(JSONObject(r.toString())
                .put("usuario_id", u.getInt("id"))
                .put("vehiculo_id", unidad?.getInt("id"))
                .put("dispositivo", b.opt("dispositivo")))
            val conPosicion = !r.isNull("lat") && !r.isNull("lng")
            when (r.optString("tipo")) {
                "posicion" -> {
                    if (conPosicion) ruta?.let { (it.optJSONArray("recorrido") ?: JSONArray().also { a -> it.put("recorrido", a) })
                        .put(JSONArray().put(r.getDouble("lat")).put(r.getDouble("lng"))) }
                    unidad?.let { v ->
                        if (conPosicion) v.put("lat", r.getDouble("lat")).put("lng", r.getDouble("lng"))
                        v.put("velocidad_kmh", r.optDouble("velocidad_kmh", 0.0)).put("actualizado", cuando)
                        if (r.has("combustible_pct")) v.put("combustible_pct", r.getDouble("combustible_pct"))
                            .put("combustible_fuente", "obd")
                        if (r.has("odometro_km")) v.put("odometro_km", r.getDouble("odometro_km")).put("obd", true)
                    }
                }
                "evento" -> {
                    val tipo = r.optString("evento")
                    val (nombre, grave) = nombresEvento[tipo] ?: (tipo to false)
                    lista("eventos").put(JSONObject()
                        .put("id", nuevoId("eventos"))
                        .put("vehiculo_id", unidad?.getInt("id"))
                        .put("usuario_id", u.getInt("id"))
                        .put("tipo", tipo)
                        .put("nombre", if (r.has("motivo")) "$nombre: ${r.getString("motivo")}" else nombre)
                        .put("grave", grave)
                        .put("ocurrido", cuando)
                        .put("revisado", false)
                        .put("velocidad_kmh", r.optDouble("velocidad_kmh", 0.0))
                        .put("valor", r.opt("valor"))
                        .put("lat", r.opt("lat"))
                        .put("lng", r.opt("lng")))
                }
            }
        }
        val km = kmHoy(u.getInt("id"))
        lista("vehiculos").objetos().firstOrNull { v -> chofer != null && v.optInt("chofer_id") == chofer }
            ?.put("km_hoy", km)
        JSONObject().put("registros", confirmados).put("km_hoy", km)
    }
}

/** Km de hoy del usuario: por el odómetro si el OBD lo dio, si no por la distancia entre sus posiciones. */
private fun Servidor.kmHoy(usuario: Int): Double {
    val hoy = hoy()
    val posiciones = lista("telemetria").objetos().filter {
        it.optInt("usuario_id") == usuario && it.optString("tipo") == "posicion" &&
            Instant.ofEpochMilli(it.optLong("ts")).atZone(ZoneId.systemDefault()).toLocalDate().toString() == hoy
    }.sortedBy { it.optLong("ts") }
    val odometro = posiciones.filter { it.has("odometro_km") }.map { it.getDouble("odometro_km") }
    if (odometro.size >= 2) return odometro.max() - odometro.min()
    val puntos = posiciones.filter { !it.isNull("lat") && !it.isNull("lng") }
    return puntos.zipWithNext { a, b ->
        distanciaKm(a.getDouble("lat"), a.getDouble("lng"), b.getDouble("lat"), b.getDouble("lng"))
    }.sum()
}

/** Distancia sobre la esfera terrestre (haversine), en km. */
fun distanciaKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    fun r(g: Double) = Math.toRadians(g)
    val h = sin(r(lat2 - lat1) / 2).pow(2) + cos(r(lat1)) * cos(r(lat2)) * sin(r(lng2 - lng1) / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(h))
}
