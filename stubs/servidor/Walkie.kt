/*
 * Servidor de reemplazo, área del walkie-talkie (/api/walkie/...): notas de voz con su audio, alertas de
 * peligro, quién está presente y quién habla, y la consulta larga con la que la app se entera de todo.
 */
package servidor

import org.json.JSONArray
import org.json.JSONObject

/** Quien consultó el canal hace poco: está presente. */
private class Presente(val usuario: JSONObject, var dispositivo: String, var visto: Long) {
    var hablandoA: Int? = null  // null = no habla; 0 = a todos; si no, a ese usuario
}

fun Servidor.walkie() {
    val canal = datos.getJSONObject("walkie")
    val mensajes = canal.getJSONArray("mensajes")
    val presentes = mutableMapOf<Int, Presente>()
    val audios = mutableMapOf<Int, ByteArray>()
    // Marca que cambia con cada entrada, salida o cambio de quién habla; la app la devuelve en su consulta.
    var cambio = System.currentTimeMillis().toDouble()
    fun cambiar() { cambio = maxOf(System.currentTimeMillis().toDouble(), cambio + 1) }

    /** Una consulta dura a lo más 25 s; quien no vuelve a consultar en 40 s ya no está. */
    fun vigentes(): Map<Int, Presente> {
        val limite = System.currentTimeMillis() - 40_000
        if (presentes.values.removeIf { it.visto < limite }) cambiar()
        return presentes
    }

    fun visible(m: JSONObject, yo: Int) = m.getInt("para") in setOf(0, yo) || m.getInt("usuario_id") == yo

    fun publicar(u: JSONObject, tipo: String, para: Int, dispositivo: String, duracionMs: Long): JSONObject {
        val destinatario = if (para == 0) null else buscar("usuarios", para) ?: falla(404, "No existe el destinatario")
        val m = JSONObject().put("id", (mensajes.objetos().maxOfOrNull { it.getInt("id") } ?: 0) + 1)
            .put("tipo", tipo).put("usuario_id", u.getInt("id")).put("remitente", u.getString("nombre"))
            .put("dispositivo", dispositivo).put("para", para)
            .put("canal_nombre", destinatario?.getString("nombre") ?: canal.getString("canal"))
            .put("duracion_ms", duracionMs)
        mensajes.put(m)
        // Al llegar su nota deja de hablar.
        presentes[u.getInt("id")]?.takeIf { it.hablandoA != null }?.let { it.hablandoA = null; cambiar() }
        return m
    }

    ruta("GET", "/api/walkie/mensajes") {
        val u = usuario
        val yo = u.getInt("id")
        val despues = consulta["despues"]?.toIntOrNull()
        val esperarS = (consulta["esperar"]?.toIntOrNull() ?: 0).coerceIn(0, 25)
        val suCambio = consulta["cambio"]?.toDoubleOrNull() ?: 0.0
        val p = presentes[yo]
        if (p == null) {
            presentes[yo] = Presente(u, consulta["dispositivo"] ?: "", System.currentTimeMillis()); cambiar()
        } else {
            p.visto = System.currentTimeMillis(); p.dispositivo = consulta["dispositivo"] ?: p.dispositivo
        }
        fun nuevos() = mensajes.objetos().filter { visible(it, yo) && (despues == null || it.getInt("id") > despues) }
        esperar(esperarS * 1000L) { vigentes(); nuevos().isNotEmpty() || cambio != suCambio }
        val lista = nuevos().let { if (despues == null) it.takeLast(20) else it }
        JSONObject()
            .put("ultimo_id", mensajes.objetos().filter { visible(it, yo) }.maxOfOrNull { it.getInt("id") } ?: 0)
            .put("mensajes", JSONArray(lista.map { it.copia("id", "tipo", "remitente", "usuario_id", "dispositivo",
                "canal_nombre", "duracion_ms") }))
            .put("presentes", JSONArray(vigentes().values.filter { it.usuario.getInt("id") != yo }.map {
                JSONObject().put("usuario_id", it.usuario.getInt("id")).put("nombre", it.usuario.getString("nombre"))
                    .put("dispositivo", it.dispositivo).put("hablando", it.hablandoA in setOf(0, yo))
            }))
            .put("cambio", cambio)
    }

    ruta("POST", "/api/walkie/mensajes") {
        val audio = parte("audio")?.datos?.takeIf { it.isNotEmpty() } ?: falla(422, "Falta el audio")
        val m = publicar(usuario, "voz", parte("para")?.texto?.toIntOrNull() ?: 0,
            parte("dispositivo")?.texto ?: "", parte("duracion_ms")?.texto?.toLongOrNull() ?: 0)
        audios[m.getInt("id")] = audio
        m.copia("id", "tipo", "canal_nombre", "duracion_ms")
    }

    ruta("POST", "/api/walkie/hablando") {
        val b = json()
        val yo = usuario.getInt("id")
        val p = presentes.getOrPut(yo) { Presente(usuario, b.optString("dispositivo"), System.currentTimeMillis()) }
        p.hablandoA = if (b.optBoolean("hablando")) (if (b.isNull("para")) 0 else b.getInt("para")) else null
        cambiar()
    }

    ruta("POST", "/api/walkie/alerta") {
        val b = json()
        publicar(usuario, "alerta", if (b.isNull("para")) 0 else b.getInt("para"), b.optString("dispositivo"), 0)
            .copia("id", "tipo", "canal_nombre")
    }

    ruta("GET", "/api/walkie/mensajes/{id}/audio") {
        val m = mensajes.objetos().firstOrNull { it.getInt("id") == entero() && visible(it, usuario.getInt("id")) }
        bytes(m?.let { audios[it.getInt("id")] } ?: falla(404, "No existe el audio"), "audio/mp4")
    }
}
