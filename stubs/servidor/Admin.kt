/*
 * Servidor de reemplazo, área de administración: el resumen del tablero (/api/escritorio/resumen) y la cola de
 * validación de licencias de los choferes (/api/choferes/licencias/validacion, /api/choferes/{id}/licencia/validacion).
 * Los eventos de manejo pendientes del tablero los sirve el área de flota (Flota.kt). Todo sale de los datos de la
 * semilla; la decisión sobre una licencia pasa por decidirLicencia (Licencia.kt), que el chofer ve en su app.
 */
package servidor

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

fun Servidor.admin() {
    ruta("GET", "/api/escritorio/resumen") {
        val modulos = modulosDe(usuario)
        val r = JSONObject()
        // Cada sección va solo si el usuario tiene su módulo; sin ella la app esconde sus KPIs.
        if ("/siniestros" in modulos) r.put("siniestros", resumenSiniestros())
        if ("/cobranza" in modulos) {
            val cuentas = lista("cobranza").objetos()
            r.put("cobranza", JSONObject().put("saldo", cuentas.sumOf { it.optDouble("saldo", 0.0) })
                .put("cuentas", cuentas.size))
        }
        if (modulos.any { it in setOf("/flota", "/rutas/gestion", "/ruta") }) {
            val rutas = lista("rutas").objetos()
            r.put("logistica", JSONObject()
                .put("en_ruta", rutas.filter { it.optString("estado") in setOf("in_progress", "paused") }
                    .map { it.opt("vehiculo_id") }.distinct().size)
                .put("pendientes", rutas.count { it.optString("estado") == "pending" }))
        }
        r
    }

    ruta("GET", "/api/choferes/licencias/validacion") {
        exigirModulo("/choferes/licencias")
        val estado = consulta["estado"]
        val choferes = lista("choferes").objetos().filter { !it.isNull("licencia_validacion") }
        val conteo = JSONObject()
        listOf("pendiente", "validada", "rechazada").forEach { e ->
            conteo.put(e, choferes.count { it.optString("licencia_validacion") == e })
        }
        JSONObject().put("conteo", conteo).put("licencias", JSONArray(choferes
            .filter { estado.isNullOrEmpty() || it.optString("licencia_validacion") == estado }
            .map { licenciaEnCola(it) }))
    }

    ruta("POST", "/api/choferes/{id}/licencia/validacion") {
        exigirModulo("/choferes/licencias")
        val c = buscar("choferes", entero()) ?: falla(404, "No existe el chofer")
        val b = json()
        val validar = when (b.optString("decision")) {
            "validar" -> true
            "rechazar" -> false
            else -> falla(422, "La decisión es validar o rechazar")
        }
        val nota = b.optString("comentario").trim()
        if (!validar && nota.length < 3) falla(422, "Escribe el motivo para que el chofer sepa qué corregir")
        // Lo revisado debe ser lo que hay: si el chofer cambió su licencia mientras tanto, se vuelve a revisar.
        if (!b.isNull("huella") && b.getString("huella") != huella(c))
            falla(409, "La licencia cambió mientras la revisabas; vuelve a cargarla")
        val antes = c.optString("licencia_validacion")
        if (validar && antes != "pendiente") falla(409, "Solo se valida una licencia pendiente")
        if (!validar && antes == "rechazada") falla(409, "La licencia ya está rechazada")
        decidirLicencia(c, validar, nota, usuario.getString("nombre"))
        JSONObject().put("message", when {
            validar -> "Licencia de ${c.getString("nombre")} validada"
            antes == "validada" -> "Se quitó la validación a ${c.getString("nombre")}"
            else -> "Licencia de ${c.getString("nombre")} rechazada"
        })
    }
}

private fun modulosDe(u: JSONObject): List<String> =
    u.optJSONArray("modulos")?.let { m -> (0 until m.length()).map { m.getString(it) } }.orEmpty()

private fun Peticion.exigirModulo(ruta: String) {
    if (ruta !in modulosDe(usuario)) falla(403, "Tu perfil no tiene acceso a este módulo")
}

