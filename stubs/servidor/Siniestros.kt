/*
 * Servidor de reemplazo, área de siniestros (sección F): lista, ficha, alta y edición con el folio único,
 * catálogos, seguimiento por etapas, fotos (subida, descripción, borrado y orden) y los dos PDF
 * (hoja de trabajo y reporte fotográfico), hechos al pedirlos con el texto de la ficha y de sus fotos.
 */
package servidor

import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** Renglones por página de la lista. */
private const val POR_PAGINA = 20

/** Claves que la app no escribe: las pone el servidor o son de uso interno. */
private val INTERNAS = setOf("idmovint", "fechacreacion", "condicion", "seguimiento", "fotos")

fun Servidor.siniestros() {
    ruta("GET", "/api/siniestros/movil") {
        val q = consulta["q"].orEmpty().trim().lowercase()
        val estatus = consulta["estatus"].orEmpty()
        val pagina = consulta["pagina"]?.toIntOrNull() ?: 0
        val buscados = lista("siniestros").objetos()
            .filter { it.optString("condicion", "1") == "1" }
            .filter { s -> q.isEmpty() || listOf(s.optString("siniestro"), s.optString("asegurado"),
                nombreAseguradora(s), s.optString("poliza")).any { it.lowercase().contains(q) } }
        // Los conteos por estatus son sobre la búsqueda, antes de filtrar por estatus.
        val conteo = JSONArray(estatusCatalogo().map { e ->
            JSONObject().put("codigo", e.getString("codigo")).put("nombre", e.getString("nombre"))
                .put("total", buscados.count { codigoDe(it) == e.getString("codigo") })
        })
        val filtrados = buscados.filter { estatus.isEmpty() || codigoDe(it) == estatus }
            .sortedWith(compareByDescending<JSONObject> { it.optString("fechareporte") }.thenByDescending { it.getInt("idmovint") })
        val filas = filtrados.drop(pagina * POR_PAGINA).take(POR_PAGINA).map { s ->
            JSONObject().put("id", s.getInt("idmovint")).put("siniestro", s.optString("siniestro"))
                .put("asegurado", texto(s, "asegurado")).put("aseguradora", nombreAseguradora(s))
                .put("fechareporte", texto(s, "fechareporte"))
                .put("estatus", nombreEstatus(codigoDe(s))).put("codigo", codigoDe(s))
                .put("deducible", s.optBoolean("tiene_deducible"))
                .put("ciudad", texto(s, "alcandiamupio").ifBlank { nombreEstado(s) })
        }
        JSONObject().put("total", filtrados.size).put("hay_mas", (pagina + 1) * POR_PAGINA < filtrados.size)
            .put("estatus", conteo).put("data", JSONArray(filas))
    }

    ruta("GET", "/api/siniestros/verificar") {
        val folio = consulta["siniestro"].orEmpty()
        JSONObject().put("existe", folioOcupado(folio, consulta["excepto"]?.toIntOrNull() ?: 0))
    }

    ruta("GET", "/api/siniestros/{id}") {
        val s = siniestro(entero())
        JSONObject().also { r -> s.keys().forEach { k -> if (k != "seguimiento" && k != "fotos") r.put(k, s.get(k)) } }
    }

    ruta("POST", "/api/siniestros/") { guardarSiniestro(null, json(), usuario) }
    ruta("PUT", "/api/siniestros/{id}") { guardarSiniestro(entero(), json(), usuario) }

    // Catálogos: arreglos sueltos, con los nombres de campo del sistema de siniestros.
    ruta("GET", "/api/catalogos/aseguradoras") {
        JSONArray(catalogo("aseguradoras").map { JSONObject().put("id", it.getInt("id")).put("nombre", it.getString("nombre")) })
    }
    ruta("GET", "/api/catalogos/analistas") { usuariosDe("analistas") }
    ruta("GET", "/api/catalogos/personal") { usuariosDe("personal") }
    ruta("GET", "/api/catalogos/estados") {
        JSONArray(catalogo("estados").map { JSONObject().put("idestado", it.getInt("id")).put("nombreedo", it.getString("nombre")) })
    }
    ruta("GET", "/api/catalogos/status") {
        JSONArray(estatusCatalogo().map {
            JSONObject().put("idedosiniestro", it.getString("codigo")).put("edosiniestrodes", it.getString("nombre"))
        })
    }

    ruta("GET", "/api/seguimiento/{id}") { seguimiento(siniestro(entero())) }

    ruta("PUT", "/api/seguimiento/{id}") {
        val s = siniestro(entero())
        val b = json()
        requeridos(b, "statustatus")
        val codigo = b.getString("statustatus")
        if (estatusCatalogo().none { it.getString("codigo") == codigo }) falla(422, "Estatus desconocido: $codigo")
        val etapas = b.optJSONArray("etapas")?.objetos().orEmpty()
        val numeros = 1..estatusCatalogo().size
        etapas.firstOrNull { it.optInt("numero") !in numeros }?.let { falla(422, "No existe la etapa ${it.opt("numero")}") }
        val seg = s.optJSONObject("seguimiento") ?: JSONObject().also { s.put("seguimiento", it) }
        val guardadas = seg.optJSONArray("etapas")?.objetos().orEmpty().associateBy { it.optInt("numero") }.toMutableMap()
        etapas.forEach { e ->
            val n = e.getInt("numero")
            guardadas[n] = JSONObject().put("numero", n)
                .put("fecha", if (e.isNull("fecha")) JSONObject.NULL else e.getString("fecha").take(10))
                .put("observacion", if (e.isNull("observacion")) JSONObject.NULL else e.getString("observacion"))
        }
        seg.put("statustatus", codigo).put("fechacambio", ahora()).put("modifico", usuario.getString("nombre"))
            .put("etapas", JSONArray(guardadas.toSortedMap().values))
        seguimiento(s)
    }

    ruta("GET", "/api/fotos/{id}") { JSONObject().put("fotos", JSONArray(fotosDe(siniestro(entero())).objetos())) }

    ruta("POST", "/api/fotos/{id}") {
        val id = entero()
        val fotos = fotosDe(siniestro(id))
        val rechazadas = JSONArray()
        partes.filter { it.nombre == "archivos" }.forEach { p ->
            if (!esImagen(p.datos)) { rechazadas.put("${p.archivo ?: "archivo"}: no es una imagen JPEG o PNG"); return@forEach }
            val nueva = nuevoIdFoto()
            val url = guardarArchivo("/archivos/siniestros/$id/foto-$nueva.jpg", p.datos, "image/jpeg")
            fotos.put(JSONObject().put("id", nueva).put("descripcion", "").put("url", url).put("fecha", ahora()))
        }
        JSONObject().put("rechazadas", rechazadas)
    }

    ruta("PUT", "/api/fotos/foto/{id}") {
        val b = json()
        foto(entero()).second.put("descripcion", if (b.isNull("descripcion")) "" else b.getString("descripcion").trim())
        null
    }

    ruta("DELETE", "/api/fotos/foto/{id}") {
        val (fotos, f) = foto(entero())
        (0 until fotos.length()).first { fotos.getJSONObject(it) === f }.let { fotos.remove(it) }
        archivos.remove(f.getString("url"))
        null
    }

    ruta("PUT", "/api/fotos/{id}/orden") {
        val fotos = fotosDe(siniestro(entero()))
        val ids = json().optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.optInt(it) } }.orEmpty()
        val porId = fotos.objetos().associateBy { it.getInt("id") }
        if (ids.size != porId.size || ids.toSet() != porId.keys) falla(422, "El orden debe traer cada foto del siniestro una vez")
        val ordenadas = ids.map { porId.getValue(it) }
        while (fotos.length() > 0) fotos.remove(0)
        ordenadas.forEach { fotos.put(it) }
        null
    }

    ruta("GET", "/api/siniestros/{id}/hoja") {
        val s = siniestro(entero())
        val seg = seguimiento(s)
        val lineas = mutableListOf("HOJA DE TRABAJO", "Siniestro ${s.optString("siniestro")}", "",
            "Asegurado: ${texto(s, "asegurado")}", "Aseguradora: ${nombreAseguradora(s)}",
            "Poliza: ${texto(s, "poliza")}", "Reporte: ${texto(s, "fechareporte")}",
            "Direccion: " + listOf(texto(s, "calle"), texto(s, "colonia"), texto(s, "alcandiamupio"), nombreEstado(s))
                .filter { it.isNotBlank() }.joinToString(", "),
            "Telefono: ${texto(s, "telefonot")}", "Cristales: ${texto(s, "cristales")}",
            "Estatus: ${seg.getString("estatus")}", "Observaciones: ${texto(s, "observaciones")}", "", "Etapas:")
        seg.getJSONArray("etapas").objetos().filter { !it.isNull("fecha") || !it.isNull("observacion") }.forEach {
            lineas += "${it.getInt("numero")}. ${it.getString("nombre")} ${it.optString("fecha")} ${it.optString("observacion")}"
        }
        bytes(pdf(lineas), "application/pdf")
    }

    ruta("GET", "/api/fotos/{id}/pdf") {
        val s = siniestro(entero())
        val fotos = fotosDe(s).objetos()
        val lineas = mutableListOf("REPORTE FOTOGRAFICO", "Siniestro ${s.optString("siniestro")}",
            "Asegurado: ${texto(s, "asegurado")}", "${fotos.size} fotos", "")
        fotos.forEachIndexed { i, f -> lineas += "${i + 1}. ${f.optString("descripcion").ifBlank { "Sin descripcion" }} (${f.optString("fecha")})" }
        bytes(pdf(lineas), "application/pdf")
    }
}

