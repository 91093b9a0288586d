/*
 * Servidor de reemplazo, área de sesión: entrada (/api/app/login), accesos del perfil (/api/app/accesos)
 * y datos del usuario actual (/api/app/yo).
 */
package servidor

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun Servidor.sesion() {
    ruta("POST", "/api/app/login", publica = true) {
        val b = json()
        requeridos(b, "username", "password")
        // Sin X-Empresa vale cualquier empresa; con ella, la empresa debe existir y el usuario ser suyo.
        val empresa = encabezado("X-Empresa")?.takeIf { it.isNotBlank() }
        if (empresa != null && lista("empresas").objetos().none { it.optString("codigo") == empresa })
            falla(404, "No existe la empresa «$empresa»")
        val u = usuarioPorLogin(b.getString("username").trim())
        if (u == null || !u.has("clave") || u.getString("clave") != b.getString("password") ||
            (empresa != null && u.optString("empresa") != empresa)
        ) falla(401, "Usuario o contraseña incorrectos")
        if (!u.optBoolean("activo", true)) falla(403, "Tu cuenta está desactivada")
        val token = UUID.randomUUID().toString()
        sesiones[token] = u.getInt("id")
        JSONObject().put("token", token).put("nombre", u.getString("nombre")).put("perfil", u.getString("perfil"))
    }

    ruta("GET", "/api/app/accesos") {
        val u = usuario
        val propias = u.optJSONArray("modulos")?.let { m -> (0 until m.length()).map { m.getString(it) } }.orEmpty()
        val modulos = JSONArray(lista("modulos").objetos().filter { it.getString("ruta") in propias })
        JSONObject().put("perfil", u.getString("perfil"))
            .put("chofer", !u.isNull("chofer_id"))
            .put("administracion", modulos.length() > 0)
            .put("modulos", modulos)
    }

    ruta("GET", "/api/app/yo") { yo(usuario) }
}

/** Datos del usuario: su ficha de chofer, su unidad, sus rutas abiertas y sus alertas. */
fun Servidor.yo(u: JSONObject): JSONObject {
    val c = if (u.isNull("chofer_id")) null else buscar("choferes", u.getInt("chofer_id"))
    val chofer = c?.copia("nombre", "telefono", "tipo_sangre", "alergias", "licencia_numero", "licencia_ambito",
        "licencia_tipo", "licencia_permanente", "licencia_vigencia", "foto_url", "contactos")
        ?.put("licencia_tipo_descripcion", descripcionLicencia(c))
        ?: JSONObject().put("nombre", u.getString("nombre"))
    val alertas = c?.let { alertasChofer(it) } ?: JSONArray()
    val r = JSONObject()
        .put("chofer", chofer)
        .put("alertas", alertas)
        .put("puede_manejar", alertas.objetos().none { it.optBoolean("bloquea") })
        .put("walkie_usuario_id", u.getInt("id"))
        .put("perfil", u.getString("perfil"))
        .put("rutas", JSONArray(lista("rutas").objetos()
            .filter { it.optInt("usuario_id") == u.getInt("id") && it.optString("estado") in setOf("pending", "in_progress", "paused") }
            .map { ruta ->
                ruta.copia("id", "nombre", "estado", "distancia_km", "modo").put("paradas", JSONArray(
                    ruta.optJSONArray("paradas")?.objetos().orEmpty().map { it.copia("id", "orden", "cliente", "direccion", "estado") }))
            }))
    c?.let { lista("vehiculos").objetos().firstOrNull { v -> v.optInt("chofer_id") == it.getInt("id") } }?.let { v ->
        r.put("unidad", v.copia("id", "placas", "marca", "modelo", "anio", "color", "foto_url", "odometro_km",
            "obd_adaptador", "combustible_pct", "ficha"))
    }
    return r
}

/** Descripción del tipo de licencia según el catálogo del ámbito ("Estatal"/"Federal"). */
fun Servidor.descripcionLicencia(c: JSONObject): String? =
    datos.optJSONObject("catalogos")?.optJSONObject("licencias")?.optJSONObject(c.optString("licencia_ambito"))
        ?.optString(c.optString("licencia_tipo"))?.takeIf { it.isNotEmpty() }

/** Alertas del chofer según sus datos de hoy; las de nivel danger que bloquean le impiden manejar. */
fun alertasChofer(c: JSONObject): JSONArray {
    val a = JSONArray()
    fun alerta(nivel: String, texto: String, bloquea: Boolean = false) =
        a.put(JSONObject().put("nivel", nivel).put("texto", texto).put("bloquea", bloquea))
    val hoy = hoy()
    val enUnMes = java.time.LocalDate.now().plusDays(30).toString()
    if (!c.optBoolean("activo", true)) alerta("danger", "Chofer dado de baja", true)
    if (!c.optBoolean("licencia_permanente")) {
        val vigencia = if (c.isNull("licencia_vigencia")) "" else c.getString("licencia_vigencia")
        when {
            vigencia.isEmpty() -> alerta("danger", "Sin vigencia de licencia registrada", true)
            vigencia < hoy -> alerta("danger", "Licencia vencida desde el $vigencia", true)
            vigencia <= enUnMes -> alerta("warning", "La licencia vence el $vigencia")
        }
    }
    if (c.optString("licencia_ambito") == "Federal") {
        val apto = if (c.isNull("apto_medico_vigencia")) "" else c.getString("apto_medico_vigencia")
        if (apto.isEmpty() || apto < hoy) alerta("danger", "Apto médico vencido o sin registrar", true)
    }
    when (c.optString("licencia_validacion")) {
        "rechazada" -> alerta("warning", "Licencia rechazada: " + c.optString("licencia_nota").ifBlank { "vuelve a tomar las fotos" })
        "validada" -> {}
        else -> alerta("info", "Licencia en revisión")
    }
    return a
}
