/*
 * Servidor de reemplazo, área de licencia y unidad del chofer: su licencia (/api/app/licencia), la lectura
 * del texto del frente (/api/app/licencia/leer), las fotos de cada lado (/api/app/licencia/imagen), la
 * solicitud de revisión de vigencia (/api/app/licencia/solicitar-vigencia) y la unidad que maneja
 * (/api/app/unidades, /api/app/unidad). Los datos son los del chofer en la semilla: guardar la licencia,
 * subir una foto o pedir revisión la deja pendiente en la cola de validación de la administración
 * (licencia_validacion), y la decisión de la administración pasa por decidirLicencia.
 */
package servidor

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

fun Servidor.licencia() {
    ruta("GET", "/api/app/licencia") { licenciaDe(chofer()) }

    ruta("PUT", "/api/app/licencia") {
        val c = chofer()
        val b = json()
        requeridos(b, "licencia_numero", "licencia_tipo", "licencia_ambito")
        val ambito = b.getString("licencia_ambito")
        if (ambito !in setOf("Estatal", "Federal")) falla(422, "El ámbito es Estatal o Federal")
        val permanente = b.optBoolean("licencia_permanente")
        if (!permanente) fecha(b, "licencia_vigencia", "la vigencia")
        if (ambito == "Federal") fecha(b, "apto_medico_vigencia", "la vigencia del apto médico")
        val estado = if (b.isNull("licencia_estado")) null else b.getInt("licencia_estado")
        if (estado != null && estados().objetos().none { it.getInt("id") == estado })
            falla(422, "No existe el estado $estado")
        c.put("licencia_numero", b.getString("licencia_numero").trim())
            .put("licencia_tipo", b.getString("licencia_tipo").trim())
            .put("licencia_ambito", ambito)
            .put("licencia_estado", estado ?: JSONObject.NULL)
            .put("licencia_permanente", permanente)
            .put("licencia_vigencia", if (permanente) JSONObject.NULL else b.getString("licencia_vigencia"))
            .put("apto_medico_vigencia", if (ambito == "Federal") b.getString("apto_medico_vigencia") else JSONObject.NULL)
            .put("licencia_restricciones", b.optString("licencia_restricciones"))
        // Los datos personales leídos de la física solo se cambian cuando vienen.
        for (k in listOf("nombre", "curp", "direccion", "tipo_sangre", "fecha_nacimiento"))
            if (!b.isNull(k)) c.put(k, b.getString(k))
        aRevision(c)
    }

    ruta("POST", "/api/app/licencia/leer") {
        val c = chofer()
        val texto = json().optString("texto")
        if (texto.isBlank()) falla(422, "Manda el texto leído de la licencia")
        val campos = leerLicencia(texto)
        // Lo leído queda para comparar con lo capturado (lectura_fisica y la validación).
        c.put("licencia_lectura", JSONObject(campos.toString()).put("leida", ahora()))
        JSONObject().put("campos", campos)
    }

    ruta("POST", "/api/app/licencia/imagen") {
        val c = chofer()
        val lado = consulta["lado"]
        if (lado != "frente" && lado != "reverso") falla(422, "El lado es frente o reverso")
        val imagen = parte("imagen") ?: falla(422, "Falta la imagen")
        if (imagen.datos.isEmpty()) falla(422, "La imagen está vacía")
        val url = guardarArchivo("/archivos/choferes/${c.getInt("id")}/licencia_$lado-${System.nanoTime()}.jpg",
            imagen.datos, imagen.tipo ?: "image/jpeg")
        c.put("licencia_${lado}_url", url)
        aRevision(c)
        JSONObject().put("url", url)
    }

    ruta("POST", "/api/app/licencia/solicitar-vigencia") {
        val c = chofer()
        val fecha = parte("fecha_real")?.texto?.trim().orEmpty()
        val real = runCatching { LocalDate.parse(fecha) }.getOrNull() ?: falla(422, "Usa una fecha válida: AAAA-MM-DD")
        if (real.toString() < hoy()) falla(422, "La vigencia de la licencia digital ya pasó")
        val imagen = parte("imagen")?.takeIf { it.datos.isNotEmpty() } ?: falla(422, "Adjunta la evidencia")
        val url = guardarArchivo("/archivos/choferes/${c.getInt("id")}/vigencia-${System.nanoTime()}.jpg",
            imagen.datos, imagen.tipo ?: "image/jpeg")
        c.put("licencia_solicitud", JSONObject().put("fecha_real", real.toString())
            .put("motivo", parte("motivo")?.texto.orEmpty()).put("evidencia_url", url).put("creada", ahora()))
        aRevision(c)
    }

    ruta("GET", "/api/app/unidades") {
        val c = chofer()
        val id = c.getInt("id")
        // Las libres y la propia; las de otro chofer y las del taller no se ofrecen.
        val propias = lista("vehiculos").objetos()
            .filter { (it.isNull("chofer_id") || it.getInt("chofer_id") == id) && it.optString("estado") != "taller" }
        val r = JSONObject().put("unidades", JSONArray(propias.map { it.copia("id", "placas", "descripcion") }))
        lista("vehiculos").objetos().firstOrNull { !it.isNull("chofer_id") && it.getInt("chofer_id") == id }
            ?.let { r.put("actual", it.getInt("id")) }
        r
    }

    ruta("POST", "/api/app/unidad") {
        val c = chofer()
        val b = json()
        requeridos(b, "vehiculo_id")
        val v = buscar("vehiculos", b.getInt("vehiculo_id")) ?: falla(404, "No existe la unidad")
        val id = c.getInt("id")
        if (!v.isNull("chofer_id") && v.getInt("chofer_id") != id)
            falla(409, "La unidad ${v.optString("placas")} está asignada a otro chofer; pide el cambio a la oficina")
        if (v.optString("estado") == "taller") falla(409, "La unidad ${v.optString("placas")} está en el taller")
        // Un chofer maneja una unidad: la anterior queda libre.
        lista("vehiculos").objetos().filter { !it.isNull("chofer_id") && it.getInt("chofer_id") == id }
            .forEach { it.put("chofer_id", JSONObject.NULL) }
        v.put("chofer_id", id)
    }
}

