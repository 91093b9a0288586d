/*
 * Wraps the administrator's server endpoints and turns each JSON response into immutable data
 * classes for the dashboard, the live fleet, telematics events and licence validation. Every call
 * sends its request through Api.pedir and parses the returned text as a JSONObject. The private
 * helpers at the end hold the shared parsing rules: absent arrays become empty lists, and missing,
 * null or blank fields become Kotlin nulls. The object keeps no state between calls, so the
 * methods can be called in any order.
 */
package com.quadarix.tecrisi.net

import org.json.JSONArray
import org.json.JSONObject

/** Endpoints del Administrador: tablero, flota en vivo y telemática. */
object ApiAdmin {

    // ---- Tablero (/api/escritorio/resumen) ----
    data class Siniestro(val id: Int, val folio: String, val asegurado: String, val aseguradora: String, val estatus: String, val fecha: String)
    /**
     * The counters are nullable only through their block. If "siniestros" is absent,
     * siniestrosActivos is null. If the block is present but lacks "activos", optInt yields 0.
     */
    data class Resumen(
        val siniestrosActivos: Int?, val siniestrosMes: Int?, val enProceso: Int?, val sinSeguimiento: Int?,
        val cobranzaSaldo: Double?, val cobranzaCuentas: Int?, val enRuta: Int?, val rutasPendientes: Int?,
        val recientes: List<Siniestro>,
    )

    /**
     * Reads three optional sub-objects and copies their counters. The "recientes" array of the
     * siniestros block becomes the recent list, which is empty when the block or the array is
     * missing.
     */
    suspend fun resumen(): Resumen {
        val o = JSONObject(Api.pedir("/api/escritorio/resumen"))
        /**
         * Safe calls on these possibly-null blocks are what let each counter in Resumen be null.
         */
        val s = o.optJSONObject("siniestros"); val c = o.optJSONObject("cobranza"); val l = o.optJSONObject("logistica")
        return Resumen(
            s?.optInt("activos"), s?.optInt("este_mes"), s?.optInt("en_proceso"), s?.optInt("sin_seguimiento"),
            c?.optDouble("saldo"), c?.optInt("cuentas"), l?.optInt("en_ruta"), l?.optInt("pendientes"),
            lista(s?.optJSONArray("recientes")) { j ->
                Siniestro(j.optInt("id"), j.optString("siniestro"), j.optString("asegurado"),
                    j.optString("aseguradora"), j.optString("estatus"), j.optString("fecha"))
            },
        )
    }

    // ---- Flota en vivo (/api/flota/unidades) ----
    data class Unidad(
        val id: Int, val placas: String, val descripcion: String, val tipo: String, val fotoUrl: String?,
        val chofer: String?, val choferUsuarioId: Int?, val estado: String,
        val lat: Double?, val lng: Double?, val velocidad: Double?, val combustible: Double?, val combustibleFuente: String?,
        val kmHoy: Double, val odometro: Double?, val obd: Boolean, val bateria: Double?, val actualizado: String?,
    )

    /**
     * Parses the live fleet list from "data". Nullable fields go through texto, entero and
     * decimal, so absent or JSON-null values become null instead of "null" strings or NaN.
     */
    suspend fun unidades(): List<Unidad> {
        val o = JSONObject(Api.pedir("/api/flota/unidades"))
        /**
         * km_hoy falls back to 0.0 when missing, so kmHoy is never null, unlike the other
         * distances.
         */
        return lista(o.optJSONArray("data")) { j ->
            Unidad(
                j.optInt("id"), j.optString("placas"), j.optString("descripcion"), j.optString("tipo"),
                j.texto("foto_url"), j.texto("chofer"), j.entero("chofer_usuario_id"),
                j.optString("estado"), j.decimal("lat"), j.decimal("lng"), j.decimal("velocidad_kmh"),
                j.decimal("combustible_pct"), j.texto("combustible_fuente"), j.optDouble("km_hoy", 0.0),
                j.decimal("odometro_km"), j.optBoolean("obd"), j.decimal("bateria_pct"), j.texto("actualizado"),
            )
        }
    }

