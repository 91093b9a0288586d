package com.quadarix.tecrisi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quadarix.tecrisi.net.ApiVerificacion
import com.quadarix.tecrisi.net.SesionVencidaException

@Composable
fun CulturaRapidaScreen(alCerrar: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val datos = remember { mutableStateOf<ApiVerificacion.Cultura?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val enCarga = remember { mutableStateOf(false) }
    val visible = remember { mutableStateOf(true) }
    val foto = remember { mutableStateOf<String?>(null) }
    // Runs once when the screen enters composition; the Unit key keeps recompositions from
    // refetching.
    LaunchedEffect(Unit) {
        try {
            datos.value = ApiVerificacion.cultura()
        } catch (e: SesionVencidaException) {
            // An expired session closes the screen instead of showing an error, so the caller
            // decides what comes next.
            alCerrar()
        } catch (e: Exception) {
            // Any other failure is shown as text, falling back to a fixed message when the
            // exception carries none.
            error.value = e.message ?: "Sin conexión"
        }
    }
    // Platform default width is off so the dialog can fill the whole screen.
    Dialog(onDismissRequest = alCerrar, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = Paleta.fondo) {
            // State holders are passed, not values, so the content can update loading, visibility
            // and the selected photo itself.
            culturaRapidaContenido(
                context = context, alCerrar = alCerrar, datos = datos,
                error = error, scope = scope, enCarga = enCarga, visible = visible,
                foto = foto,
            )
        }
    }
    // Full-screen preview of the selected photo; tapping anywhere closes it.
    foto.value?.let { path ->
        Dialog(onDismissRequest = { foto.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Clearing the path removes this dialog; both back and a tap do the same.
            Box(modifier = Modifier.fillMaxSize().background(Color.Black).clickable { foto.value = null }, contentAlignment = Alignment.Center) {
                FotoRemota(path, Modifier.fillMaxWidth(), Icons.Default.Description, ContentScale.Fit)
            }
        }
    }
}
