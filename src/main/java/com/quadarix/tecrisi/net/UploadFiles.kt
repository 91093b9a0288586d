/*
 * Posts a multipart form in which every file becomes its own part under the same field name, each
 * declared as image/jpeg, and returns the reply decoded as UTF-8.
 */
package com.quadarix.tecrisi.net

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sube una o más imágenes a una ruta multipart. El campo se repite si hay varias. */
internal suspend fun Api.subirArchivos(ruta: String, archivos: List<Pair<String, ByteArray>>, campo: String): String =
    withContext(Dispatchers.IO) {
        val frontera = "Sinister${UUID.randomUUID()}"
        val conn = conexion(ruta, "POST", "multipart/form-data; boundary=$frontera")
        // Sets a read timeout of 120,000 ms, which is two minutes, for the reply.
        conn.readTimeout = 120_000
        try {
            conn.outputStream.use { out ->
                for ((nombre, datos) in archivos) {
                    out.write(("--$frontera\r\nContent-Disposition: form-data; name=\"$campo\"; " +
                        "filename=\"$nombre\"\r\nContent-Type: image/jpeg\r\n\r\n").toByteArray(Charsets.UTF_8))
                    out.write(datos)
                    // The CRLF after each file's bytes separates that part from the next boundary
                    // line.
                    out.write("\r\n".toByteArray(Charsets.UTF_8))
                }
                // With an empty list, only this closing boundary is sent.
                out.write("--$frontera--\r\n".toByteArray(Charsets.UTF_8))
            }
            String(leer(conn), Charsets.UTF_8)
        } finally {
            conn.disconnect()
        }
    }
