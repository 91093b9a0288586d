package com.quadarix.tecrisi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quadarix.tecrisi.net.ApiOperacion
import kotlinx.coroutines.CoroutineScope

/**
 * Contenido de la lista de choferes: buscador, filtros con contadores,
 * error con reintento, estados de carga y vacío, y las filas visibles.
 */
private fun LazyListScope.contenidoListaChoferes(
  visibles: List<ApiOperacion.ChoferFila>,
  busqueda: MutableState<String>,
  filas: MutableState<List<ApiOperacion.ChoferFila>?>,
  filtro: MutableState<String>,
  error: MutableState<String?>,
  scope: CoroutineScope,
  onSalir: () -> Unit,
  onAbrir: (ApiOperacion.ChoferFila) -> Unit
) {
  item {
    OutlinedTextField(
      value = busqueda.value,
      onValueChange = { busqueda.value = it },
      modifier = Modifier.fillMaxWidth(),
      placeholder = { Text("Buscar chofer") },
      leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
      singleLine = true,
      shape = RoundedCornerShape(16.dp)
    )
  }

  item {
    // Counts come from all loaded rows, not from visibles, so typing a search never changes them;
    // while loading (null) every counter shows 0.
    val todas = filas.value ?: emptyList()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // Cada filtro muestra cuántos choferes caen en él
      listOf(
        "activos" to "Activos \u00b7 ${todas.count { it.activo }}",
        "avisos" to "No pueden manejar \u00b7 ${todas.count { f -> f.activo && f.avisos.any { it.nivel == "danger" } }}",
        "baja" to "Baja \u00b7 ${todas.count { !it.activo }}"
      ).forEach { (clave, etiqueta) ->
        FilterChip(
          selected = filtro.value == clave,
          onClick = { filtro.value = clave },
          label = { Text(etiqueta, maxLines = 1) },
          shape = CircleShape,
          colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = Paleta.naranja,
            selectedLabelColor = Color.White
          )
        )
      }
    }
  }

  // Read once so the non-null message can be passed on.
  val mensajeError = error.value
  if (mensajeError != null) {
    item {
      TarjetaError(mensajeError, { cargar(scope, onSalir, filas, error) })
    }
  }

  // The spinner disappears once an error is set, even though no rows arrived.
  if (filas.value == null && error.value == null) {
    item { CircularProgressIndicator() }
  }

  // Shown only after a load has produced rows, so an empty result from the filter or search is
  // told apart from still loading.
  if (filas.value != null && visibles.isEmpty()) {
    item { Text("No hay choferes") }
  }

  // Keys must be unique across visibles, because Compose rejects duplicate keys in a lazy list;
  // keying by id keeps each card's state with its driver when filtering reorders rows.
  items(visibles, key = { it.id }) { fila ->
    TarjetaChofer(fila, onClick = { onAbrir(fila) })
  }
}
