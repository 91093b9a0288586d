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

fun getAzulTecrisi(): Color = Paleta.cian
fun getRojo(): Color = Paleta.rojo
fun getVerde(): Color = Paleta.verde
fun getAmbar(): Color = Paleta.ambar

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
 * Mientras no hay imagen, muestra [alternativa] o, si falta, [icono] sobre fondo neutro.
 */
@Composable
fun FotoRemota(
    ruta: String?,
    modifier: Modifier,
    icono: ImageVector = Icons.Default.Person,
    escala: ContentScale = ContentScale.Crop,
    descripcion: String? = null,
    clave: String? = ruta,
    alternativa: (@Composable () -> Unit)? = null,
) {
    // Keyed on both ruta and clave, so changing either starts over from the cache. A cache hit
    // shows at once without loading again.
    var bitmap by remember(ruta, clave) { mutableStateOf(if (clave != null) cacheFotos[clave] else null) }
    LaunchedEffect(clave, ruta) {
        // Skips the download when the cache already filled bitmap. With a null ruta nothing loads
        // and the placeholder stays.
        if (ruta != null && bitmap == null) {
            // A null from Api.bytes or undecodable bytes leaves bitmap null and caches nothing, so
            // a later composition with these keys tries again.
            bitmap = withContext(Dispatchers.IO) {
                Api.bytes(ruta)?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
            }?.also { if (clave != null) cacheFotos[clave] = it }
        }
    }
    // Local copy because a delegated property cannot be smart-cast to non-null.
    val b = bitmap
    if (b != null) {
        Image(b, contentDescription = descripcion, modifier = modifier, contentScale = escala)
    } else if (alternativa != null) {
        // The caller's fallback replaces the default icon and gets no background.
        Box(modifier, contentAlignment = Alignment.Center) { alternativa() }
    } else {
        Box(modifier.background(Paleta.elevada), contentAlignment = Alignment.Center) {
            Icon(icono, null, tint = Paleta.tenue)
        }
    }
}
