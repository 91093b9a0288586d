package com.quadarix.tecrisi.net

import android.content.Context
import android.net.Uri
import com.quadarix.tecrisi.ocr.LectorTexto
import com.quadarix.tecrisi.ui.prepararFoto

/** Foto de un documento lista para subir: JPEG reducido y, si se pide, el texto leído en el teléfono. */
object DocumentoFoto {
    /**
     * Returns the reduced JPEG and the read text. The text is null whenever conTexto is false.
     */
    suspend fun preparar(c: Context, uri: Uri, conTexto: Boolean): Pair<ByteArray, String?> {
        // The photo is prepared before the text is read, so a failure in prepararFoto skips the
        // reading.
        val jpeg = prepararFoto(c, uri)
        // La lectura se hace en el teléfono; el servidor saca los campos del texto.
        val texto = if (conTexto) LectorTexto.leer(c, uri) else null
        return jpeg to texto
    }
}
