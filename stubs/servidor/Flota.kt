/*
 * Servidor de reemplazo, área de la flota en vivo (sección G): las unidades con la última posición, velocidad
 * y gasolina que manda el rastreo (Telemetria.kt las pone en "vehiculos"), el detalle de una unidad con su
 * chofer, su ruta en curso y sus eventos, los eventos pendientes de los últimos días y marcar uno revisado.
 * La alerta al chofer va por el walkie (/api/walkie/alerta, en Walkie.kt).
 */
package servidor

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

fun Servidor.flota() {
    ruta("GET", "/api/flota/unidades") {
        JSONObject().put("data", JSONArray(lista("vehiculos").objetos().map { v ->
            val chofer = choferDe(v)
            v.copia("id", "placas", "descripcion", "foto_url", "estado", "lat", "lng", "velocidad_kmh",
                "combustible_pct", "combustible_fuente", "km_hoy", "odometro_km", "obd", "bateria_pct", "actualizado")
                .put("tipo", v.optJSONObject("ficha")?.optString("tipo").orEmpty())
                .put("chofer", chofer?.getString("nombre"))
                .put("chofer_usuario_id", chofer?.opt("usuario_id"))
        }))
    }

    ruta("GET", "/api/flota/unidades/{id}") {
        val v = buscar("vehiculos", entero()) ?: falla(404, "No existe la unidad")
        val enCurso = lista("rutas").objetos()
            .firstOrNull { it.optInt("vehiculo_id") == v.getInt("id") && it.optString("estado") == "in_progress" }
        JSONObject()
            .put("chofer", choferDe(v)?.copia("nombre", "telefono", "tipo_sangre", "alergias", "foto_url",
                "usuario_id", "contactos"))
            .put("ruta", enCurso?.copia("nombre", "distancia_km"))
            .put("recorrido", enCurso?.optJSONArray("recorrido") ?: JSONArray())
            .put("eventos", JSONArray(eventos { it.optInt("vehiculo_id") == v.getInt("id") }))
    }

    // Los de los últimos [dias] días; con solo_pendientes, los que nadie ha revisado.
    ruta("GET", "/api/flota/eventos") {
        val desde = Instant.now().minus((consulta["dias"]?.toLongOrNull() ?: 7), ChronoUnit.DAYS)
        val pendientes = consulta["solo_pendientes"] == "true"
        JSONObject().put("data", JSONArray(eventos { e ->
            val cuando = runCatching { Instant.parse(e.optString("ocurrido")) }.getOrNull()
            cuando != null && cuando >= desde && !(pendientes && e.optBoolean("revisado"))
        }))
    }

    ruta("POST", "/api/flota/eventos/{id}/revisado") {
        val e = buscar("eventos", entero()) ?: falla(404, "No existe el evento")
        e.put("revisado", true).put("revisado_por", usuario.getInt("id")).put("revisado_en", ahora())
        JSONObject().put("ok", true)
    }
}

/** Ficha de chofer asignada a la unidad, si tiene. */
private fun Servidor.choferDe(v: JSONObject): JSONObject? =
    if (v.isNull("chofer_id")) null else buscar("choferes", v.getInt("chofer_id"))

/** Eventos que cumplen [filtro], del más reciente al más viejo, con las placas y el chofer de su unidad. */
private fun Servidor.eventos(filtro: (JSONObject) -> Boolean): List<JSONObject> =
    lista("eventos").objetos().filter(filtro).sortedByDescending { it.optString("ocurrido") }.map { e ->
        val v = if (e.isNull("vehiculo_id")) null else buscar("vehiculos", e.getInt("vehiculo_id"))
        val chofer = v?.let { choferDe(it)?.getString("nombre") }
            ?: if (e.isNull("usuario_id")) null else buscar("usuarios", e.getInt("usuario_id"))?.getString("nombre")
        e.copia("id", "nombre", "grave", "ocurrido", "revisado", "velocidad_kmh")
            .put("placas", v?.getString("placas")).put("chofer", chofer)
    }