/** Ficha de chofer del usuario de la petición. */
private fun Peticion.chofer(): JSONObject =
    (if (usuario.isNull("chofer_id")) null else servidor.buscar("choferes", usuario.getInt("chofer_id")))
        ?: falla(403, "Tu usuario no tiene ficha de chofer")

private fun Servidor.estados(): JSONArray = datos.getJSONObject("catalogos").getJSONArray("estados")

/** Revisa que [campo] traiga una fecha AAAA-MM-DD. */
private fun fecha(b: JSONObject, campo: String, nombre: String) {
    if (b.isNull(campo) || runCatching { LocalDate.parse(b.getString(campo)) }.isFailure)
        falla(422, "Falta $nombre o no es una fecha AAAA-MM-DD")
}

/** La licencia cambió: vuelve a la cola de validación de la administración. */
private fun aRevision(c: JSONObject) {
    c.put("licencia_validacion", "pendiente").put("licencia_nota", JSONObject.NULL)
        .put("licencia_revisor", JSONObject.NULL).put("licencia_revisado", JSONObject.NULL)
}

/** La licencia como la lee la app: sus datos, qué fotos tiene, lo leído de la física y su revisión. */
private fun Servidor.licenciaDe(c: JSONObject): JSONObject {
    val r = c.copia("licencia_numero", "licencia_tipo", "licencia_ambito", "licencia_vigencia", "apto_medico_vigencia",
        "licencia_permanente", "licencia_restricciones", "licencia_estado", "nombre", "curp", "direccion",
        "tipo_sangre", "fecha_nacimiento")
        .put("frente", !c.isNull("licencia_frente_url"))
        .put("reverso", !c.isNull("licencia_reverso_url"))
        .put("estados", estados())
    c.optJSONObject("licencia_lectura")?.let { r.put("lectura_fisica", it.copia("licencia_vigencia")) }
    // La revisión de la administración, con el nombre que le da la app a cada estado.
    val estado = when (c.optString("licencia_validacion")) {
        "validada" -> "aprobada"
        "rechazada" -> "rechazada"
        "pendiente" -> "pendiente"
        else -> null
    }
    if (estado != null) r.put("solicitud", JSONObject().put("estado", estado)
        .put("comentario", c.optString("licencia_nota").takeIf { it.isNotBlank() && it != "null" } ?: JSONObject.NULL))
    return r
}