private fun Servidor.siniestro(id: Int): JSONObject =
    buscar("siniestros", id, "idmovint") ?: falla(404, "No existe el siniestro $id")

/** Texto del campo: "" si falta o es null. */
private fun texto(s: JSONObject, k: String): String = if (s.isNull(k)) "" else s.get(k).toString()

private fun Servidor.catalogo(nombre: String): List<JSONObject> =
    datos.getJSONObject("catalogos").getJSONArray(nombre).objetos()

private fun Servidor.estatusCatalogo() = catalogo("estatus")

private fun codigoDe(s: JSONObject): String = s.optJSONObject("seguimiento")?.optString("statustatus").orEmpty()

private fun Servidor.nombreEstatus(codigo: String): String =
    estatusCatalogo().firstOrNull { it.getString("codigo") == codigo }?.getString("nombre").orEmpty()

private fun Servidor.nombreAseguradora(s: JSONObject): String =
    catalogo("aseguradoras").firstOrNull { it.getInt("id") == s.optInt("idseguradora") }?.getString("nombre").orEmpty()

private fun Servidor.nombreEstado(s: JSONObject): String =
    catalogo("estados").firstOrNull { it.getInt("id") == s.optInt("idestado") }?.getString("nombre").orEmpty()

/** Usuarios del catálogo [nombre] (una lista de ids de usuario) como {idusuario, nombre}. */
private fun Servidor.usuariosDe(nombre: String): JSONArray {
    val ids = datos.getJSONObject("catalogos").getJSONArray(nombre)
    return JSONArray((0 until ids.length()).mapNotNull { buscar("usuarios", ids.getInt(it)) }
        .map { JSONObject().put("idusuario", it.getInt("id")).put("nombre", it.getString("nombre")) })
}

