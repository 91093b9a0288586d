/*
 * Uploads one photo as the single archivo part to a path built from lado, after rejecting anything
 * over 15 MB, and returns the raw reply bytes.
 */
package com.quadarix.tecrisi.net

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sube la foto de un lado de la licencia. */
internal suspend fun Api.subirLicencia(datos: ByteArray, lado: String): ByteArray = withContext(Dispatchers.IO) {
    // 15 * 1024 * 1024 is 15,728,640 bytes; a larger array throws IllegalArgumentException before
    // any connection is opened.
    require(datos.size <= 15 * 1024 * 1024) { "La imagen pesa más de 15 MB" }
    val frontera = "Tecrisi${UUID.randomUUID()}"
    // lado goes into the path as given, with no encoding.
    val conn = conexion("/api/app/licencia/foto/$lado", "POST",
        "multipart/form-data; boundary=$frontera")
    try {
        conn.outputStream.use { out ->
            out.write(("--$frontera\r\nContent-Disposition: form-data; name=\"archivo\"; " +
                "filename=\"licencia.jpg\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                .toByteArray(Charsets.UTF_8))
            out.write(datos)
            out.write("\r\n--$frontera--\r\n".toByteArray(Charsets.UTF_8))
        }
        leer(conn)
    } finally {
        conn.disconnect()
    }
}
