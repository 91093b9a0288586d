package com.quadarix.tecrisi.ocr

// Suplente del lector de texto del teléfono (ML Kit text recognition). Ese lector necesita los
// servicios de Google Play y código nativo de Android, que aquí no corren (Robolectric). Este
// suplente no reconoce letras: devuelve el texto que la foto trae en su descripción EXIF
// (ImageDescription), o null si no trae ninguno, como una foto que no se pudo leer.

import android.content.Context
import android.media.ExifInterface
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LectorTexto {
    /** Texto leído de la foto, o null si no se leyó nada. */
    suspend fun leer(c: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
        c.contentResolver.openInputStream(uri)?.use {
            // Los bytes tal cual: getAttribute cambia los saltos de línea por "?".
            ExifInterface(it).getAttributeBytes(ExifInterface.TAG_IMAGE_DESCRIPTION)
        }?.toString(Charsets.UTF_8)?.trimEnd('\u0000')?.takeIf { it.isNotBlank() }
    }
}
