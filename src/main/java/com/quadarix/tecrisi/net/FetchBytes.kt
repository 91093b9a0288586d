package com.quadarix.tecrisi.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** GET de bytes: null si falla la lectura. */
internal suspend fun Api.bytes(ruta: String): ByteArray? = withContext(Dispatchers.IO) {
    val conn = conexion(ruta, "GET")
    try {
        // Any failure while reading becomes null instead of an exception; the connection is still
        // closed.
        runCatching { leer(conn) }.getOrNull()
    } finally {
        conn.disconnect()
    }
}
