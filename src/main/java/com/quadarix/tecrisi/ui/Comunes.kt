package com.quadarix.tecrisi.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import com.quadarix.tecrisi.net.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

val azulTecrisi: Color get() = Paleta.cian
val rojo: Color get() = Paleta.rojo
val verde: Color get() = Paleta.verde
val ambar: Color get() = Paleta.ambar

/** Tema de la app: delega en [TemaSinister]. */
@Composable
fun TemaTecrisi(contenido: @Composable () -> Unit) {
    TemaSinister(contenido)
}

/** Caché en memoria de las fotos ya descargadas, indexada por clave. */
private val cacheFotos = mutableMapOf<String, ImageBitmap>()

/** Vacía la caché de fotos de la sesión. */
fun limpiarFotosSesion() = cacheFotos.clear()

/**
 * Imagen descargada con [Api.bytes] y guardada en caché bajo [clave].
 * Mientras no hay imagen, muestra [alternativa] o, si falta, [placeholder] sobre fondo neutro.
 */
@Composable
fun FotoRemota(
    url: String?,
    modifier: Modifier,
    placeholder: ImageVector = Icons.Default.Person,
    contentScale: ContentScale = ContentScale.Crop,
    contentDescription: String? = null,
    clave: String? = url,
    alternativa: (@Composable () -> Unit)? = null,
) {
    // Keyed on both url and clave, so changing either starts over from the cache. A cache hit
    // shows at once without loading again.
    var bitmap by remember(url, clave) { mutableStateOf(if (clave != null) cacheFotos[clave] else null) }
    LaunchedEffect(clave, url) {
        // Skips the download when the cache already filled bitmap. With a null url nothing loads
        // and the placeholder stays.
        if (url != null && bitmap == null) {
            // A failed download (Api.bytes throws ErrorApi) or undecodable bytes leaves bitmap null
            // and caches nothing, so a later composition with these keys tries again.
            bitmap = withContext(Dispatchers.IO) {
                runCatching { Api.bytes(url) }.getOrNull()?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
            }?.also { if (clave != null) cacheFotos[clave] = it }
        }
    }
    // Local copy because a delegated property cannot be smart-cast to non-null.
    val b = bitmap
    if (b != null) {
        Image(b, contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
    } else if (alternativa != null) {
        // The caller's fallback replaces the default icon and gets no background.
        Box(modifier, contentAlignment = Alignment.Center) { alternativa() }
    } else {
        Box(modifier.background(Paleta.elevada), contentAlignment = Alignment.Center) {
            Icon(placeholder, null, tint = Paleta.tenue)
        }
    }
}
