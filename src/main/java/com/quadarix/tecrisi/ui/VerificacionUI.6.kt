package com.quadarix.tecrisi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

// Clears the current state and starts the load in the given scope.
private fun culturaRapidaAccion(
    scope: kotlinx.coroutines.CoroutineScope,
    estado: MutableState<String?>,
    tabla: MutableState<List<Triple<String, String, Int?>>>
) {
    // Resetting the state before launching means the screen drops any previous value while the new
    // load runs.
    estado.value = null
    scope.launch(block = VerificacionUICulturaRapidaScreenClosure2x1x1x2x1x1x1(tabla, estado))
}

private fun JSONObject?.texto(nombre: String): String {
    // Returns an empty string when the object itself is null or the field is absent or JSON null,
    // so callers never see the literal "null" that optString can yield for a JSON null value.
    if (this == null || isNull(nombre)) return ""
    return optString(nombre)
}

@Composable
private fun Documento(
    titulo: String,
    url: String?,
    modifier: Modifier,
    alAbrir: (String) -> Unit
) {
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Paleta.superficie)
            .clickable(enabled = url != null) { url?.let(alAbrir) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(110.dp)
                .background(Paleta.elevada),
            contentAlignment = Alignment.Center
        ) {
            // Without a URL no remote image is requested and a text placeholder fills the fixed
            // 110.dp area instead.
            if (url != null) {
                FotoRemota(url, Modifier.fillMaxSize(), Icons.Default.Description, ContentScale.Crop)
            } else {
                Text("Sin foto", color = Paleta.tenue, fontSize = 12.sp)
            }
        }
        Text(
            titulo,
            modifier = Modifier.padding(10.dp),
            color = Paleta.texto,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2
        )
    }
}
