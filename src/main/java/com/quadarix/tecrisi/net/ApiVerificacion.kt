/*
 * Turns the server's vehicle-verification and "cultura" JSON into immutable data classes. cultura,
 * deVehiculo and autorizar fetch a response through Api.pedir, wrap it in a JSONObject and pass it
 * to verificacion, which is the single shared parser; the object keeps no state between calls.
 * Private helpers turn missing values into "", null, empty lists or a null DiaNoCircula. Only
 * "estado" and, in cultura, "licencia" are required.
 */
package com.quadarix.tecrisi.net

import org.json.JSONArray
import org.json.JSONObject

// =============================================================================
// API de verificación vehicular: convierte las respuestas JSON de
//   - /api/verificacion/vehiculos/{id} (y /autorizacion)
//   - /api/app/cultura
// en los modelos de abajo. Acá no se calcula nada.
// =============================================================================

object ApiVerificacion {

    /**
     * Every field is "" rather than null when the server omits it, because dia fills it only
     * through textOrEmpty.
     */
    data class DiaNoCircula(
        val fecha: String,
        val dia: String,
        val horario: String,
        val motivo: String,
    )

    /**
     * Flattened from "estado", "estado.engomado" and "estado.ventana"; diaNoCircula here is the
     * sticker's plain text, not a DiaNoCircula entry, and only the two window bounds are nullable.
     */
    data class Estado(
        val aplica: Boolean,
        val estado: String,
        val nivel: String,
        val texto: String,
        val holograma: String,
        val engomado: String,
        val engomadoHex: String,
        val diaNoCircula: String,
        val ventanaInicio: String?,
        val ventanaFin: String?,
    )

    /**
     * documentos is passed through as the raw JSONObject, unparsed; nullable fields mean blank or
     * missing, other strings fall back to "".
     */
    data class Verificacion(
        val id: Int,
        val placas: String,
        val marca: String,
        val modelo: String,
        val fotoUrl: String?,
        val holograma: String,
        val zona: String,
        val estado: Estado,
        val bloqueaRuta: Boolean,
        val aplicaHnc: Boolean,
        val hoy: DiaNoCircula?,
        val manana: DiaNoCircula?,
        val fechaHoy: String,
        val mes: List<DiaNoCircula>,
        val certificadoUrl: String?,
        val folio: String,
        val verificentro: String,
        val ultima: String?,          // fecha de la última verificación
        val vigencia: String?,
        val autorizadaHasta: String?,
        val autorizadaPor: String?,
        val autorizacionNota: String?,
        val documentos: JSONObject?,
    )

    /**
     * tipo holds the scope and type joined in cultura, not the raw "tipo" key.
     */
    data class Licencia(
        val numero: String,
        val tipo: String,
        val vigencia: String?,
        val permanente: Boolean,
        val validada: Boolean,
        val fotoUrl: String?,
    )

    data class Tarjeta(val titulo: String, val texto: String, val fuente: String)

    data class Cultura(
        val unidad: Verificacion?,
        val licencia: Licencia,
        val tarjetas: List<Tarjeta>,
    )

    /**
     * isNull is true both for a missing key and for JSON null, so either yields "".
     */
    private fun JSONObject.textOrEmpty(k: String): String = if (isNull(k)) "" else optString(k)
    /**
     * Blank text also maps to null, so "  " gives null and callers need only test for null.
     */
    private fun JSONObject.textOrNull(k: String): String? =
        if (isNull(k) || optString(k).isBlank()) null else optString(k)

    /**
     * A missing array yields an empty list; an element that is not an object makes getJSONObject
     * throw.
     */
    private fun <T> JSONArray?.lista(f: (JSONObject) -> T): List<T> =
        if (this == null) emptyList()
        else List(length()) { f(getJSONObject(it)) }

    private fun JSONObject?.dia(): DiaNoCircula? = this?.let {
        DiaNoCircula(
            fecha = it.textOrEmpty("fecha"),
            dia = it.textOrEmpty("dia"),
            horario = it.textOrEmpty("horario"),
            motivo = it.textOrEmpty("motivo"),
        )
    }

