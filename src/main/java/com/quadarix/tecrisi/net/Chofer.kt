/*
 * Turns the portal's JSON response into typed domain values. `Yo.de` reads the required "chofer"
 * object, the optional "unidad" and the "alertas" and "rutas" arrays, and builds `Contacto`,
 * `Alerta`, `Unidad`, `Ruta` and `Parada` from them. The `texto` and `num` extensions turn
 * missing, null, blank or non-numeric fields into null, so optional properties never hold blank
 * text or NaN. Ids and the "chofer" object are read with throwing getters, so their absence raises
 * a JSONException, while other fields fall back to defaults.
 */
package com.quadarix.tecrisi.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * Modelos de dominio del portal, ya tipados (los endpoints devuelven JSON).
 */

data class Contacto(val nombre: String, val parentesco: String?, val telefono: String)
/**
 * `bloquea` is false when the alert omits it, because `Yo.de` reads it with `optBoolean`.
 */
data class Alerta(val nivel: String, val texto: String, val bloquea: Boolean)
/**
 * Only `id` is required when parsing; a missing `orden` becomes 0.
 */
data class Parada(val id: Int, val orden: Int, val cliente: String, val direccion: String, val estado: String)
/**
 * The fields from `tipo` through `rendimientoKmL` come from the nested "ficha" object and are all
 * null without it. `combustiblePct` is read from the unit object itself.
 */
data class Unidad(
    val id: Int,
    val placas: String?,
    val marca: String,
    val modelo: String,
    val anio: String?,
    val color: String?,
    val fotoUrl: String?,
    val odometroKm: Double?,
    val obdAdaptador: String?,
    // Hoja técnica (ficha).
    val tipo: String?,
    val combustible: String?,
    val tanqueL: Double?,
    val rendimientoKmL: Double?,
    val combustiblePct: Double?
)

/** Texto de la clave; null si falta, es null o está en blanco. */
internal fun JSONObject.texto(k: String): String? =
    if (isNull(k)) null else optString(k).takeIf { it.isNotBlank() }

/** Número de la clave; null si falta, es null o no es numérico. */
internal fun JSONObject.num(k: String): Double? =
    if (isNull(k)) null else optDouble(k).takeIf { !it.isNaN() }

/** Chofer ya resuelto desde JSON (chofer+unidad+rutas). Si el servidor no trae un dato,
 *  queda en null. */
data class Yo(
    val nombre: String,
    val telefono: String?,
    val tipoSangre: String?,
    val alergias: String?,
    val licenciaNumero: String?,
    val licencia: String,            // "Chofer D · SCT D"
    val licenciaVigencia: String?,   // "Vigente a 2028" / "Permanente"
    val fotoUrl: String?,
    val contactos: List<Contacto>,
    val alertas: List<Alerta>,
    val puedeManejar: Boolean,
    val unidad: Unidad?,
    val rutas: List<Ruta>,
    val walkieUsuarioId: Int,
    val perfil: String = "Chofer"
) {
    /**
     * Returns the first route in list order whose `enCurso` is true, or null if none is, including
     * when `rutas` is empty.
     */
    val rutaEnCurso: Ruta? get() = rutas.firstOrNull { it.enCurso }

    companion object {
        /**
         * Throws if "chofer" is missing or if any unit, route or stop lacks an integer "id".
         */
        fun de(j: JSONObject): Yo {
            // Un arreglo ausente se lee como lista vacía.
            fun <T> JSONArray?.lista(f: (JSONObject) -> T): List<T> {
                val arr = this ?: return emptyList()
                // `getJSONObject` throws if an array element is not an object.
                return (0 until arr.length()).map { f(arr.getJSONObject(it)) }
            }

            val c = j.getJSONObject("chofer")
            val u = j.optJSONObject("unidad")

            val nombre = c.optString("nombre")
            val telefono = c.texto("telefono")
            val tipoSangre = c.texto("tipo_sangre")
            val alergias = c.texto("alergias")
            val licNumero = c.texto("licencia_numero")
            // With ambito "Chofer", tipo "D" and descripcion "SCT D" this gives "Chofer D · SCT
            // D". With only a descripcion it gives " · SCT D", and with none of the three it gives
            // an empty string.
            val licenciaCompuesta = listOfNotNull(c.texto("licencia_ambito"), c.texto("licencia_tipo"))
                .joinToString(" ") + (c.texto("licencia_tipo_descripcion")?.let { " · $it" } ?: "")
            // A true "licencia_permanente" overrides any "licencia_vigencia" text.
            val vigencia = if (c.optBoolean("licencia_permanente")) "Permanente" else c.texto("licencia_vigencia")
            val fotoUrl = c.texto("foto_url")

            val contactos = c.optJSONArray("contactos").lista {
                Contacto(it.optString("nombre"), it.texto("parentesco"), it.optString("telefono"))
            }
            val alertas = j.optJSONArray("alertas").lista {
                Alerta(it.optString("nivel"), it.optString("texto"), it.optBoolean("bloquea"))
            }
            // A driver is allowed to drive unless the server sends "puede_manejar" as false.
            val puedeManejar = j.optBoolean("puede_manejar", true)

            val unidad = u?.let {
                // A null `f` makes every ficha-derived field below null.
                val f = it.optJSONObject("ficha")
                Unidad(
                    id = it.getInt("id"),
                    placas = it.texto("placas"),
                    marca = it.optString("marca"),
                    modelo = it.optString("modelo"),
                    anio = it.texto("anio"),
                    color = it.texto("color"),
                    fotoUrl = it.texto("foto_url"),
                    odometroKm = it.num("odometro_km"),
                    obdAdaptador = it.texto("obd_adaptador"),
                    tipo = f?.texto("tipo"),
                    combustible = f?.texto("combustible"),
                    tanqueL = f?.num("tanque_l"),
                    rendimientoKmL = f?.num("rendimiento_km_l"),
                    combustiblePct = it.num("combustible_pct")
                )
            }

            // A route missing "distancia_km" gets 0.0, and a missing or blank "modo" becomes
            // "operativa".
            val rutas = j.optJSONArray("rutas").lista {
                Ruta(
                    id = it.getInt("id"),
                    nombre = it.optString("nombre"),
                    estado = it.optString("estado"),
                    distanciaKm = it.optDouble("distancia_km", 0.0),
                    paradas = it.optJSONArray("paradas").lista { p ->
                        Parada(p.getInt("id"), p.optInt("orden"), p.optString("cliente"), p.optString("direccion"), p.optString("estado"))
                    },
                    modo = it.texto("modo") ?: "operativa"
                )
            }

            // A missing "walkie_usuario_id" yields 0, and a missing "perfil" yields "Chofer".
            return Yo(
                nombre = nombre, telefono = telefono, tipoSangre = tipoSangre, alergias = alergias,
                licenciaNumero = licNumero, licencia = licenciaCompuesta, licenciaVigencia = vigencia,
                fotoUrl = fotoUrl, contactos = contactos, alertas = alertas, puedeManejar = puedeManejar,
                unidad = unidad, rutas = rutas, walkieUsuarioId = j.optInt("walkie_usuario_id", 0),
                perfil = j.optString("perfil", "Chofer")
            )
        }
    }
}
