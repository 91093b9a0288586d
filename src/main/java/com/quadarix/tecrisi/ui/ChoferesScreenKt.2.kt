package com.quadarix.tecrisi.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Card content of the driver detail screen: photo, name, unit, status and call button.
@Composable
private fun ColumnScope.ChoferTarjetaContenido(
    context: Context,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    campoFoto: MutableState<String>,
    chofer: JSONObject,
    trabajando: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.clickable { elegirFoto(launcher, campoFoto, "foto") }) {
            // The isNull check is needed because optString turns a JSON null into the text "null",
            // which would otherwise be passed as a photo URL; a missing or null key passes null
            // instead.
            Avatar(textoDe(chofer, "nombre"), chofer.optString("foto_url").takeIf { !chofer.isNull("foto_url") }, 72.dp)
            Icon(Icons.Default.PhotoCamera, contentDescription = "Cambiar foto",
                modifier = Modifier.align(Alignment.BottomEnd).size(22.dp).clip(CircleShape)
                    .background(Paleta.naranja).padding(3.dp), tint = Color.White)
        }
        // weight(1f) gives this column the width left beside the 72dp avatar.
        Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
            Text(textoDe(chofer, "nombre"), fontWeight = FontWeight.Bold, fontSize = 19.sp, color = Paleta.texto)
            val unidad = chofer.optJSONObject("unidad")
            // optJSONObject yields null when "unidad" is absent, null or not an object, so all
            // three show the fallback text; missing fields inside it print as empty strings.
            Text(unidad?.let { "${it.optString("placas")} · ${it.optString("descripcion")}" } ?: "Sin unidad asignada",
                color = Paleta.tenue, fontSize = 13.sp)
            // optBoolean defaults to false, so a driver without an "activo" field is shown as
            // dropped.
            Etiqueta(if (chofer.optBoolean("activo")) "Activo" else "Dado de baja",
                if (chofer.optBoolean("activo")) Paleta.verde else Paleta.tenue,
                modifier = Modifier.padding(top = 6.dp))
        }
    }
    if (trabajando.value) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 10.dp))
    }

    val telefono = textoDe(chofer, "telefono")
    // The call button appears only for a non-blank phone.
    if (telefono.isNotBlank()) {
        Button(onClick = { llamarA(context, telefono) },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            shape = RoundedCornerShape(12.dp)) {
            // No description here, since the adjacent text already names the action.
            Icon(Icons.Default.Call, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Llamar · $telefono")
        }
    }
}