    // ---- Telemática ----
    data class Evento(val id: Int, val nombre: String, val grave: Boolean, val placas: String?, val chofer: String?,
                      val ocurrido: String, val revisado: Boolean, val velocidad: Double?)
    data class Contacto(val nombre: String, val parentesco: String, val telefono: String)
    data class ChoferUnidad(val nombre: String, val telefono: String?, val tipoSangre: String?,
                            val alergias: String?, val fotoUrl: String?, val usuarioId: Int?,
                            val contactos: List<Contacto>)
    /**
     * recorrido holds the route points as pairs taken in the order the server sends them.
     */
    data class DetalleUnidad(val chofer: ChoferUnidad?, val ruta: String?, val distanciaRuta: Double?,
                             val recorrido: List<Pair<Double, Double>>, val eventos: List<Evento>)

    /**
     * Shared by detalleUnidad and eventosPendientes so both build Evento from the same keys. Blank
     * plates or driver become null.
     */
    fun evento(j: JSONObject) = Evento(
        j.optInt("id"), j.optString("nombre"), j.optBoolean("grave"), j.texto("placas"),
        j.texto("chofer"), j.optString("ocurrido"), j.optBoolean("revisado"), j.decimal("velocidad_kmh"),
    )

    /**
     * Builds the detail of one unit. The driver and route parts are null when their blocks are
     * absent.
     */
    suspend fun detalleUnidad(id: Int): DetalleUnidad {
        val o = JSONObject(Api.pedir("/api/flota/unidades/$id"))
        val ch = o.optJSONObject("chofer"); val ru = o.optJSONObject("ruta")
        val chofer = ch?.let { c ->
            ChoferUnidad(
                c.optString("nombre"), c.texto("telefono"), c.texto("tipo_sangre"), c.texto("alergias"),
                c.texto("foto_url"), c.entero("usuario_id"),
                lista(c.optJSONArray("contactos")) { k ->
                    Contacto(k.optString("nombre"), k.optString("parentesco"), k.optString("telefono"))
                },
            )
        }
        /**
         * Each element must be a two-number array. For example, [[19.4, -99.1]] gives Pair(19.4,
         * -99.1). A missing array yields an empty list, while a malformed element makes
         * getJSONArray or getDouble throw.
         */
        val recorrido = o.optJSONArray("recorrido").let { arr ->
            List(arr?.length() ?: 0) { i -> arr!!.getJSONArray(i).let { p -> p.getDouble(0) to p.getDouble(1) } }
        }
        /**
         * If "ruta" exists without "nombre", optString gives "" rather than null.
         */
        return DetalleUnidad(
            chofer, ru?.optString("nombre"), ru?.let { it.decimal("distancia_km") },
            recorrido, lista(o.optJSONArray("eventos")) { evento(it) },
        )
    }

    /**
     * The query fixes a seven-day window and asks only for events not yet reviewed.
     */
    suspend fun eventosPendientes(): List<Evento> {
        val o = JSONObject(Api.pedir("/api/flota/eventos?dias=7&solo_pendientes=true"))
        return lista(o.optJSONArray("data")) { evento(it) }
    }

    /**
     * Sends an empty JSON body and discards the response text.
     */
    suspend fun marcarRevisado(id: Int) {
        Api.pedir("/api/flota/eventos/$id/revisado", "POST", JSONObject())
    }

    /** Avisa al celular del chofer desde la oficina (mismo canal de alerta del walkie). */
    suspend fun alertaAlChofer(usuarioId: Int) {
        // Identifies the recipient by user id and labels the sending device with a fixed name.
        Api.pedir("/api/walkie/alerta", "POST",
            JSONObject().put("para", usuarioId).put("dispositivo", "SinisterAPP Administración"))
    }

