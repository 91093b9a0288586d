package com.quadarix.tecrisi.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

import com.quadarix.tecrisi.net.ApiSiniestros

// Pestaña de fotos: cámara y galería, subida, grilla de fotos y visor.
@Composable
private fun FotosPestana(id: Int, folio: String, salir: () -> Unit, alPdf: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var fotos by remember { mutableStateOf<List<ApiSiniestros.Foto>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Foto abierta en el visor.
    var fotoSeleccionadaId by remember { mutableStateOf<Int?>(null) }

    // Uri donde la cámara guarda la foto.
    var fotoUri by remember { mutableStateOf<Uri?>(null) }
    // Each call starts a separate coroutine, so overlapping loads can finish in any order.
    fun cargarFotos() = scope.launch {
        ApiSiniestros.descargarFotos(context, id)
            .onSuccess { fotos = it }
            .onFailure {
                // An expired session closes the session and leaves the screen, and the return
                // skips the fallback below. Any other failure keeps the screen open.
                if (it.message == "SESION_EXPIRADA") { Sesion.cerrar(context); salir(); return@onFailure }
                // On a download failure the grid shows the photos already held in the current
                // record. If that is null too, the loader stays up.
                fotos = Sesion.fichaActual?.fotos
            }
    }

    fun subirFotos(uris: List<Uri>) {
        scope.launch {
            // Any earlier message is cleared so that it does not outlive a new upload.
            error = null
            ApiSiniestros.subirFoto(context, id, uris)
                .onSuccess {
                    // Only the first upload error is shown. The grid and counters are still
                    // refreshed, because some photos may have uploaded.
                    if (it.errores.isNotEmpty()) error = it.errores.first()
                    cargarFotos(); refrescarContadores(scope, id)
                }
                .onFailure { if (it.message == "SESION_EXPIRADA") { Sesion.cerrar(context); salir() } else error = it.message }
        }
    }

    // Cámara: devuelve si guardó la foto en la Uri asignada.
    val tomarFoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        fotoUri?.let { uri ->
            if (ok) subirFotos(listOf(uri))
        }
    }
    // Galería: hasta 20 imágenes a la vez.
    val elegirFotos = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(20)) { uris ->
        subirFotos(uris)
    }

    // This is keyed on id, so the photos reload whenever the screen shows another record.
    LaunchedEffect(id) { cargarFotos() }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 0.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The camera needs a target Uri set through this callback before it is launched. Without
        // one, the camera result is ignored and nothing is uploaded.
        item { botonesFotos(context, tomarFoto, elegirFotos, { fotoUri = it }, { error = it }) }
        when {
            // A null list means loading is still in progress. An empty list means the record
            // really has no photos.
            fotos == null -> item { Loader("Cargando fotos…") }
            fotos!!.isEmpty() -> item { Vacio("🖼", "Sin fotos por ahora.\nTomá una con la cámara o elegí de la galería.") }
            else -> {
                // This is read once here so the rows below all use the same non-null list.
                val lista = fotos!!
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The count is plural above one, e.g. "1 foto" but "3 fotos".
                        Text(
                            "${lista.size} foto${if (lista.size > 1) "s" else ""}",
                            color = Paleta.tenue,
                            modifier = Modifier.weight(1f),
                        )
                        TextButton(onClick = alPdf) { Icon(Icons.Default.PictureAsPdf, null); Spacer(Modifier.width(4.dp)); Text("Generar PDF") }
                    }
                }
                // Grilla de 2 columnas, armada por filas.
                lista.chunked(2).forEach { fila ->
                    item(key = fila.first().id) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            fila.forEach { f ->
                                Column(
                                    Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(16.dp))
                                        .background(Paleta.superficie)
                                        .clickable { fotoSeleccionadaId = f.id }
                                ) {
                                    FotoRemota(
                                        f.url, Modifier.fillMaxWidth().aspectRatio(1f),
                                        placeholder = Icons.Default.Image, contentScale = ContentScale.Crop,
                                        contentDescription = f.descripcion
                                    )
                                    Text(
                                        f.descripcion.ifBlank { "Sin descripción" },
                                        color = if (f.descripcion.isBlank()) Paleta.tenue else Paleta.texto,
                                        fontSize = 12.sp,
                                        maxLines = 2,
                                        modifier = Modifier.padding(10.dp)
                                    )
                                }
                            }
                            // With 5 photos, chunked(2) gives rows of 2, 2 and 1. Only the last
                            // row gets this spacer, so its photo keeps half the width.
                            if (fila.size == 1) Spacer(Modifier.weight(1f)) // que no se estire sola
                        }
                    }
                }
            }
        }
    }

    // Visor de la foto elegida; al cerrar se recarga la grilla.
    fotos?.firstOrNull { it.id == fotoSeleccionadaId }?.let { inicial ->
        VisorFoto(inicial, fotos!!, id) { fotoSeleccionadaId = null; cargarFotos() }
    }
}
