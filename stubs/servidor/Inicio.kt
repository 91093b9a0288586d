/*
 * Servidor de reemplazo, área del inicio del chofer (secciones A y B): iniciar y terminar una ruta con el
 * odómetro y la gasolina (/iniciar, /terminar), la carga de gasolina (/api/app/combustible) y la supervisión
 * del gerente (/api/app/supervision/rutas e /iniciar). La ruta iniciada queda "in_progress" en "rutas", así
 * el chofer la ve en curso en /api/app/yo y la administración en su lista; la supervisión es una ruta más
 * del gerente, en modo "supervision".
 */
package servidor

import org.json.JSONArray
import org.json.JSONObject

fun Servidor.inicio() {
    ruta("POST", "/api/app/rutas/{id}/iniciar") {
        val r = rutaDelUsuario(this)
        val b = json()
        if (r.getString("estado") != "pending") falla(409, "La ruta ya se inició")
        val u = usuario
        val chofer = if (u.isNull("chofer_id")) null else buscar("choferes", u.getInt("chofer_id"))
        chofer?.let { alertasChofer(it).objetos().firstOrNull { a -> a.optBoolean("bloquea") } }
            ?.let { falla(403, "No puedes iniciar rutas: ${it.getString("texto")}") }
        if (enCurso(u.getInt("id")) != null) falla(409, "Ya tienes una ruta en curso; termínala primero")
        val odometro = odometro(b, unidadDeRuta(r))
        val gasolina = gasolina(b)
        r.put("estado", "in_progress").put("inicio", ahora()).put("odometro_inicio", odometro)
            .put("combustible_inicio", gasolina).put("dispositivo", b.opt("dispositivo"))
        unidadDeRuta(r)?.put("estado", "en_ruta")?.put("odometro_km", odometro)?.put("combustible_pct", gasolina)
            ?.put("combustible_fuente", "manual")
        null
    }

    ruta("POST", "/api/app/rutas/{id}/terminar") {
        val r = rutaDelUsuario(this)
        val b = json()
        if (r.getString("estado") != "in_progress") falla(409, "La ruta no está en curso")
        val odometro = odometro(b, unidadDeRuta(r))
        val gasolina = gasolina(b)
        r.put("estado", "completed").put("fin", ahora()).put("odometro_fin", odometro).put("combustible_fin", gasolina)
        unidadDeRuta(r)?.put("estado", "disponible")?.put("odometro_km", odometro)?.put("combustible_pct", gasolina)
            ?.put("combustible_fuente", "manual")
        null
    }

    ruta("POST", "/api/app/combustible") {
        val b = json()
        val u = usuario
        val v = lista("vehiculos").objetos().firstOrNull { !u.isNull("chofer_id") && it.optInt("chofer_id", -1) == u.getInt("chofer_id") }
            ?: falla(409, "No tienes una unidad asignada")
        val litros = b.optDouble("litros")
        if (litros.isNaN() || litros <= 0) falla(422, "Escribe los litros cargados")
        val importe = b.optDouble("importe")
        if (importe.isNaN() || importe < 0) falla(422, "Escribe el importe de la carga")
        lista("combustible").put(JSONObject().put("id", nuevoId("combustible")).put("vehiculo_id", v.getInt("id"))
            .put("usuario_id", u.getInt("id")).put("ruta_id", enCurso(u.getInt("id"))?.getInt("id"))
            .put("litros", litros).put("importe", importe).put("fecha", ahora()))
        // El tanque sube lo que caben esos litros.
        val tanque = v.optJSONObject("ficha")?.optDouble("tanque_l") ?: Double.NaN
        if (!tanque.isNaN() && tanque > 0) v.put("combustible_pct",
            minOf(100.0, v.optDouble("combustible_pct", 0.0) + litros * 100 / tanque)).put("combustible_fuente", "manual")
        null
    }

    // Rutas en curso de los choferes, para que el gerente elija cuál validar.
    ruta("GET", "/api/app/supervision/rutas") {
        gerente(this)
        JSONObject().put("rutas", JSONArray(lista("rutas").objetos()
            .filter { it.optString("estado") == "in_progress" && it.optString("modo", "operativa") == "operativa" }
            .map { r ->
                JSONObject().put("id", r.getInt("id")).put("nombre", r.getString("nombre"))
                    .put("chofer", buscar("usuarios", r.optInt("usuario_id"))?.getString("nombre") ?: "")
            }))
    }

    ruta("POST", "/api/app/supervision/iniciar") {
        val u = gerente(this)
        val b = json()
        if (enCurso(u.getInt("id")) != null) falla(409, "Ya tienes una ruta en curso; termínala primero")
        val referencia = if (b.isNull("referencia_id")) null else buscar("rutas", b.getInt("referencia_id"))
            ?.takeIf { it.optString("estado") == "in_progress" } ?: falla(404, "Esa ruta ya no está en curso")
        val unidad = lista("vehiculos").objetos().firstOrNull { !u.isNull("chofer_id") && it.optInt("chofer_id", -1) == u.getInt("chofer_id") }
        lista("rutas").put(JSONObject().put("id", nuevoId("rutas"))
            .put("nombre", referencia?.let { "Supervisión: ${it.getString("nombre")}" } ?: "Supervisión libre")
            .put("usuario_id", u.getInt("id")).put("vehiculo_id", unidad?.getInt("id")).put("fecha", hoy())
            .put("estado", "in_progress").put("modo", "supervision").put("referencia_id", referencia?.getInt("id"))
            .put("distancia_km", 0.0).put("fase", "ida").put("recorrido", JSONArray())
            .put("paradas", JSONArray()).put("inicio", ahora()))
        null
    }
}

/** La ruta {id} del usuario que llama; la de otro no existe para él. */
private fun Servidor.rutaDelUsuario(p: Peticion): JSONObject =
    buscar("rutas", p.entero("id"))?.takeIf { it.optInt("usuario_id") == p.usuario.getInt("id") }
        ?: falla(404, "No existe la ruta")

private fun Servidor.enCurso(usuario: Int): JSONObject? =
    lista("rutas").objetos().firstOrNull { it.optInt("usuario_id") == usuario && it.optString("estado") == "in_progress" }

private fun Servidor.unidadDeRuta(r: JSONObject): JSONObject? =
    if (r.isNull("vehiculo_id")) null else buscar("vehiculos", r.getInt("vehiculo_id"))

/** Odómetro que manda la app; no baja del último registrado en la unidad. */
private fun odometro(b: JSONObject, unidad: JSONObject?): Double {
    val km = b.optDouble("odometro_km").takeIf { !it.isNaN() } ?: falla(422, "Escribe el odómetro en km")
    val ultimo = unidad?.optDouble("odometro_km") ?: Double.NaN
    if (!ultimo.isNaN() && km < ultimo) falla(422, "El odómetro no puede ser menor que el último registrado (${ultimo.toLong()} km)")
    return km
}

private fun gasolina(b: JSONObject): Double = b.optDouble("combustible_pct").takeIf { !it.isNaN() && it in 0.0..100.0 }
    ?: falla(422, "La gasolina va de 0 a 100 %")

/** Solo un gerente supervisa rutas. */
private fun gerente(p: Peticion): JSONObject =
    p.usuario.takeIf { it.optString("perfil") == "Gerente" } ?: falla(403, "Solo un gerente supervisa rutas")
