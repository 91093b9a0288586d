/*
 * Servidor de reemplazo, área de choferes (administración): lista, ficha, catálogos, alta y edición,
 * contactos de emergencia, cuenta de la app, baja y reactivación, y fotos del chofer y de su licencia.
 */
package servidor

import org.json.JSONArray
import org.json.JSONObject

/** Campos de la ficha que la app manda al guardar (texto o null). */
private val CAMPOS_TEXTO = listOf(
    "nombre", "telefono", "direccion", "curp", "fecha_nacimiento", "tipo_sangre", "alergias",
    "condiciones_medicas", "licencia_numero", "licencia_ambito", "licencia_tipo", "licencia_vigencia",
    "licencia_restricciones", "apto_medico_vigencia",
)

/** Campos de la licencia: si cambia alguno, la licencia vuelve a quedar pendiente de validación. */
private val CAMPOS_LICENCIA = listOf(
    "licencia_numero", "licencia_ambito", "licencia_estado", "licencia_tipo", "licencia_vigencia",
    "licencia_permanente",
)

private val CAMPOS_FOTO = mapOf(
    "foto" to "foto_url", "licencia_frente" to "licencia_frente_url", "licencia_reverso" to "licencia_reverso_url",
)

fun Servidor.choferes() {
    ruta("GET", "/api/choferes/") {
        JSONObject().put("data", JSONArray(lista("choferes").objetos().map { c ->
            JSONObject()
                .put("id", c.getInt("id"))
                .put("nombre", c.getString("nombre"))
                .put("telefono", c.optString("telefono"))
                .put("activo", c.optBoolean("activo", true))
                .put("tipo_sangre", c.optString("tipo_sangre"))
                .put("licencia", c.optString("licencia_numero"))
                .put("licencia_vigencia", if (c.isNull("licencia_vigencia")) "" else c.getString("licencia_vigencia"))
                .put("unidad", unidadDe(c)?.optString("placas") ?: "")
                .put("foto_url", c.opt("foto_url") ?: JSONObject.NULL)
                .put("tiene_cuenta", !c.isNull("usuario_id"))
                .put("alertas", alertasChofer(c))
        }))
    }

    ruta("GET", "/api/choferes/catalogos") {
        val cat = datos.getJSONObject("catalogos")
        JSONObject().put("licencias", cat.getJSONObject("licencias")).put("tipos_sangre", cat.getJSONArray("tipos_sangre"))
    }

    ruta("GET", "/api/choferes/{id}") { ficha(chofer(entero())) }

    ruta("POST", "/api/choferes/") {
        val c = JSONObject().put("id", nuevoId("choferes")).put("usuario_id", JSONObject.NULL)
            .put("activo", true).put("licencia_validacion", "pendiente").put("contactos", JSONArray())
        CAMPOS_FOTO.values.forEach { c.put(it, JSONObject.NULL) }
        escribir(c, json())
        lista("choferes").put(c)
        JSONObject().put("idchofer", c.getInt("id"))
    }

    ruta("PUT", "/api/choferes/{id}") {
        val c = chofer(entero())
        escribir(c, json())
        JSONObject().put("idchofer", c.getInt("id"))
    }

    ruta("PUT", "/api/choferes/{id}/contactos") {
        val c = chofer(entero())
        val nuevos = arreglo().objetos()
        if (nuevos.size > 5) falla(422, "Hasta 5 contactos de emergencia")
        nuevos.forEach { requeridos(it, "nombre", "telefono") }
        c.put("contactos", JSONArray(nuevos.map { it.copia("nombre", "parentesco", "telefono") }))
        c.put("modificado", ahora())
        null
    }

    ruta("PUT", "/api/choferes/{id}/cuenta") {
        val c = chofer(entero())
        val b = json()
        requeridos(b, "login")
        val login = b.getString("login").trim()
        val clave = if (b.isNull("clave")) null else b.getString("clave")
        val u = if (c.isNull("usuario_id")) null else buscar("usuarios", c.getInt("usuario_id"))
        usuarioPorLogin(login)?.let { otro ->
            if (otro.getInt("id") != u?.getInt("id")) falla(409, "El usuario «$login» ya existe")
        }
        if (u == null) {
            if (clave == null) falla(422, "La cuenta nueva necesita contraseña")
            val id = nuevoId("usuarios")
            lista("usuarios").put(JSONObject().put("id", id).put("login", login).put("clave", clave)
                .put("nombre", c.getString("nombre")).put("perfil", "Chofer").put("empresa", "tecrisi")
                .put("activo", b.optBoolean("activo", true)).put("chofer_id", c.getInt("id")).put("modulos", JSONArray()))
            c.put("usuario_id", id)
        } else {
            u.put("login", login).put("activo", b.optBoolean("activo", true))
            if (clave != null) u.put("clave", clave)
        }
        null
    }

    ruta("POST", "/api/choferes/{id}/estado") {
        val c = chofer(entero())
        val activo = when (consulta["activo"]) {
            "true" -> true
            "false" -> false
            else -> falla(422, "activo debe ser true o false")
        }
        c.put("activo", activo).put("modificado", ahora())
        // Al darlo de baja ya no entra a la app y su unidad queda libre; al reactivarlo vuelve a entrar.
        if (!c.isNull("usuario_id")) buscar("usuarios", c.getInt("usuario_id"))?.put("activo", activo)
        if (!activo) lista("vehiculos").objetos().filter { it.optInt("chofer_id") == c.getInt("id") }
            .forEach { it.put("chofer_id", JSONObject.NULL) }
        null
    }

    ruta("POST", "/api/choferes/{id}/foto/{campo}") {
        val c = chofer(entero())
        val clave = CAMPOS_FOTO[parametro("campo")] ?: falla(404, "Not Found")
        val archivo = parte("archivos") ?: falla(422, "Falta la foto")
        // Cada foto nueva tiene su propia ruta, así la app no se queda con la anterior en caché.
        val numero = servidor.archivos.size + 1
        c.put(clave, guardarArchivo("/archivos/choferes/${c.getInt("id")}/${parametro("campo")}-$numero.jpg",
            archivo.datos, "image/jpeg"))
        c.put("modificado", ahora())
        if (parametro("campo") != "foto") c.put("licencia_validacion", "pendiente")
        null
    }
}

