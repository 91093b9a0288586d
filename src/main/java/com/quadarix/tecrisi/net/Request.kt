/*
 * Sends a request on the IO dispatcher, writing any non-null body as UTF-8 text from its
 * toString(), and decodes the reply as UTF-8.
 */
package com.quadarix.tecrisi.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Api.pedir(ruta: String, metodo: String, cuerpo: Any?): String = withContext(Dispatchers.IO) {
    val conn = conexion(ruta, metodo, if (cuerpo != null) "application/json; charset=utf-8" else null)
    try {
        if (cuerpo != null) conn.outputStream.use { it.write(cuerpo.toString().toByteArray(Charsets.UTF_8)) }
        String(leer(conn), Charsets.UTF_8)
    } finally {
        // Runs even when writing or reading throws.
        conn.disconnect()
    }
}
