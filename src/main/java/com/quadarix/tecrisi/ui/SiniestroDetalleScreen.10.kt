package com.quadarix.tecrisi.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.quadarix.tecrisi.net.ApiSiniestros
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Visor a pantalla completa: barra de navegación entre fotos, la imagen y la edición de su descripción.
@Composable
private fun visorFotoContenido(
    foto: ApiSiniestros.Foto,
    list: List<ApiSiniestros.Foto>,
    i: Int,
    limit: Int,
    onClose: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    visible: MutableState<Boolean>,
    descripcion: MutableState<String>,
) {
    Column(Modifier.fillMaxSize().background(Color.Black).systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { }
            // i is zero-based, so the first of three photos reads "Foto 1 de 3".
            Text("Foto ${i + 1} de ${list.size}", color = Color.White, modifier = Modifier.weight(1f))
            // Disabled on the first photo, so the requested index never drops below 0.
            IconButton(onClick = { visorFotoMover(scope, list, i, limit, onClose, context, i - 1) }, enabled = i > 0) { }
            // Disabled at lastIndex, so the requested index never passes the end of the list.
            IconButton(onClick = { visorFotoMover(scope, list, i, limit, onClose, context, i + 1) }, enabled = i < list.lastIndex) { }
            IconButton(onClick = { visible.value = true }) { }
        }
        FotoRemota(foto.url, Modifier.fillMaxWidth().weight(1f), Icons.Default.Image, ContentScale.Fit, foto.descripcion)
        Column(Modifier.background(Paleta.superficie).padding(16.dp)) {
            val texto = descripcion.value
            CampoTexto("Descripción", texto, { descripcion.value = it }, max = 300, lineas = 2)
            // Saving is enabled only while the edited text differs from the photo's current
            // description.
            Button(onClick = {
                scope.launch {
                    try {
                        // Surrounding whitespace is trimmed before sending.
                        val f = ApiSiniestros.updateFotoSiniestro(context, foto.id, descripcion.value.trim())
                        // The field takes the description the server returns, so it shows what was
                        // stored.
                        descripcion.value = f.descripcion
                    } catch (e: Exception) {
                        Toast.makeText(context, e.message ?: "No se pudo guardar la descripción", Toast.LENGTH_LONG).show()
                        // On a failed save the message is shown and the viewer closes.
                        onClose()
                    }
                }
            }, enabled = texto != foto.descripcion, shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { }
        }
    }
}

@Composable
private fun visorFotoBotonSalir(
    visible: MutableState<Boolean>,
    foto: ApiSiniestros.Foto,
    scope: CoroutineScope,
    context: Context,
    onClose: () -> Unit,
) {
    TextButton({
        // Hidden before the request starts, so it cannot be pressed again while the update runs.
        visible.value = false
        scope.launch {
            try {
                // This sends the photo's existing description, not the edited field text.
                ApiSiniestros.updateFotoSiniestro(context, foto.id, foto.descripcion)
            } catch (e: Exception) {
                Toast.makeText(context, e.message ?: "No se pudo guardar la descripción", Toast.LENGTH_LONG).show()
            } finally {
                // Siempre salir del visor, también con error de red.
                onClose()
            }
        }
    }) { }
}
