/*
 * Wraps the server's claim endpoints in typed suspend calls: each one builds a path, sends it
 * through Api.pedir or Api.subirArchivos, and maps the JSON reply into the data classes below
 * using the private lista helpers. Text put into query strings is first URL-encoded with enc. The
 * five catalog lists are shared through one cached field, which olvidarCatalogos clears. Only opt
 * getters read fields, so missing keys become empty strings, zero or false rather than errors.
 */
package com.quadarix.tecrisi.net

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Los siniestros: lectura, captura, catálogos, seguimiento y fotos. */
object ApiSiniestros {

    data class Estatus(val codigo: String, val nombre: String, val total: Int)

    data class Fila(
        val id: Int, val folio: String, val asegurado: String,
        val aseguradora: String, val fecha: String, val estatus: String,
        val codigo: String, val deducible: Boolean, val ciudad: String,
    )

    data class Pagina(
        val total: Int, val hayMas: Boolean,
        val estatus: List<Estatus>, val filas: List<Fila>,
    )

    data class Opcion(val id: String, val nombre: String)

    /**
     * Reads the page's status counts from the "estatus" array and its rows from "data", and either
     * array may be absent and yield an empty list; note that Fila.folio comes from the "siniestro"
     * key and Fila.fecha from "fechareporte".
     */
    suspend fun lista(q: String, estatus: String, pagina: Int): Pagina {
        val j = JSONObject(Api.pedir(
            "/api/siniestros/movil?q=${q.enc()}&estatus=${estatus.enc()}&pagina=$pagina"))
        fun estatus(x: JSONObject) = Estatus(x.optString("codigo"), x.optString("nombre"),
            x.optInt("total"))
        fun fila(x: JSONObject) = Fila(x.optInt("id"), x.optString("siniestro"),
            x.optString("asegurado"), x.optString("aseguradora"),
            x.optString("fechareporte"), x.optString("estatus"),
            x.optString("codigo"), x.optBoolean("deducible"), x.optString("ciudad"))
        return Pagina(
            total = j.optInt("total"), hayMas = j.optBoolean("hay_mas"),
            estatus = lista(j.optJSONArray("estatus")) { estatus(it) },
            filas = lista(j.optJSONArray("data")) { fila(it) },
        )
    }

    suspend fun obtener(id: Int): JSONObject =
        JSONObject(Api.pedir("/api/siniestros/$id"))

    /** Crea (id == null) o actualiza. */
    suspend fun guardar(id: Int?, datos: JSONObject): JSONObject =
        JSONObject(if (id == null) Api.pedir("/api/siniestros/", "POST", datos)
                   else Api.pedir("/api/siniestros/$id", "PUT", datos))

    /**
     * A null excepto is sent as 0; the result is the reply's "existe" flag, which is false when
     * that key is missing.
     */
    suspend fun existe(folio: String, excepto: Int?): Boolean =
        JSONObject(Api.pedir(
            "/api/siniestros/verificar?siniestro=${folio.enc()}&excepto=${excepto ?: 0}"))
            .optBoolean("existe")

    data class Catalogos(
        val aseguradoras: List<Opcion>, val analistas: List<Opcion>,
        val personal: List<Opcion>, val estados: List<Opcion>,
        val estatus: List<Opcion>,
    )

    /**
     * Holds the last complete catalog load; it is null before the first load and after
     * olvidarCatalogos.
     */
    private var catalogos: Catalogos? = null

    suspend fun catalogos(): Catalogos {
        // A cached value returns at once with no request.
        catalogos?.let { return it }
        // Each catalog is a top-level JSON array whose id and name keys differ per endpoint, so
        // the key names are passed in, e.g. "idestado" and "nombreedo" for states.
        suspend fun ej(url: String, a: String, n: String) =
            lista(org.json.JSONArray(Api.pedir(url))) {
                Opcion(it.optString(a), it.optString(n)) }
        val c = Catalogos(
            aseguradoras = ej("/api/catalogos/aseguradoras", "id", "nombre"),
            analistas = ej("/api/catalogos/analistas", "idusuario", "nombre"),
            personal = ej("/api/catalogos/personal", "idusuario", "nombre"),
            estados = ej("/api/catalogos/estados", "idestado", "nombreedo"),
            estatus = ej("/api/catalogos/status", "idedosiniestro", "edosiniestrodes"),
        )
        // The cache is stored only after all five requests succeed; if any throws, nothing is kept
        // and the next call fetches all five again.
        catalogos = c
        return c
    }

    fun olvidarCatalogos() { catalogos = null }

    // --- seguimiento ---

