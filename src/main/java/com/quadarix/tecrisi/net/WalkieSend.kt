/*
 * Posts a raw audio/mp4 body, with the duration, device and optional recipient sent as query
 * parameters, and returns the raw reply bytes.
 */
package com.quadarix.tecrisi.net

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Manda un clip de audio; con `para` se dirige a un destinatario concreto. */
internal suspend fun Api.walkieEnviar(duracionMs: Long, dispositivo: String, para: Int?, audio: ByteArray): ByteArray =
    withContext(Dispatchers.IO) {
        // Only dispositivo is URL-encoded; for example, 1500, "a b" and a null para give
        // duracion_ms=1500&dispositivo=a+b.
        val campos = "duracion_ms=$duracionMs&dispositivo=${URLEncoder.encode(dispositivo, "UTF-8")}" +
            (if (para != null) "&para=$para" else "")
        val conn = conexion("/api/walkie/mensajes?$campos", "POST", "audio/mp4")
        try {
            conn.outputStream.use { it.write(audio) }
            leer(conn)
        } finally {
            conn.disconnect()
        }
    }
