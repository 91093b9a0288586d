package com.quadarix.tecrisi.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.tecrisi.net.ApiSiniestros
import kotlinx.coroutines.launch
import org.json.JSONObject

val TIPOS_DOCUMENTO = listOf("1" to "Aseguradora", "2" to "Privado", "3" to "Contenido", "4" to "Venta mostrador")

@Composable
fun SiniestroDetalleScreen(
    id: Int,
    salir: () -> Unit,
    alVolver: () -> Unit,
    alEditar: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var datos by remember { mutableStateOf<JSONObject?>(null) }
    var catalogos by remember { mutableStateOf<ApiSiniestros.Catalogos?>(null) }
    var seguimiento by remember { mutableStateOf<ApiSiniestros.Seguimiento?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only the tab index survives recreation. Everything else is fetched again by the
    // LaunchedEffect below.
    var pestana by rememberSaveable { mutableIntStateOf(0) }

    // Steps run in order and stop at the first failure, so earlier fields keep what they got and
    // the error is cleared only when all three loads succeed. A missing record becomes an error
    // rather than a null screen.
    fun cargar() = scope.launch { runCatching {
        datos = RepositorioSiniestros.detalle(id) ?: throw Exception("El siniestro ya no existe.")
        seguimiento = ApiSiniestros.leerSeguimiento(id)
        catalogos = RepositorioSiniestros.catalogos()
        error = null
    }.onFailure {
        // An expired session sends the user out instead of showing the error
        if (it.message?.contains("expir") == true) salir() else { error = avisoError(it) }
    } }

    fun pdf(ruta: String, nombre: String) = scope.launch { runCatching { Impresion.compartirPdf(context, ruta, nombre) }.onFailure { Toast.makeText(context, avisoError(it), Toast.LENGTH_LONG).show() } }

    // Keyed on id, so opening another record reloads it. The old values stay on screen until the
    // new ones arrive.
    LaunchedEffect(id) { cargar() }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = alVolver) { Icon(Icons.Outlined.ArrowBack, "Volver", tint = Paleta.texto) }
            Column(Modifier.weight(1f)) {
                Text("SINIESTRO", color = Paleta.naranja, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp)
                Text(datos?.optString("siniestro") ?: "…", color = Paleta.texto, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
            // Before the detail loads, the file name falls back to the numeric id.
            IconButton(onClick = { pdf("/api/siniestros/$id/hoja", "Hoja-${datos?.optString("siniestro") ?: id}") }) { Icon(Icons.Outlined.PictureAsPdf, "Hoja de trabajo", tint = Paleta.texto) }
            IconButton(onClick = alEditar, enabled = datos != null) { Icon(Icons.Outlined.Edit, "Editar", tint = Paleta.texto) }
        }
        error?.let { Box(Modifier.padding(16.dp)) { TarjetaError(it, { cargar() }) } }
        // The progress bar shows only on the first load. After an error, a retry keeps the error
        // card visible instead.
        if (datos == null && error == null) LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp))
        datos?.let { d ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The isNull check is needed because org.json optString turns a JSON null into
                    // the text "null", which would otherwise hide the "Sin asegurado" fallback.
                    Text((if (d.isNull("asegurado")) "" else d.optString("asegurado")).ifBlank { "Sin asegurado" }, color = Paleta.texto, fontWeight = FontWeight.SemiBold, maxLines = 2)
                    // The insurer is matched by its id as a string. The text stays empty while the
                    // catalogs are unloaded or when no entry matches.
                    Text(catalogos?.aseguradoras?.firstOrNull { it.id == d.optString("idseguradora") }?.nombre.orEmpty(), color = Paleta.tenue, fontSize = 13.sp)
                }
                seguimiento?.let { Etiqueta(if (it.estatus.isBlank()) "Sin seguimiento" else it.estatus.nombreBonito(), it.codigo.colorEstatus()) }
            }
            val opciones = listOf("Datos", "Seguimiento", "Fotos")
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                opciones.forEachIndexed { indice, texto -> SegmentedButton(selected = pestana == indice, onClick = { pestana = indice }, shape = SegmentedButtonDefaults.itemShape(indice, opciones.size), colors = SegmentedButtonDefaults.colors(activeContainerColor = Paleta.naranja.copy(alpha = .2f), activeContentColor = Paleta.naranja, inactiveContentColor = Paleta.tenue, inactiveContainerColor = Paleta.superficie), icon = {}) { Text(texto) } }
            }
            when (pestana) {
                // The returned tracking replaces the local copy, so the header label updates
                // without a reload.
                1 -> SeguimientoPestana(id, seguimiento, catalogos) { seguimiento = it }
                2 -> FotosPestana(id, d.optString("siniestro"), salir) { pdf("/api/fotos/$id/pdf", "Fotografico-${d.optString("siniestro")}") }
                else -> DatosPestana(d, catalogos)
            }
        }
    }
}
