package com.quadarix.tecrisi.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.quadarix.tecrisi.net.ApiSiniestros
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
// Pestaña Fotos
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.fotosPestanaItem(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    launcherGaleria: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    fotoUri: MutableState<Uri?>,
    fotoSubiendo: MutableState<String?>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The camera result only reports success, so the target file's URI is stored in fotoUri
        // before launching. The result handler reads the photo from that URI. The authority
        // "<package>.files" must match the one declared for the FileProvider, or getUriForFile
        // throws.
        Button(
            onClick = {
                val dir = java.io.File(context.cacheDir, "documentos")
                dir.mkdirs()
                val file = java.io.File.createTempFile("siniestro-", ".jpg", dir)
                fotoUri.value = FileProvider.getUriForFile(
                    context, "${context.packageName}.files", file
                )
                launcher.launch(fotoUri.value!!)
            },
            modifier = Modifier.weight(1f).height(50.dp),
            enabled = fotoSubiendo.value == null,
            shape = RoundedCornerShape(14.dp)
        ) { Text("Hacer foto", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp) }

        // ImageOnly limits the system picker to images. The launcher's result is null when the
        // user picks nothing.
        OutlinedButton(
            onClick = {
                launcherGaleria.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            },
            modifier = Modifier.weight(1f).height(50.dp),
            enabled = fotoSubiendo.value == null,
            shape = RoundedCornerShape(14.dp)
        ) { Text("Galería", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp) }
    }
    // fotoSubiendo is both the busy flag and the progress text. While it is non-null, both buttons
    // are disabled and this message is shown.
    fotoSubiendo.value?.let { info ->
        Column(Modifier.padding(top = 10.dp)) {
            Text(info, fontSize = 13.sp, color = Paleta.tenue)
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Visor de foto individual con editar descripción y eliminar
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun VisorFoto(
    foto: ApiSiniestros.Foto,
    todas: List<ApiSiniestros.Foto>,
    idSiniestro: Int,
    alCerrar: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on foto.id so that opening a different photo resets the edited text to that photo's
    // description.
    val descripcionEditada = remember(foto.id) { mutableStateOf(foto.descripcion) }
    val mostrarConfirmarBorrado = remember { mutableStateOf(false) }

    // This is -1 if the photo is missing from todas, which makes the counter read "0 de N". For
    // the third of five photos it reads "3 de 5".
    val indice = todas.indexOfFirst { it.id == foto.id }

    // Turning off the platform width lets the black viewer fill the whole screen.
    Dialog(
        onDismissRequest = alCerrar,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.96f))
        ) {
            // Imagen centrada
            AsyncImage(
                model = ImageRequest.Builder(context).data(foto.url).crossfade(true).build(),
                contentDescription = foto.descripcion ?: "Foto del siniestro",
                modifier = Modifier.fillMaxSize().align(Alignment.Center),
                contentScale = ContentScale.Fit
            )

            // Cabecera: cerrar + contador
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .padding(top = 40.dp, start = 10.dp, end = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                IconButton(onClick = alCerrar) {
                    Icon(Icons.Default.Close, "Cerrar", tint = Color.White, modifier = Modifier.size(32.dp))
                }
                Text(
                    "${indice + 1} de ${todas.size}",
                    color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp
                )
            }

            // Caption + descripción abajo
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.70f))
                        )
                    )
                    .padding(horizontal = 14.dp, vertical = 14.dp)
            ) {
                // A null date is shown as an empty line.
                Text(foto.fecha ?: "", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = descripcionEditada.value,
                    onValueChange = { descripcionEditada.value = it },
                    label = { Text("Descripción") },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    singleLine = true,
                    colors = camposColors(),
                    trailingIcon = {
                        if (descripcionEditada.value != (foto.descripcion ?: "")) {
                            // Only shown while the text differs from the stored description, with
                            // a null description counted as empty. The save runs in the
                            // composition's scope and is cancelled if the viewer leaves
                            // composition.
                            IconButton(onClick = {
                                scope.launch {
                                    ApiSiniestros.editarFoto(
                                        context, idSiniestro, foto.id, descripcion = descripcionEditada.value
                                    )
                                }
                            }) { Icon(Icons.Default.Check, "Guardar") }
                        }
                    }
                )
            }

            // Botón borrar
            IconButton(
                onClick = { mostrarConfirmarBorrado.value = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 80.dp)
            ) { Icon(Icons.Default.Delete, "Borrar", tint = Color(0xFFFF8A8A)) }
        }
    }

    // The confirmation is composed outside the Dialog, so it is shown above the full-screen
    // viewer.
    if (mostrarConfirmarBorrado.value) {
        AlertDialog(
            onDismissRequest = { mostrarConfirmarBorrado.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        mostrarConfirmarBorrado.value = false
                        scope.launch {
                            // The viewer closes only when the deletion reports success. On failure
                            // it stays open on the same photo. The confirmation is hidden before
                            // the request, so it does not stay up while the request is in flight.
                            val ok = ApiSiniestros.borrarFoto(context, foto.id)
                            if (ok) alCerrar()
                        }
                    }
                ) { Text("Borrar", color = Color(0xFFFF5252), fontWeight = FontWeight.ExtraBold) }
            },
            dismissButton = {
                TextButton(onClick = { mostrarConfirmarBorrado.value = false }) { Text("Cancelar") }
            },
            title = { Text("¿Borrar esta foto?", color = Paleta.texto, fontWeight = FontWeight.ExtraBold) },
            text = { Text("No se podrá recuperar.", color = Paleta.tenue) },
            containerColor = Paleta.superficie
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// TipoRowEditar — fila de tipo en el mapa que permite activar/desactivar
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun TipoRowEditar(
    label: String,
    emoji: String,
    color: Color,
    importe: String,
    activo: Boolean,
    onToggle: (Boolean) -> Unit,
    onCambiarImporte: (String) -> Unit
) {
    // Inactive rows dim the label to 28% opacity.
    val alpha = if (activo) 1f else 0.28f
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checked state is owned by the caller. onToggle receives the new value and the caller
        // must pass it back as activo.
        Checkbox(activo, onToggle, Modifier.size(28.dp))
        Spacer(Modifier.width(6.dp))
        Text(emoji, fontSize = 12.sp)
        Spacer(Modifier.width(4.dp))
        Text(label, color = color.copy(alpha = alpha), fontWeight = FontWeight.Bold, fontSize = 12.sp)
        Spacer(Modifier.weight(1f))
        // The amount is kept as raw text and is not parsed here. When the row is inactive the
        // field is disabled but keeps its text.
        OutlinedTextField(
            value = importe,
            onValueChange = onCambiarImporte,
            enabled = activo,
            modifier = Modifier.width(110.dp).height(40.dp),
            shape = RoundedCornerShape(10.dp),
            colors = camposColors(),
            singleLine = true,
            suffix = { Text("€", color = Paleta.tenue, fontSize = 11.sp) }
        )
    }
}