/** El folio ya lo usa otro siniestro (sin contar el [excepto]); no distingue mayúsculas ni espacios de los lados. */
private fun Servidor.folioOcupado(folio: String, excepto: Int): Boolean = lista("siniestros").objetos().any {
    it.getInt("idmovint") != excepto && it.optString("siniestro").trim().equals(folio.trim(), ignoreCase = true)
}

/** Alta (id null) o cambio de la ficha; el folio es obligatorio y único. */
private fun Peticion.guardarSiniestro(id: Int?, b: JSONObject, quien: JSONObject): JSONObject {
    val actual = id?.let { servidor.siniestro(it) }
    requeridos(b, "siniestro")
    val folio = b.getString("siniestro").trim()
    if (servidor.folioOcupado(folio, id ?: 0)) falla(409, "Ese número de siniestro ya existe")
    val s = actual ?: JSONObject().put("idmovint", servidor.nuevoId("siniestros", "idmovint"))
        .put("fechacreacion", ahora()).put("condicion", "1")
        .put("seguimiento", JSONObject().put("statustatus", servidor.estatusCatalogo().first().getString("codigo"))
            .put("fechacambio", ahora()).put("modifico", quien.getString("nombre")).put("etapas", JSONArray()))
        .put("fotos", JSONArray())
        .also { servidor.lista("siniestros").put(it) }
    b.keys().forEach { k -> if (k !in INTERNAS) s.put(k, b.get(k)) }
    s.put("siniestro", folio)
    return JSONObject().put("idmovint", s.getInt("idmovint"))
}