/** Conteos de siniestros: activos (aún no en el último estatus del catálogo), del mes y los cinco más recientes. */
private fun Servidor.resumenSiniestros(): JSONObject {
    val catalogos = datos.getJSONObject("catalogos")
    val estatus = catalogos.getJSONArray("estatus").objetos()
    val activos = lista("siniestros").objetos().filter { it.optString("estatus_siniestro") != estatus.last().getString("codigo") }
    val conEtapas = activos.count { (it.optJSONObject("seguimiento")?.optJSONArray("etapas")?.length() ?: 0) > 0 }
    val mes = hoy().take(7)
    val recientes = lista("siniestros").objetos().sortedByDescending { it.optString("fechareporte") }.take(5)
    return JSONObject()
        .put("activos", activos.size)
        .put("este_mes", lista("siniestros").objetos().count { it.optString("fechareporte").startsWith(mes) })
        .put("en_proceso", conEtapas)
        .put("sin_seguimiento", activos.size - conEtapas)
        .put("recientes", JSONArray(recientes.map { s ->
            JSONObject().put("id", s.getInt("idmovint")).put("siniestro", s.optString("siniestro"))
                .put("asegurado", s.optString("asegurado"))
                .put("aseguradora", catalogos.getJSONArray("aseguradoras").objetos()
                    .firstOrNull { it.getInt("id") == s.optInt("idseguradora") }?.getString("nombre").orEmpty())
                .put("estatus", estatus.firstOrNull { it.getString("codigo") == s.optString("estatus_siniestro") }
                    ?.getString("nombre").orEmpty())
                .put("fecha", s.optString("fechareporte"))
        }))
}

/** Huella de lo que el administrador revisa: los datos de la licencia y sus fotos. */
private fun huella(c: JSONObject): String {
    val claves = listOf("nombre", "licencia_numero", "licencia_ambito", "licencia_estado", "licencia_tipo",
        "licencia_vigencia", "licencia_permanente", "apto_medico_vigencia", "licencia_restricciones", "curp",
        "licencia_frente_url", "licencia_reverso_url")
    val texto = claves.joinToString("|") { c.opt(it)?.toString() ?: "" }
    return MessageDigest.getInstance("SHA-256").digest(texto.toByteArray()).take(8).joinToString("") { "%02x".format(it) }
}

/** Nombres legibles de lo que se compara entre la foto leída y lo capturado. */
private val camposLeidos = linkedMapOf(
    "licencia_numero" to "Número", "licencia_tipo" to "Tipo", "licencia_ambito" to "Ámbito",
    "licencia_vigencia" to "Vigencia", "nombre" to "Nombre", "curp" to "CURP", "tipo_sangre" to "Sangre",
    "fecha_nacimiento" to "Nacimiento",
)

/** La licencia del chofer [c] como la lee la cola de validación. */
private fun Servidor.licenciaEnCola(c: JSONObject): JSONObject {
    fun texto(k: String): Any = if (c.isNull(k) || c.optString(k).isBlank()) JSONObject.NULL else c.getString(k)
    val lectura = c.optJSONObject("licencia_lectura")
    val diferencias = JSONArray()
    lectura?.let { l ->
        camposLeidos.filterKeys { l.has(it) }.forEach { (k, nombre) ->
            val leido = l.get(k).toString()
            val capturado = if (c.isNull(k)) "" else c.get(k).toString()
            if (!leido.equals(capturado, ignoreCase = true))
                diferencias.put(JSONObject().put("campo", nombre).put("leido", leido).put("capturado", capturado))
        }
    }
    val estadoExpide = datos.getJSONObject("catalogos").getJSONArray("estados").objetos()
        .firstOrNull { !c.isNull("licencia_estado") && it.getInt("id") == c.getInt("licencia_estado") }
    val unidad = lista("vehiculos").objetos().firstOrNull { !it.isNull("chofer_id") && it.getInt("chofer_id") == c.getInt("id") }
    return JSONObject()
        .put("idchofer", c.getInt("id")).put("nombre", c.getString("nombre"))
        .put("foto", texto("foto_url")).put("frente", texto("licencia_frente_url")).put("reverso", texto("licencia_reverso_url"))
        .put("licencia_numero", c.optString("licencia_numero")).put("licencia_ambito", c.optString("licencia_ambito"))
        .put("licencia_tipo", c.optString("licencia_tipo"))
        .put("licencia_tipo_descripcion", descripcionLicencia(c).orEmpty())
        .put("licencia_estado", estadoExpide?.getString("nombre").orEmpty())
        .put("licencia_vigencia", texto("licencia_vigencia")).put("licencia_permanente", c.optBoolean("licencia_permanente"))
        .put("licencia_restricciones", texto("licencia_restricciones")).put("apto_medico_vigencia", texto("apto_medico_vigencia"))
        .put("curp", texto("curp")).put("fecha_nacimiento", texto("fecha_nacimiento")).put("tipo_sangre", texto("tipo_sangre"))
        .put("unidad", unidad?.let { "${it.getString("placas")} · ${it.optString("descripcion")}" } ?: JSONObject.NULL)
        .put("estado", c.getString("licencia_validacion"))
        .put("nota", texto("licencia_nota")).put("revisor", texto("licencia_revisor")).put("revisado", texto("licencia_revisado"))
        .put("lectura", lectura != null).put("diferencias", diferencias)
        // Los avisos del chofer; el informativo de la revisión ya lo dice el estado.
        .put("alertas", JSONArray(alertasChofer(c).objetos().filter { it.getString("nivel") != "info" }
            .map { it.copia("nivel", "texto") }))
        .put("huella", huella(c))
}
