package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp

import com.quadarix.tecrisi.net.ApiOperacion
import com.quadarix.tecrisi.net.SesionVencidaException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// ─── Lista de choferes ───────────────────────────────────────────────────────

@Composable
private fun ListaChoferes(
    recarga: Int,
    salir: () -> Unit,
    alAbrir: (Int) -> Unit,
    alNuevo: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var lista by remember { mutableStateOf<List<ApiOperacion.ChoferFila>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busqueda by remember { mutableStateOf("") }
    var filtro by remember { mutableStateOf("activos") }

    // Una sesión vencida cierra la pantalla; cualquier otro fallo se muestra como error.
    fun cargar(): Job = scope.launch {
        try {
            lista = ApiOperacion.choferes()
            // The error is cleared only after a successful load. A failed reload keeps the
            // previous rows and shows the message above them.
            error = null
        } catch (e: SesionVencidaException) {
            salir()
        } catch (e: Exception) {
            // An exception without a message is reported as "Sin conexión".
            error = e.message ?: "Sin conexión"
        }
    }

    // Loading reruns whenever recarga changes, so the caller bumps it to force a refresh.
    LaunchedEffect(recarga) { cargar() }

    // The search runs over name, unit and phone joined with spaces, so one query can span adjacent
    // fields. "avisos" keeps only active drivers with at least one "danger" notice. Any unknown
    // filter value falls back to active drivers.
    val visibles = (lista ?: emptyList()).filter { c ->
        (busqueda.isBlank() ||
            "${c.nombre} ${c.unidad} ${c.telefono}".contains(busqueda, ignoreCase = true)) &&
            when (filtro) {
                "avisos" -> c.activo && c.avisos.any { it.nivel == "danger" }
                "baja" -> !c.activo
                else -> c.activo
            }
    }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                OutlinedTextField(
                    value = busqueda,
                    onValueChange = { busqueda = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Buscar") },
                )
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = filtro == "activos", onClick = { filtro = "activos" }, label = { Text("Activos") })
                    FilterChip(selected = filtro == "avisos", onClick = { filtro = "avisos" }, label = { Text("Avisos") })
                    FilterChip(selected = filtro == "baja", onClick = { filtro = "baja" }, label = { Text("Baja") })
                }
            }
            error?.let { mensaje ->
                item {
                    Text(mensaje)
                    TextButton(onClick = { cargar() }) { Text("Reintentar") }
                }
            }
            // Rows appear only after a successful load. Until then the list shows just the search,
            // chips and any error.
            if (lista != null) {
                items(visibles) { c ->
                    ChoferItem(chofer = c, alAbrir = { alAbrir(c.id) })
                }
            }
        }
        ExtendedFloatingActionButton(
            text = { Text("Nuevo") },
            icon = { Icon(Icons.Default.Add, contentDescription = null) },
            onClick = alNuevo,
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            containerColor = Paleta.naranja,
            contentColor = Color.White,
        )
    }
}

// ─── Ficha del chofer ────────────────────────────────────────────────────────

private val PermisoChofer.label: String
    get() = when (this) {
        PermisoChofer.FULL -> "Conductor"
        PermisoChofer.MN -> "Materiales no atómicos"
        PermisoChofer.ALL_RISK -> "Todos los riesgos"
    }

private fun habilitacionTexto(h: ApiOperacion.Habilitacion): String = when (h) {
    is ApiOperacion.Habilitacion.Vigente ->
        if (h.hastaIso != null) "Vigente hasta ${fechaCorta(h.hastaIso)}" else "Vigente"
    is ApiOperacion.Habilitacion.ConObservacion ->
        "Vigente · ${h.motivo} ${fechaCorta(h.hastaIso)}"
    is ApiOperacion.Habilitacion.Vencida ->
        "Vencida${h.hastaIso?.let { " · ${fechaCorta(it)}" } ?: ""}"
    is ApiOperacion.Habilitacion.Suspendida ->
        "Suspendida${h.hastaIso?.let { " · ${fechaCorta(it)}" } ?: ""}"
    is ApiOperacion.Habilitacion.SinDatos -> "Sin habilitación cargada"
}

private fun Color.claro(): Color {
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(toArgb(), hsv)
    // Only brightness is replaced, so hue and saturation stay. HSVToColor returns an opaque color,
    // so any alpha in the input is dropped. For example, a dark orange becomes a pale orange.
    hsv[2] = 0.93f
    return Color(android.graphics.Color.HSVToColor(hsv))
}