/** Seguimiento como lo lee la app: una etapa por estatus del catálogo, con lo guardado de cada una. */
private fun Servidor.seguimiento(s: JSONObject): JSONObject {
    val seg = s.optJSONObject("seguimiento") ?: JSONObject()
    val guardadas = seg.optJSONArray("etapas")?.objetos().orEmpty().associateBy { it.optInt("numero") }
    val codigo = seg.optString("statustatus")
    fun nombreUsuario(k: String) = if (s.isNull(k)) "" else buscar("usuarios", s.optInt(k))?.getString("nombre").orEmpty()
    return JSONObject().put("statustatus", codigo).put("estatus", nombreEstatus(codigo))
        .put("fechacambio", seg.optString("fechacambio")).put("modifico", seg.optString("modifico"))
        .put("siniestro", JSONObject().put("analista", nombreUsuario("analista"))
            .put("maestro_medidor", texto(s, "maestro_medidor")).put("maestro_colocador", texto(s, "maestro_colocador")))
        .put("etapas", JSONArray(estatusCatalogo().mapIndexed { i, e ->
            val g = guardadas[i + 1]
            JSONObject().put("numero", i + 1).put("nombre", e.getString("nombre")).put("codigo", e.getString("codigo"))
                .put("fecha", g?.takeIf { !it.isNull("fecha") }?.getString("fecha").orEmpty())
                .put("observacion", g?.takeIf { !it.isNull("observacion") }?.getString("observacion").orEmpty())
        }))
}

private fun fotosDe(s: JSONObject): JSONArray = s.optJSONArray("fotos") ?: JSONArray().also { s.put("fotos", it) }

/** La foto [idFoto] de cualquier siniestro, con la lista que la tiene. */
private fun Servidor.foto(idFoto: Int): Pair<JSONArray, JSONObject> = lista("siniestros").objetos().firstNotNullOfOrNull { s ->
    fotosDe(s).let { f -> f.objetos().firstOrNull { it.optInt("id") == idFoto }?.let { f to it } }
} ?: falla(404, "No existe la foto $idFoto")

private fun Servidor.nuevoIdFoto(): Int =
    (lista("siniestros").objetos().flatMap { fotosDe(it).objetos() }.maxOfOrNull { it.optInt("id") } ?: 0) + 1

private fun esImagen(b: ByteArray): Boolean =
    (b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte()) ||
        (b.size > 8 && b[0] == 0x89.toByte() && String(b, 1, 3, Charsets.ISO_8859_1) == "PNG")

/** PDF mínimo y válido: una página A4 con [lineas] de texto en Helvetica (WinAnsi). */
private fun pdf(lineas: List<String>): ByteArray {
    val texto = StringBuilder("BT /F1 11 Tf 14 TL 50 800 Td\n")
    lineas.take(54).forEach { l ->
        texto.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n")
    }
    val contenido = texto.append("ET").toString().toByteArray(Charsets.ISO_8859_1)
    val objetos = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
    )
    val out = ByteArrayOutputStream()
    fun escribir(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
    val posiciones = mutableListOf<Int>()
    escribir("%PDF-1.4\n")
    objetos.forEachIndexed { i, o -> posiciones += out.size(); escribir("${i + 1} 0 obj\n$o\nendobj\n") }
    posiciones += out.size()
    escribir("5 0 obj\n<< /Length ${contenido.size} >>\nstream\n")
    out.write(contenido)
    escribir("\nendstream\nendobj\n")
    val xref = out.size()
    escribir("xref\n0 6\n0000000000 65535 f \n")
    posiciones.forEach { escribir("%010d 00000 n \n".format(it)) }
    escribir("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toByteArray()
}