private fun Peticion.chofer(id: Int): JSONObject = servidor.buscar("choferes", id) ?: falla(404, "No existe el chofer $id")

private fun Peticion.unidadDe(c: JSONObject): JSONObject? =
    servidor.lista("vehiculos").objetos().firstOrNull { it.optInt("chofer_id", -1) == c.getInt("id") }

/** Ficha completa del chofer, como la lee la app (I2). */
private fun Peticion.ficha(c: JSONObject): JSONObject {
    val f = JSONObject(c.toString())
    f.remove("usuario_id")
    val estado = if (c.isNull("licencia_estado")) null else c.getInt("licencia_estado")
    f.put("licencia_estado_nombre", datos.getJSONObject("catalogos").getJSONArray("estados").objetos()
        .firstOrNull { it.getInt("id") == estado }?.getString("nombre") ?: "")
    f.put("licencia_tipo_descripcion", servidor.descripcionLicencia(c) ?: "")
    f.put("modificado", c.optString("modificado"))
    unidadDe(c)?.let { f.put("unidad", it.copia("placas", "descripcion")) }
    f.put("alertas", alertasChofer(c))
    val u = if (c.isNull("usuario_id")) null else servidor.buscar("usuarios", c.getInt("usuario_id"))
    f.put("cuenta", u?.let { JSONObject().put("login", it.getString("login")).put("activo", it.optBoolean("activo", true)) }
        ?: JSONObject.NULL)
    return f
}

/** Pasa al chofer los datos del alta o la edición (I4/I5), con sus reglas. */
private fun Peticion.escribir(c: JSONObject, b: JSONObject) {
    requeridos(b, "nombre")
    val antes = CAMPOS_LICENCIA.map { c.opt(it)?.toString() }
    CAMPOS_TEXTO.forEach { k -> c.put(k, if (b.isNull(k)) JSONObject.NULL else b.get(k).toString().trim()) }
    val estado = b.opt("licencia_estado")
    c.put("licencia_estado", if (estado is Number) estado.toInt() else JSONObject.NULL)
    c.put("licencia_permanente", b.optBoolean("licencia_permanente"))
    if (c.getBoolean("licencia_permanente")) c.put("licencia_vigencia", JSONObject.NULL)
    if (CAMPOS_LICENCIA.map { c.opt(it)?.toString() } != antes) c.put("licencia_validacion", "pendiente")
    c.put("modificado", ahora())
}