    data class Etapa(
        val numero: Int, val nombre: String, val codigo: String,
        val fecha: String, val observacion: String,
    )

    data class Seguimiento(
        val codigo: String, val estatus: String, val cambio: String,
        val modifico: String, val analista: String, val medidor: String,
        val colocador: String, val etapas: List<Etapa>,
    )

    /**
     * A missing "siniestro" object is replaced by an empty one, so analista, medidor and colocador
     * come out as empty strings.
     */
    private fun seguimiento(j: JSONObject): Seguimiento {
        val s = j.optJSONObject("siniestro") ?: JSONObject()
        return Seguimiento(
            codigo = j.optString("statustatus"),
            estatus = j.optString("estatus"),
            cambio = j.optString("fechacambio"),
            modifico = j.optString("modifico"),
            analista = s.optString("analista"),
            medidor = s.optString("maestro_medidor"),
            colocador = s.optString("maestro_colocador"),
            etapas = lista(j.optJSONArray("etapas")) {
                Etapa(it.optInt("numero"), it.optString("nombre"),
                    it.optString("codigo"), it.optString("fecha"),
                    it.optString("observacion")) },
        )
    }

    suspend fun seguimiento(id: Int): Seguimiento =
        seguimiento(JSONObject(Api.pedir("/api/seguimiento/$id")))

    /**
     * Only each stage's numero, fecha and observacion are sent, not its nombre or codigo; a blank
     * date or note goes out as JSON null, so fecha "" becomes null, and the server's reply is
     * parsed again as the new Seguimiento.
     */
    suspend fun guardarSeguimiento(
        id: Int, codigo: String, etapas: List<Etapa>,
    ): Seguimiento = seguimiento(JSONObject(Api.pedir(
        "/api/seguimiento/$id", "PUT",
        JSONObject()
            .put("statustatus", codigo)
            .put("etapas", org.json.JSONArray(etapas.map {
                JSONObject()
                    .put("numero", it.numero)
                    .put("fecha", it.fecha.ifBlank { null } ?: JSONObject.NULL)
                    .put("observacion", it.observacion.ifBlank { null } ?: JSONObject.NULL)
            }))
    )))

    // --- fotos ---

    data class Foto(val id: Int, val descripcion: String, val url: String, val fecha: String)

    suspend fun fotos(id: Int): List<Foto> {
        val j = JSONObject(Api.pedir("/api/fotos/$id"))
        return lista(j.optJSONArray("fotos")) {
            Foto(it.optInt("id"), it.optString("descripcion"),
                 it.optString("url"), it.optString("fecha")) }
    }

    /** Sube imágenes; devuelve lo que el servidor rechazó. */
    suspend fun subirFotos(id: Int, imagenes: List<ByteArray>): List<String> {
        // Files are named by list position, so three images become foto-1.jpg, foto-2.jpg and
        // foto-3.jpg.
        val archivos = imagenes.mapIndexed { i, b -> "foto-${i + 1}.jpg" to b }
        val j = JSONObject(Api.subirArchivos(
            "/api/fotos/$id", "archivos", archivos))
        // A reply without "rechazadas" means nothing was rejected and gives an empty list.
        return lista2(j.optJSONArray("rechazadas"))
    }

    suspend fun describirFoto(idFoto: Int, descripcion: String) {
        // A blank description is sent as JSON null rather than as an empty string.
        Api.pedir("/api/fotos/foto/$idFoto", "PUT",
            JSONObject().put("descripcion", descripcion.ifBlank { null } ?: JSONObject.NULL))
    }

    suspend fun borrarFoto(idFoto: Int) {
        Api.pedir("/api/fotos/foto/$idFoto", "DELETE")
    }

    suspend fun ordenarFotos(id: Int, ids: List<Int>) {
        // The order of ids in the list is the order that is sent.
        Api.pedir("/api/fotos/$id/orden", "PUT",
            JSONObject().put("ids", org.json.JSONArray(ids)))
    }

    /**
     * Every element must be a JSON object, because getJSONObject throws on anything else.
     */
    private fun <T> lista(a: org.json.JSONArray?, f: (JSONObject) -> T): List<T> =
        if (a == null) emptyList()
        else List(a.length()) { f(a.getJSONObject(it)) }

    /**
     * Non-string elements are turned into their string form by optString.
     */
    private fun lista2(a: org.json.JSONArray?): List<String> =
        if (a == null) emptyList()
        else List(a.length()) { a.optString(it) }

    /**
     * Uses form encoding, so a space becomes "+" and non-ASCII text becomes UTF-8 percent escapes.
     */
    private fun String.enc(): String = URLEncoder.encode(this, "UTF-8")
}