/**
 * Decisión de la administración sobre la licencia del chofer [c] (validar o rechazar, con su nota). Si el
 * chofer pidió revisión de vigencia, validarla deja como vigencia la de su licencia digital.
 */
fun decidirLicencia(c: JSONObject, validar: Boolean, nota: String, revisor: String) {
    c.put("licencia_validacion", if (validar) "validada" else "rechazada").put("licencia_nota", nota)
        .put("licencia_revisor", revisor).put("licencia_revisado", ahora())
    val s = c.optJSONObject("licencia_solicitud") ?: return
    if (validar) c.put("licencia_vigencia", s.getString("fecha_real")).put("licencia_permanente", false)
    c.remove("licencia_solicitud")
}

/**
 * Saca los campos de la licencia del texto leído del frente (líneas "ETIQUETA: valor", o el valor en la
 * línea siguiente). Solo trae las claves que encontró.
 */
private fun leerLicencia(texto: String): JSONObject {
    val lineas = texto.uppercase().lines().map { it.trim() }.filter { it.isNotEmpty() }
    val todo = lineas.joinToString("\n")
    val campos = JSONObject()
    // Valor tras la etiqueta, en su línea o en la siguiente.
    fun tras(etiqueta: String): String? {
        val r = Regex("\\b(?:$etiqueta)\\b\\s*[:.]?\\s*(.*)")
        for ((i, l) in lineas.withIndex()) {
            val m = r.find(l) ?: continue
            return m.groupValues[1].trim().ifEmpty { lineas.getOrNull(i + 1) }
        }
        return null
    }
    fun fechaEn(t: String?): String? {
        t ?: return null
        Regex("(\\d{4})-(\\d{2})-(\\d{2})").find(t)?.let { return it.value }
        return Regex("(\\d{2})[/-](\\d{2})[/-](\\d{4})").find(t)?.destructured?.let { (d, m, a) -> "$a-$m-$d" }
    }
    Regex("\\b(?:NO|N[UÚ]MERO)\\b\\.?\\s*(?:DE LICENCIA)?\\s*:?\\s*(?=[A-Z0-9-]*\\d)([A-Z0-9-]{5,})").find(todo)
        ?.let { campos.put("licencia_numero", it.groupValues[1]) }
    Regex("\\bTIPO\\s*:?\\s*([A-E])\\b").find(todo)?.let { campos.put("licencia_tipo", it.groupValues[1]) }
    campos.put("licencia_ambito", if ("FEDERAL" in todo) "Federal" else "Estatal")
    if ("PERMANENTE" in todo) {
        campos.put("licencia_permanente", true)
    } else {
        fechaEn(tras("VIGENCIA|VENCE|VENCIMIENTO|V[AÁ]LIDA HASTA"))?.let {
            campos.put("licencia_vigencia", it).put("licencia_permanente", false)
        }
    }
    tras("NOMBRE")?.let { campos.put("nombre", it) }
    Regex("\\b([A-Z]{4}\\d{6}[HM][A-Z]{5}[A-Z0-9]\\d)\\b").find(todo)?.let { campos.put("curp", it.groupValues[1]) }
    tras("DOMICILIO|DIRECCI[OÓ]N")?.let { campos.put("direccion", it) }
    Regex("SANGRE\\s*:?\\s*(AB|A|B|O)\\s*([+-])").find(todo)
        ?.let { campos.put("tipo_sangre", it.groupValues[1] + it.groupValues[2]) }
    fechaEn(tras("NACIMIENTO"))?.let { campos.put("fecha_nacimiento", it) }
    return campos
}
