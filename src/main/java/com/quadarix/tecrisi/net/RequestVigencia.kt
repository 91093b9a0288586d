/*
 * Posts a multipart form with two text parts, vigencia and motivo, then the image bytes as the
 * evidencia part, and returns the raw reply bytes from leer.
 */
package com.quadarix.tecrisi.net

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Solicitud de vigencia con la imagen de la licencia digital como evidencia. */
internal suspend fun Api.solicitarVigencia(fecha: String, motivo: String, datos: ByteArray): ByteArray =
    withContext(Dispatchers.IO) {
        // A random UUID in the boundary makes it unlikely that the same text appears inside the
        // image bytes or the field values.
        val frontera = "Tecrisi${UUID.randomUUID()}"
        val conn = conexion(
            "/api/app/licencia/solicitud", "POST",
            "multipart/form-data; boundary=$frontera",
        )
        try {
            conn.outputStream.use { out ->
                fun campo(nombre: String, valor: String) {
                    // Each text part is a boundary line, a header, a blank line, the value and a
                    // CRLF; the value is written as given, with no escaping.
                    out.write(("--$frontera\r\nContent-Disposition: form-data; name=\"$nombre\"\r\n\r\n$valor\r\n")
                        .toByteArray(Charsets.UTF_8))
                }
                campo("vigencia", fecha)
                campo("motivo", motivo)
                out.write(("--$frontera\r\nContent-Disposition: form-data; name=\"evidencia\"; " +
                    "filename=\"digital.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").toByteArray(Charsets.UTF_8))
                out.write(datos)
                // The CRLF ends the image part, and the boundary with two trailing dashes closes
                // the whole form.
                out.write("\r\n--$frontera--\r\n".toByteArray(Charsets.UTF_8))
            }
            leer(conn)
        } finally {
            conn.disconnect()
        }
    }