    fun verificacion(j: JSONObject): Verificacion {
        // Required: without "estado" getJSONObject throws and the whole parse fails, while
        // engomado, ventana and autorizacion are optional.
        val est = j.getJSONObject("estado")
        val eng = est.optJSONObject("engomado")
        val vent = est.optJSONObject("ventana")
        val aut = j.optJSONObject("autorizacion")
        // hoy and manana need both the day object and its nested no_circula; fechaHoy reads the
        // date from the day object itself, so it can be set while hoy is null. Each mes element is
        // a non-null object, so dia never returns null there.
        return Verificacion(
            id = j.optInt("id"),
            placas = j.textOrEmpty("placas"),
            marca = j.textOrEmpty("marca"),
            modelo = j.textOrEmpty("modelo"),
            fotoUrl = j.textOrNull("foto_url"),
            holograma = j.textOrEmpty("holograma"),
            zona = j.textOrEmpty("zona_circulacion"),
            estado = Estado(
                aplica = est.optBoolean("aplica"),
                estado = est.textOrEmpty("estado"),
                nivel = est.textOrEmpty("nivel"),
                texto = est.textOrEmpty("texto"),
                holograma = est.textOrEmpty("holograma"),
                engomado = eng?.textOrEmpty("nombre") ?: "",
                engomadoHex = eng?.textOrEmpty("hex") ?: "",
                diaNoCircula = eng?.textOrEmpty("dia_no_circula") ?: "",
                ventanaInicio = vent?.textOrNull("inicio"),
                ventanaFin = vent?.textOrNull("fin"),
            ),
            bloqueaRuta = j.optBoolean("bloquea_ruta"),
            aplicaHnc = j.optBoolean("aplica_hnc"),
            hoy = j.optJSONObject("hoy")?.optJSONObject("no_circula").dia(),
            manana = j.optJSONObject("manana")?.optJSONObject("no_circula").dia(),
            fechaHoy = j.optJSONObject("hoy")?.textOrEmpty("fecha") ?: "",
            mes = j.optJSONArray("mes").lista { o -> o.dia()!! },
            certificadoUrl = j.textOrNull("certificado_url"),
            folio = j.textOrEmpty("verif_folio"),
            verificentro = j.textOrEmpty("verif_centro"),
            ultima = j.textOrNull("verif_fecha"),
            vigencia = j.textOrNull("verificacion_vigencia"),
            autorizadaHasta = aut?.textOrNull("hasta"),
            autorizadaPor = aut?.textOrNull("por"),
            autorizacionNota = aut?.textOrNull("nota"),
            documentos = j.optJSONObject("documentos"),
        )
    }

    /** GET /api/app/cultura */
    suspend fun cultura(): Cultura {
        val j = JSONObject(Api.pedir("/api/app/cultura"))
        // Required: a response without licencia throws.
        val l = j.getJSONObject("licencia")
        // tipo joins ambito and tipo skipping blanks: "federal" and "B" give "federal B", a blank
        // ambito gives "B", both blank give "".
        return Cultura(
            unidad = j.optJSONObject("unidad")?.let { verificacion(it) },
            licencia = Licencia(
                numero = l.textOrEmpty("numero"),
                tipo = listOf(l.textOrEmpty("ambito"), l.textOrEmpty("tipo"))
                    .filter { it.isNotBlank() }.joinToString(" "),
                vigencia = l.textOrNull("vigencia"),
                permanente = l.optBoolean("permanente"),
                validada = l.optBoolean("validada"),
                fotoUrl = l.textOrNull("foto_url"),
            ),
            tarjetas = j.optJSONArray("tarjetas").lista {
                // Missing card fields become "" instead of dropping the card.
                Tarjeta(it.textOrEmpty("titulo"), it.textOrEmpty("texto"), it.textOrEmpty("fuente"))
            },
        )
    }

    /** GET /api/verificacion/vehiculos/{id} */
    suspend fun deVehiculo(id: Int): Verificacion =
        verificacion(JSONObject(Api.pedir("/api/verificacion/vehiculos/$id")))

    /**
     * PUT /api/verificacion/vehiculos/{id}/autorizacion. Un `hasta` null se
     * envía como JSON null. La respuesta tiene el mismo formato que el detalle.
     */
    suspend fun autorizar(id: Int, hasta: String?, nota: String?): Verificacion {
        // hasta falls back to JSONObject.NULL so the key is still sent as null; a null nota goes
        // straight to put, which in org.json removes the mapping, so nota is omitted.
        val body = JSONObject()
            .put("hasta", hasta ?: JSONObject.NULL)
            .put("nota", nota)
        // The reply goes through verificacion, so it too must carry "estado".
        return verificacion(JSONObject(Api.pedir("/api/verificacion/vehiculos/$id/autorizacion", "PUT", body)))
    }
}