    // ---- Validación de licencias (/api/choferes/licencias/validacion) ----
    data class Diferencia(val campo: String, val leido: String, val capturado: String)
    data class Aviso(val nivel: String, val texto: String)
    data class Licencia(
        val idChofer: Int, val nombre: String, val fotoUrl: String?,
        val frente: String?, val reverso: String?,
        val numero: String, val ambito: String, val tipo: String, val tipoDescripcion: String,
        val estadoExpide: String, val vigencia: String?, val permanente: Boolean,
        val restricciones: String?, val aptoMedico: String?, val curp: String?,
        val nacimiento: String?, val sangre: String?, val unidad: String?,
        val estado: String, val nota: String?, val revisor: String?, val revisado: String?,
        val lectura: Boolean, val diferencias: List<Diferencia>, val avisos: List<Aviso>, val huella: String,
    )
    /**
     * The counters come from the response's "conteo" block, not from the size of lista.
     */
    data class Licencias(val lista: List<Licencia>, val pendientes: Int, val validadas: Int, val rechazadas: Int)

    /**
     * A null estado omits the query string, so the request is unfiltered.
     */
    suspend fun licencias(estado: String?): Licencias {
        val o = JSONObject(Api.pedir("/api/choferes/licencias/validacion" + (estado?.let { "?estado=$it" } ?: "")))
        /**
         * An empty object stands in for a missing "conteo", so the three counts read as 0 instead
         * of failing.
         */
        val c = o.optJSONObject("conteo") ?: JSONObject()
        return Licencias(
            lista(o.optJSONArray("licencias")) { j ->
                Licencia(
                    j.optInt("idchofer"), j.optString("nombre"), j.texto("foto"),
                    j.texto("frente"), j.texto("reverso"),
                    j.optString("licencia_numero"), j.optString("licencia_ambito"),
                    j.optString("licencia_tipo"), j.optString("licencia_tipo_descripcion"),
                    j.optString("licencia_estado"), j.texto("licencia_vigencia"),
                    j.optBoolean("licencia_permanente"), j.texto("licencia_restricciones"),
                    j.texto("apto_medico_vigencia"), j.texto("curp"), j.texto("fecha_nacimiento"),
                    j.texto("tipo_sangre"), j.texto("unidad"), j.optString("estado"), j.texto("nota"),
                    j.texto("revisor"), j.texto("revisado"), j.optBoolean("lectura"),
                    lista(j.optJSONArray("diferencias")) { d ->
                        Diferencia(d.optString("campo"), d.optString("leido"), d.texto("capturado") ?: "")
                    },
                    lista(j.optJSONArray("alertas")) { a ->
                        Aviso(a.optString("nivel"), a.optString("texto"))
                    },
                    j.optString("huella"),
                )
            },
            c.optInt("pendiente"), c.optInt("validada"), c.optInt("rechazada"),
        )
    }

    /** Devuelve el mensaje de respuesta del servidor. */
    suspend fun decidirLicencia(idChofer: Int, validar: Boolean, comentario: String?, huella: String?): String {
        // org.json's put with a null value removes the key, so a null comentario or huella is
        // simply left out of the body.
        val cuerpo = JSONObject()
            .put("decision", if (validar) "validar" else "rechazar")
            .put("comentario", comentario)
            .put("huella", huella)
        // Returns the "message" field, or an empty string when the server sends none.
        return JSONObject(Api.pedir("/api/choferes/$idChofer/licencia/validacion", "POST", cuerpo))
            .optString("message")
    }

    // ---- Helpers de parseo ----
    private fun <T> lista(arr: org.json.JSONArray?, f: (JSONObject) -> T): List<T> =
        if (arr == null) emptyList() else List(arr.length()) { f(arr.getJSONObject(it)) }

    /**
     * isNull is checked first because optString on JSON null would give the text "null". Blank
     * strings are also mapped to null.
     */
    private fun JSONObject.texto(k: String): String? =
        if (isNull(k)) null else optString(k).takeIf { it.isNotBlank() }

    /**
     * optDouble yields NaN for non-numeric values, which becomes null. For example,
     * "velocidad_kmh": 42 gives 42.0, and "abc" gives null.
     */
    private fun JSONObject.decimal(k: String): Double? =
        if (isNull(k) || !has(k)) null else optDouble(k).takeIf { !it.isNaN() }

    /**
     * A present but non-numeric value still becomes 0 through optInt, not null.
     */
    private fun JSONObject.entero(k: String): Int? =
        if (isNull(k) || !has(k)) null else optInt(k)
}
