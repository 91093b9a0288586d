/*
 * Keeps a bounded first-in first-out queue of JSON records in memory, mirrored as one line per
 * record in a file under the app's files directory. Records without "_id" get a random one;
 * additions are appended, while trimming and removals rewrite the whole file through a temporary
 * copy.
 */
package com.quadarix.tecrisi.rastreo

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Cola(c: Context, nombre: String, private val maximo: Int = 20_000) {
    private val archivo = File(c.filesDir, "$nombre.jsonl")
    private val memoria = ArrayDeque<String>()

    init {
        if (archivo.exists()) {
            // Only the newest maximo non-blank lines are loaded, and a malformed line makes the
            // constructor throw.
            archivo.readLines().filter { it.isNotBlank() }.takeLast(maximo).forEach { linea ->
                val o = JSONObject(linea)
                if (!o.has("_id")) o.put("_id", UUID.randomUUID().toString())
                memoria.addLast(o.toString())
            }
        }
        if (memoria.isNotEmpty()) reescribir()
    }

    @get:Synchronized
    val tamano: Int get() = memoria.size

    @Synchronized
    fun agregar(j: JSONObject) {
        if (!j.has("_id")) j.put("_id", UUID.randomUUID().toString())
        val linea = j.toString()
        memoria.addLast(linea)
        // Over the limit the oldest entries go: with maximo 3 and a fourth add, one is dropped and
        // the whole file is rewritten.
        if (memoria.size > maximo) {
            while (memoria.size > maximo) memoria.removeFirst()
            reescribir()
        } else {
            archivo.appendText(linea + "\n")
        }
    }

    @Synchronized
    fun primeras(n: Int): List<JSONObject> = memoria.take(n).map { JSONObject(it) }

    @Synchronized
    fun quitar(n: Int) {
        repeat(minOf(n, memoria.size)) { memoria.removeFirst() }
        reescribir()
    }

    @Synchronized
    fun confirmar(registros: JSONArray) {
        val ids = (0 until registros.length()).map { registros.getJSONObject(it).getString("_id") }.toSet()
        // Matching by "_id" removes confirmed records anywhere in the queue, and unknown ids are
        // ignored.
        memoria.removeAll { ids.contains(JSONObject(it).getString("_id")) }
        reescribir()
    }

    // Escribe a un archivo temporal y lo renombra sobre el definitivo.
    private fun reescribir() {
        val tmp = File(archivo.path + ".tmp")
        tmp.writeText(if (memoria.isEmpty()) "" else memoria.joinToString("\n", postfix = "\n"))
        if (!tmp.renameTo(archivo)) throw IllegalStateException("No se pudo guardar la cola")
    }
}
