/*
 * Shows a searchable, paged list of claims from ApiSiniestros and switches between that list, a
 * detail screen and a form screen. SiniestrosScreen stores navigation in two integers: editando
 * (null for no form, -1 for a new record, a positive id to edit that record) and abierto (0 for
 * the list, a positive id for that detail). Returning from detail or saving a form bumps recarga,
 * which restarts the list's loading effect. ListaSiniestros reloads page 0 when the search, status
 * filter or recarga changes, and appends the next page as the user scrolls near the end. Each row
 * is drawn by TarjetaSiniestro, coloured by colorEstatus.
 */
package com.quadarix.tecrisi.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.tecrisi.net.ApiSiniestros
import com.quadarix.tecrisi.net.SesionVencidaException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SiniestrosScreen(salir: () -> Unit) {
    // Only abierto is saveable, so the open detail survives recreation; editando and recarga start
    // over.
    var abierto by rememberSaveableInt()
    var editando by remember { mutableStateOf<Int?>(null) }
    var recarga by remember { mutableIntStateOf(0) }

    when {
        // The form takes precedence over the detail. takeIf maps -1 (new) to a null id, so
        // editando = -1 passes null and editando = 7 passes 7.
        editando != null -> {
            BackHandler { editando = null }
            SiniestroFormScreen((editando ?: 0).takeIf { it > 0 }, salir) { guardado ->
                editando = null
                // On save the saved id's detail opens and the list is flagged for reload. On
                // cancel (null), whatever abierto was before is shown again.
                if (guardado != null) { abierto = guardado; recarga++ }
            }
        }
        abierto > 0 -> {
            // Leaving the detail bumps recarga, so when the list returns its effect restarts and
            // fetches page 0 again.
            BackHandler { abierto = 0; recarga++ }
            SiniestroDetalleScreen(abierto, salir, { abierto = 0; recarga++ }, { editando = abierto })
        }
        else -> ListaSiniestros(recarga, salir, { abierto = it }, { editando = -1 })
    }
}

@Composable private fun rememberSaveableInt() = androidx.compose.runtime.saveable.rememberSaveable { mutableIntStateOf(0) }

