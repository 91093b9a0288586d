/*
 * Builds a walkie channel snapshot from a JSON object, mapping the mensajes and presentes arrays
 * to NotaWalkie and PresenteWalkie lists alongside the last id and change mark.
 */
package com.quadarix.tecrisi.net

import org.json.JSONArray
import org.json.JSONObject

/** Estado de un canal walkie: mensajes, presentes y marca de cambio. */
data class EstadoWalkie(
    val ultimoId: Int,
    val mensajes: List<NotaWalkie>,
    val presentes: List<PresenteWalkie>,
    val cambio: Double,
) {
    companion object {
        fun de(j: JSONObject): EstadoWalkie {
            // A missing or non-array key yields an empty list rather than failing.
            val ma = j.optJSONArray("mensajes") ?: JSONArray()
            val pa = j.optJSONArray("presentes") ?: JSONArray()
            return EstadoWalkie(
                ultimoId = j.optInt("ultimo_id"),
                mensajes = (0 until ma.length()).map { ma.getJSONObject(it) }.map {
                    // Only id is required: getInt throws JSONException if it is absent, while opt
                    // reads fall back to an empty string or 0.
                    NotaWalkie(
                        id = it.getInt("id"),
                        tipo = it.optString("tipo"),
                        remitente = it.optString("remitente"),
                        usuarioId = if (it.isNull("usuario_id")) null else it.optInt("usuario_id"),
                        dispositivo = it.texto("dispositivo"),
                        canalNombre = it.optString("canal_nombre"),
                        duracionMs = it.optLong("duracion_ms"),
                    )
                },
                presentes = (0 until pa.length()).map { pa.getJSONObject(it) }.map {
                    PresenteWalkie(
                        usuarioId = it.optInt("usuario_id"),
                        nombre = it.optString("nombre"),
                        dispositivo = it.optString("dispositivo"),
                        hablando = it.optBoolean("hablando"),
                    )
                },
                cambio = j.optDouble("cambio", 0.0),
            )
        }
    }
}