@Composable
private fun ListaSiniestros(recarga: Int, salir: () -> Unit, alAbrir: (Int) -> Unit, alNuevo: () -> Unit) {
    val scope = rememberCoroutineScope()
    var busqueda by remember { mutableStateOf("") }
    var estatus by remember { mutableStateOf("") }
    var filas by remember { mutableStateOf(emptyList<ApiSiniestros.Fila>()) }
    var catalogo by remember { mutableStateOf(emptyList<ApiSiniestros.Estatus>()) }
    var total by remember { mutableIntStateOf(0) }
    var pagina by remember { mutableIntStateOf(0) }
    var hayMas by remember { mutableStateOf(false) }
    var cargando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Número de la última carga pedida: una carga cancelada solo apaga el indicador si ninguna otra la relevó.
    var cargas by remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()

    // Every call takes a new number in cargas. Page 0 replaces filas and later pages append. An
    // expired session calls salir, and other failures store the message, or "Sin conexión" when
    // there is none.
    suspend fun cargar(i: Int) {
        val carga = ++cargas
        cargando = true
        try {
            val lista = ApiSiniestros.lista(busqueda, estatus, i)
            filas = if (i == 0) lista.filas else filas + lista.filas
            catalogo = lista.estatus; total = lista.total; hayMas = lista.hayMas; pagina = i; error = null
        } catch (e: SesionVencidaException) { salir() } catch (e: CancellationException) {
            // Cancelada por una búsqueda, un filtro o un desplazamiento nuevos: no es un error.
            if (carga == cargas) cargando = false
            // Rethrowing skips the cargando = false below, so the indicator stays on when a newer
            // load replaced this one.
            throw e
        } catch (e: Exception) { error = e.message ?: "Sin conexión" }
        // Reached after success, session expiry or an ordinary error, but never after
        // cancellation.
        cargando = false
    }

    // A change to any key cancels the previous run of this effect and the cargar call inside it.
    LaunchedEffect(busqueda, estatus, recarga) {
        // Sin más páginas de la consulta anterior: la que venía en camino se cancela y no se añade.
        hayMas = false
        // Each keystroke restarts the effect inside the 400 ms wait, so only the last typed query
        // is fetched. A blank query loads at once.
        if (busqueda.isNotBlank()) delay(400)
        cargar(0)
    }
    // True when the last visible index is within 4 of the item count. With 20 items and index 16
    // visible, 16 >= 16 gives true. An empty list gives 0 >= -4, which is also true.
    val alFinal by remember { derivedStateOf { val u = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0; u >= listState.layoutInfo.totalItemsCount - 4 } }
    // The query effect sets hayMas to false, which changes this key and cancels any next-page load
    // still running here. The !cargando check prevents two page loads at once.
    LaunchedEffect(alFinal, hayMas) { if (alFinal && hayMas && !cargando) cargar(pagina + 1) }

    Box(Modifier.fillMaxSize()) {
        // The 96 dp bottom padding keeps the last cards clear of the floating button.
        LazyColumn(
            Modifier.fillMaxSize(), listState,
            contentPadding = androidx.compose.foundation.layout.PaddingValues(20.dp, 20.dp, 20.dp, 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Uses the default locale's grouping, so 12345 shows as "12,345" under an English
            // locale.
            item { Encabezado("Siniestros", "${"%,d".format(total)} activos") }
            item {
                val forma = RoundedCornerShape(16.dp)
                OutlinedTextField(
                    busqueda, { busqueda = it }, singleLine = true, shape = forma, modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Buscar folio, asegurado, serie…") }, leadingIcon = { Icon(Icons.Default.Search, null) },
                    trailingIcon = { if (busqueda.isNotEmpty()) IconButton({ busqueda = "" }) { Icon(Icons.Default.Close, null) } }
                )
            }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item {
                        FilterChip(selected = estatus.isEmpty(), onClick = { estatus = "" }, label = { Text("Todos") },
                            shape = CircleShape, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Paleta.naranja, selectedLabelColor = Color(0xFF231403)))
                    }
                    // && binds before ||, so a chip appears when its count is positive and its
                    // name has a letter, or when it is the current filter. The selected filter
                    // stays visible even if its count drops to zero.
                    items(catalogo.filter { it.total > 0 && it.nombre.any(Char::isLetter) || it.codigo == estatus }) {
                        FilterChip(selected = it.codigo == estatus, onClick = { estatus = it.codigo }, label = { Text(it.nombre) }, shape = CircleShape)
                    }
                }
            }
            // The retry runs in the composition scope, not in either effect, and reloads page 0.
            error?.let { item { TarjetaError(it) { scope.launch { cargar(0) } } } }
            // The empty state appears only when no load is running and no error is shown, so it
            // does not flash during a fetch.
            if (filas.isEmpty() && !cargando && error == null) {
                item { EstadoVacio(Icons.Default.SearchOff, "Sin resultados", if (busqueda.isNotBlank()) "Prueba con otro número o nombre." else null) }
            }
            // Keying by id keeps each card's state tied to its record when pages are appended.
            items(filas, key = { it.id }) { fila -> TarjetaSiniestro(fila) { alAbrir(fila.id) } }
            if (cargando) item { CargaFila() }
        }
        ExtendedFloatingActionButton(
            onClick = alNuevo, icon = { Icon(Icons.Default.Add, null) }, text = { Text("Nuevo siniestro") },
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            containerColor = Paleta.naranja, contentColor = Color(0xFF231403)
        )
    }
}

@Composable
internal fun TarjetaSiniestro(fila: ApiSiniestros.Fila, alTocar: () -> Unit) {
    // A blank code gets the muted colour directly, without a lookup.
    val color = if (fila.codigo.isBlank()) Paleta.tenue else colorEstatus(fila.codigo)
    Tarjeta(onClick = alTocar, padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconoInsignia(Icons.Default.Description, color, 42.dp)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(fila.folio, color = Paleta.texto, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(fila.asegurado.ifBlank { "Sin asegurado" }, color = Paleta.texto, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(listOf(fila.aseguradora, fila.ciudad).filter(String::isNotBlank).joinToString(" · "), color = Paleta.tenue, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Column(horizontalAlignment = Alignment.End) {
                // A blank status shows "Sin seguimiento". Otherwise the raw text is recased by
                // nombreBonito.
                Etiqueta(if (fila.estatus.isBlank()) "Sin seguimiento" else nombreBonito(fila.estatus), color)
                // A blank date is passed as null to fechaSimple.
                Text(fechaSimple(fila.fecha.ifBlank { null }), Modifier.padding(top = 6.dp), color = Paleta.tenue, fontSize = 11.sp)
                if (fila.deducible) Etiqueta("Deducible", Paleta.ambar, Modifier.padding(top = 4.dp))
            }
        }
    }
}

/**
 * Codes outside this list fall back to the same muted colour as "01ME".
 */
fun colorEstatus(codigo: String): Color = when (codigo) {
    "01ME" -> Paleta.tenue
    "02CT" -> Paleta.cian
    "03AA" -> Paleta.violeta
    "03PR" -> Paleta.violeta
    "04CL" -> Paleta.ambar
    "05FI" -> Paleta.ambar
    "06FA" -> Paleta.naranja
    "07CO" -> Paleta.rojo
    "08PA" -> Paleta.verde
    else -> Paleta.tenue
}

/**
 * Lowercases the whole string, then capitalises the first character, so "EN PROCESO" becomes "En
 * proceso".
 */
fun nombreBonito(s: String) = s.lowercase().replaceFirstChar { it.uppercase() }
