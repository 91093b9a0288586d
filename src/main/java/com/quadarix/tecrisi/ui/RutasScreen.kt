/*
 * Shows scheduled routes as a tabbed list and a form to create or reschedule one, switching
 * between the two through a single nullable id held by RutasScreen. The list loads every route
 * through ApiOperacion.rutas, splits them into tabs on the client and asks for confirmation before
 * deleting. The form loads the drivers and, when editing, the stored plan, then sends a JSON body
 * through guardarRuta. A successful save reports true to RutasScreen, which increments the key of
 * the list's load effect. A SesionVencidaException from any of these calls goes to salir instead
 * of being shown as an error.
 */
package com.quadarix.tecrisi.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddLocation
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.tecrisi.net.ApiOperacion
import com.quadarix.tecrisi.net.SesionVencidaException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/**
 * Maps server estado keys to the labels shown on each card; a key missing here is displayed raw.
 */
private val ESTADOS_RUTA = mapOf(
    "pending" to "Por iniciar", "in_progress" to "En curso",
    "paused" to "En pausa", "completed" to "Terminada",
    "cancelled" to "Cancelada",
)

/**
 * Badge color per estado; pending, paused and any unlisted key all fall through to cian.
 */
private fun colorRuta(estado: String) = when (estado) {
    "in_progress" -> Paleta.naranja
    "completed" -> Paleta.verde
    "cancelled" -> Paleta.tenue
    else -> Paleta.cian
}

/** Lista de rutas programadas y su formulario para crearlas o editarlas. */
@Composable
fun RutasScreen(salir: () -> Unit) {
    // A null value shows the list and -1 opens an empty form. A positive value opens that route
    // for editing. The takeIf below turns any value of zero or less into null, so the form treats
    // it as a new route.
    var editar by remember { mutableStateOf<Int?>(null) } // id | -1 = nueva
    // This is the key of the list's LaunchedEffect, and it is incremented only after the form
    // reports a successful save.
    var recarga by remember { mutableIntStateOf(0) }
    when (val id = editar) {
        null -> ListaRutas(recarga, salir, { editar = it.id }, { editar = -1 })
        else -> {
            // Composed only while the form is shown, so system back closes the form without
            // reporting a save.
            BackHandler { editar = null }
            // Closing always returns to the list, but only a true flag, meaning the route was
            // stored, bumps recarga.
            RutaFormScreen(id.takeIf { it > 0 }, salir) { guardada ->
                editar = null
                if (guardada) recarga++
            }
        }
    }
}

/**
 * Loads all routes and filters them into three tabs on the client. The tab row, the error card,
 * the spinner and the rows are items of one LazyColumn, with the new-route button floating over
 * it. The delete dialog is driven by borrarDelegate, which is also handed to every row so that a
 * row can request deletion by writing its route into it.
 */
@Composable
private fun ListaRutas(
    recarga: Int, salir: () -> Unit, alEditar: (ApiOperacion.RutaFila) -> Unit, alNueva: () -> Unit,
) {
    // Captured for the toast shown when a delete fails.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var rutas by remember { mutableStateOf<List<ApiOperacion.RutaFila>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the selected tab key, "pending", "in_progress" or "historial"; it starts on pending
    // and a reload does not change it.
    var pestaña by remember { mutableStateOf("pending") }
    // Kept as a MutableState object because ContenidoTarjetaRuta receives the state itself and
    // writes the route to delete into it; borrar reads and clears that same state.
    val borrarDelegate = remember { mutableStateOf<ApiOperacion.RutaFila?>(null) }
    var borrar by borrarDelegate

    // Each call starts a new coroutine that replaces the whole list. A success clears any earlier
    // error, while a failure leaves the previous rutas in place, so an older list stays visible
    // below the error card.
    fun cargar() = scope.launch {
        try { rutas = ApiOperacion.rutas(); error = null }
        catch (_: SesionVencidaException) { salir() }
        catch (e: Exception) { error = e.message }
    }

    // Runs when the list enters composition and again whenever recarga changes.
    LaunchedEffect(recarga) {
        cargar()
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp, 12.dp, 20.dp, 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The tab row is always the first item, even while loading or after an error.
            item {
                // Counts come from the full list, not the filtered one, and read 0 before the
                // first load. With routes in pending, paused, in_progress and completed, the chips
                // read Por iniciar · 1 and En curso · 2. Historial has no count.
                val todas = rutas.orEmpty()
                val conteos = mapOf(
                    "pending" to todas.count { it.estado == "pending" },
                    "in_progress" to todas.count { it.estado == "in_progress" || it.estado == "paused" },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(
                        "pending" to "Por iniciar · ${conteos["pending"]}",
                        "in_progress" to "En curso · ${conteos["in_progress"]}",
                        "historial" to "Historial",
                    ).forEach { (k, t) ->
                        FilterChip(
                            selected = pestaña == k, onClick = { pestaña = k },
                            label = { Text(t, maxLines = 1) }, shape = CircleShape,
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = Paleta.naranja,
                                selectedLabelColor = Color.White),
                        )
                    }
                }
            }
            // The retry on the error card calls cargar again; the card stays until a load
            // succeeds.
            error?.let { e -> item { TarjetaError(e) { cargar() } } }
            // The spinner appears only before the first result arrives. Later reloads never reset
            // rutas to null, so they keep the old rows on screen instead.
            if (rutas == null && error == null) item {
                Box(Modifier.fillMaxWidth().height(120.dp), Alignment.Center) {
                    CircularProgressIndicator(color = Paleta.naranja)
                }
            }
            // Historial gathers both finished states; En curso also holds the paused ones. Any other
            // tab matches its estado key exactly, so states not listed here appear in no tab.
            val filas = rutas?.filter {
                if (pestaña == "historial") {
                    it.estado == "completed" || it.estado == "cancelled"
                } else it.estado == pestaña || (pestaña == "in_progress" && it.estado == "paused")
            }.orEmpty()
            // Requires rutas to be non-null, so the empty message never appears while loading or
            // after a failed first load. The hint to create a route appears only on the Por
            // iniciar tab.
            if (rutas != null && filas.isEmpty()) item {
                EstadoVacio(Icons.Default.Route, "Sin rutas aquí",
                    if (pestaña == "pending") "Crea una con el botón Nueva ruta." else null)
            }
            // At most 150 rows of the selected tab are rendered; rows beyond that cannot be
            // reached from this list.
            val lista = filas.take(150)
            // Built from the capped list, the edit callback and the delete state, then invoked
            // with the item scope and the index for each row.
            val fila = RutasScreenListaRutasLambdaInlinedItemsDefaultClosure14x0x0x4(lista, alEditar, borrarDelegate)
            // Rows are keyed by route id, so LazyColumn requires ids to be unique within the shown
            // tab.
            items(lista.size, key = { lista[it].id },
                contentType = RutasScreenListaRutasLambdaInlinedItemsDefaultClosure14x0x0x3({ null }, lista),
            ) { i -> fila(this, i) }
        }
        // The 96dp bottom content padding above lets the last row scroll clear of this button.
        ExtendedFloatingActionButton(
            onClick = alNueva, icon = { Icon(Icons.Default.Add, null) },
            text = { Text("Nueva ruta") },
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            containerColor = Paleta.naranja, contentColor = Color.White,
        )
    }

    // The dialog is shown whenever borrar holds a route. Dismissing, cancelling and confirming all
    // clear it first, so it closes before the request runs.
    borrar?.let { r ->
        AlertDialog(
            onDismissRequest = { borrar = null },
            title = { Text("¿Borrar \"${r.nombre}\"?") },
            text = { Text("Se borrará la ruta con todas sus paradas.") },
            confirmButton = {
                TextButton(onClick = {
                    borrar = null
                    scope.launch {
                        // The list reloads only after the delete succeeds; a failure leaves the
                        // rows as they were and shows the exception message as a toast.
                        try { ApiOperacion.borrarRuta(r.id); cargar() }
                        catch (_: SesionVencidaException) { salir() }
                        catch (e: Exception) { Toast.makeText(
                            ctx, e.message, Toast.LENGTH_SHORT).show() }
                    }
                }) { Text("Borrar", color = Paleta.rojo) }
            },
            dismissButton = { TextButton(onClick = { borrar = null }) { Text("Cancelar") } },
            containerColor = Paleta.superficie,
        )
    }
}

/** Abre para reprogramar la ruta tocada; la lista solo lo ofrece en las que no han iniciado. */
internal class RutasScreenListaRutasClosure2x1x1x5x1x1(
    private val alEditar: (ApiOperacion.RutaFila) -> Unit,
    private val f: ApiOperacion.RutaFila,
) : () -> Unit {
    /**
     * Hands the whole captured row to the callback, of which RutasScreen uses only the id.
     */
    override fun invoke() = alEditar(f)
}

/** Contenido de la tarjeta de una ruta; el botón de borrar deja la ruta en [borrar] para confirmar. */
internal class ContenidoTarjetaRuta(
    private val r: ApiOperacion.RutaFila,
    private val borrar: MutableState<ApiOperacion.RutaFila?>,
) {
    /**
     * Puts name, date and driver on the left and the status badge and delivered count on the
     * right. A progress bar goes below, and the delete button appears only for routes that have
     * not started.
     */
    @Composable
    operator fun invoke(tarjeta: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(r.nombre, color = Paleta.texto, fontWeight = FontWeight.Bold)
                // A null operador is shown as sin chofer.
                Text("${fechaSimple(r.fecha)} · ${r.operador ?: "sin chofer"}",
                    color = Paleta.tenue, fontSize = 12.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                Etiqueta(ESTADOS_RUTA[r.estado] ?: r.estado,
                    colorRuta(r.estado))
                Text("${r.serviciosHechos}/${r.paradas} entregados",
                    color = Paleta.tenue, fontSize = 12.sp)
            }
            // Only pending routes get a delete button, so started, paused or finished routes
            // cannot be deleted from their card.
            if (r.estado == "pending") {
                IconButton(onClick = { borrar.value = r }) {
                    Icon(Icons.Default.Delete, "Borrar", tint = Paleta.tenue)
                }
            }
        }
        // The guard keeps the fraction from dividing by zero; 3 delivered out of 4 stops gives
        // 0.75.
        if (r.paradas > 0) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                progress = { r.serviciosHechos.toFloat() / r.paradas },
                modifier = Modifier.fillMaxWidth(), color = Paleta.verde,
                trackColor = Paleta.elevada)
        }
    }
}

// -- Formulario crear/editar ruta ----------------------------------------

private data class Parada(
    val cliente: String = "", val direccion: String = "",
    val lat: Double? = null, val lng: Double? = null, val notas: String = "",
)

/**
 * Receives null for a new route, otherwise loads that route's plan into the same fields. Guardar
 * stays disabled until loading finishes and while a save is running. Stops form an ordered list
 * whose last entry is treated as the destination.
 */
@Composable
private fun RutaFormScreen(id: Int?, salir: () -> Unit, alCerrar: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var nombre by remember { mutableStateOf("") }
    var operador by remember { mutableStateOf("") }
    /**
     * Defaults to the device's current date in ISO form; an edited route overwrites it with
     * route_date.
     */
    var fecha by remember { mutableStateOf(LocalDate.now().toString()) }
    /**
     * Starts with one blank stop so there is always a destination card. Edits replace the element
     * at its index with a copy, which is what triggers recomposition.
     */
    val paradas = remember { mutableStateListOf(Parada()) }
    var operadores by remember { mutableStateOf(listOf<ApiOperacion.Operador>()) }
    var cargado by remember { mutableStateOf(false) }
    var guardando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    /**
     * Index of the stop whose address is being looked up; while it is non-null the search dialog
     * is shown.
     */
    var buscando by remember { mutableStateOf<Int?>(null) }

    /**
     * Drivers are fetched for new and existing routes alike. cargado becomes true only if every
     * step succeeds, so any failure keeps the fields hidden and Guardar disabled.
     */
    LaunchedEffect(id) {
        try {
            operadores = ApiOperacion.operadores()
            if (id != null) {
                val p = ApiOperacion.plan(id)
                nombre = p.optString("name")
                // optString returns the text "null" for a JSON null, hence the isNull check. An
                // empty selection later fails validation as a missing driver. A numeric id such as
                // 7 becomes "7", the same form the selector uses.
                operador = if (p.isNull("operator_id")) "" else p.optString("operator_id")
                // A JSON null date comes back from optString as the text "null"; in that case
                // today's date is kept.
                fecha = p.optString("route_date").takeIf { it != "null" } ?: fecha
                // The initial blank stop is dropped before the stored stops are added in server
                // order, so the last stored stop becomes the destination card.
                paradas.clear()
                val arr = p.optJSONArray("stops")
                if (arr != null) for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    paradas.add(Parada(
                        o.optString("customer_name"), o.optString("address"),
                        o.optDouble("lat").takeIf { !it.isNaN() },
                        o.optDouble("lng").takeIf { !it.isNaN() },
                        if (o.isNull("notes")) "" else o.optString("notes"),
                    ))
                }
                // A plan with no stops still gets one blank stop so there is a destination to fill
                // in.
                if (paradas.isEmpty()) paradas.add(Parada())
            }
            cargado = true
        } catch (_: SesionVencidaException) { salir() }
        catch (e: Exception) { error = e.message }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, end = 12.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { alCerrar(false) }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = Paleta.texto)
            }
            Text(if (id == null) "Nueva ruta" else "Reprogramar ruta",
                Modifier.weight(1f), color = Paleta.texto,
                fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Checks run in order and stop at the first failure. Stops lacking either cliente or
            // direccion are dropped without notice, so a form whose only stop is blank fails with
            // the destination message.
            Button(
                onClick = {
                    val validas = paradas.filter {
                        it.cliente.isNotBlank() && it.direccion.isNotBlank()
                    }
                    when {
                        nombre.isBlank() -> error = "Escribe el nombre de la ruta"
                        operador.isBlank() -> error = "Elige el chofer"
                        validas.isEmpty() -> error =
                            "Agrega al menos el destino (nombre y dirección)"
                        else -> {
                            // Stops are sent in on-screen order with trimmed text. Missing
                            // coordinates and blank notes are sent as JSON null rather than left
                            // out.
                            val stops = JSONArray(validas.map {
                                JSONObject()
                                    .put("customer_name", it.cliente.trim())
                                    .put("address", it.direccion.trim())
                                    .put("lat", it.lat ?: JSONObject.NULL)
                                    .put("lng", it.lng ?: JSONObject.NULL)
                                    .put("notes", it.notas.trim().ifBlank { null } ?: JSONObject.NULL)
                            })
                            // operator_id is sent as a number and route_date as the text held in
                            // fecha.
                            val cuerpo = JSONObject()
                                .put("name", nombre.trim())
                                .put("operator_id", operador.toInt())
                                .put("route_date", fecha).put("stops", stops)
                            // Disables the button before the request starts, so a second tap
                            // cannot submit again while it runs.
                            guardando = true; error = null
                            scope.launch {
                                try {
                                    // Receives id as given, which is null for a new route.
                                    ApiOperacion.guardarRuta(id, cuerpo)
                                    Toast.makeText(ctx, "Ruta guardada",
                                        Toast.LENGTH_SHORT).show()
                                    alCerrar(true)
                                } catch (_: SesionVencidaException) { salir() }
                                catch (e: Exception) { error = e.message ?: "No se pudo guardar" }
                                // Runs after a success and after a caught failure, so the button
                                // becomes enabled again in both cases.
                                guardando = false
                            }
                        }
                    }
                },
                enabled = cargado && !guardando, shape = RoundedCornerShape(12.dp),
            ) {
                Icon(Icons.Default.Check, null); Spacer(Modifier.width(4.dp))
                Text("Guardar")
            }
        }
        // Loading, validation and saving errors all share this one line.
        error?.let { Text(it, color = Paleta.rojo,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) }
        // Until loading succeeds only the header is shown, with a progress bar while loading, or
        // just the error message if loading failed.
        if (!cargado) {
            if (error == null) LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp))
            return@Column
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .imePadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SeccionFormulario("Ruta") {
                CampoTexto("Nombre de la ruta", nombre, { nombre = it },
                    max = 100, obligatorio = true)
                CampoSelector("Chofer",
                    operadores.map { it.idUsuario.toString() to
                        "${it.nombre} · ${it.unidad ?: "sin unidad"}" },
                    operador, { operador = it }, placeholder = null)
                // A blank value from the date field is ignored and the previous date is kept.
                CampoFecha("Fecha", fecha, { fecha = it.ifBlank { fecha } })
            }
            Text("Paradas (la última es el destino final)", color = Paleta.texto,
                fontWeight = FontWeight.SemiBold)
            // The last index is styled and labelled as the destination, so reordering, adding or
            // removing stops can change which stop that is.
            paradas.forEachIndexed { i, p ->
                val esDestino = i == paradas.lastIndex
                Tarjeta(borde = if (esDestino) Paleta.naranja else Paleta.borde) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(28.dp).clip(CircleShape).background(
                                if (esDestino) Paleta.naranja else Paleta.violeta),
                            Alignment.Center,
                        ) {
                            if (esDestino) Icon(Icons.Default.Flag, null,
                                Modifier.size(16.dp), tint = Color.White)
                            else Text("${i + 1}", color = Color.White, fontSize = 13.sp,
                                fontWeight = FontWeight.Bold)
                        }
                        Text(if (esDestino) "Destino" else "Parada ${i + 1}",
                            Modifier.weight(1f).padding(start = 10.dp),
                            color = Paleta.texto, fontWeight = FontWeight.SemiBold)
                        // Moves a stop by removing it and reinserting it at the neighbouring
                        // index. Moving index 2 up puts it at 1 and pushes the old index 1 to 2.
                        // The first card cannot move up and the last cannot move down.
                        IconButton(
                            onClick = { paradas.add(i - 1, paradas.removeAt(i)) },
                            enabled = i > 0,
                        ) { Icon(Icons.Default.ArrowUpward, "Subir", tint = Paleta.tenue) }
                        IconButton(
                            onClick = { paradas.add(i + 1, paradas.removeAt(i)) },
                            enabled = i < paradas.lastIndex,
                        ) { Icon(Icons.Default.ArrowDownward, "Bajar", tint = Paleta.tenue) }
                        // Removing the only stop leaves a fresh blank one, so the list never
                        // becomes empty.
                        IconButton(onClick = {
                            paradas.removeAt(i)
                            if (paradas.isEmpty()) paradas.add(Parada())
                        }) { Icon(Icons.Default.Delete, "Quitar", tint = Paleta.tenue) }
                    }
                    // Each field writes a copy of p, the value read in this composition, back into
                    // index i.
                    CampoTexto("Cliente / lugar", p.cliente,
                        { paradas[i] = p.copy(cliente = it) }, max = 150)
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Cambiar la dirección descarta la ubicación anterior
                        CampoTexto("Dirección", p.direccion,
                            { paradas[i] = p.copy(direccion = it, lat = null, lng = null) },
                            Modifier.weight(1f), max = 250)
                        // The search is enabled only once the trimmed address has at least 3
                        // characters.
                        IconButton(onClick = { buscando = i },
                            enabled = p.direccion.trim().length >= 3) {
                            Icon(Icons.Default.Map, "Ubicar en mapa", tint = Paleta.cian)
                        }
                    }
                    // Whether a stop is located is judged by lat alone.
                    Text(
                        if (p.lat != null) "Ubicada en el mapa ✓"
                        else "Sin ubicar: toca la lupa para buscarla",
                        color = if (p.lat != null) Paleta.verde else Paleta.ambar,
                        fontSize = 12.sp,
                    )
                    CampoTexto("Notas", p.notas,
                        { paradas[i] = p.copy(notas = it) }, max = 500)
                }
            }
            // Adding is offered below 20 stops, and the new blank stop goes just before the
            // destination. With 3 stops, lastIndex is 2, so the new stop lands at index 2 and the
            // destination moves to 3.
            if (paradas.size < 20) OutlinedButton(
                onClick = {
                    paradas.add(paradas.lastIndex.coerceAtLeast(0), Parada())
                },
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            ) { Icon(Icons.Default.AddLocation, null); Spacer(Modifier.width(6.dp))
                Text("Agregar parada") }
            Spacer(Modifier.height(40.dp))
        }
    }

    /**
     * A chosen place replaces the address, cut to the same 250-character limit as the field, and
     * sets both coordinates. Dismissing leaves the stop unchanged.
     */
    buscando?.let { i ->
        BuscarLugar(paradas[i].direccion, { buscando = null }) { lugar ->
            paradas[i] = paradas[i].copy(
                direccion = lugar.nombre.take(250), lat = lugar.lat, lng = lugar.lng)
            buscando = null
        }
    }
}

/**
 * Queries places for the given text and lists them in a dialog. Tapping one passes it to elegir,
 * and the caller then clears buscando to close the dialog. A null result list means the query is
 * still running.
 */
@Composable
private fun BuscarLugar(
    texto: String, cerrar: () -> Unit, elegir: (ApiOperacion.Lugar) -> Unit,
) {
    var lugares by remember { mutableStateOf<List<ApiOperacion.Lugar>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Breve espera antes de consultar; un texto nuevo reinicia la búsqueda.
    LaunchedEffect(texto) {
        delay(100)
        // runCatching catches every exception here, a SesionVencidaException included, so an
        // expired session appears as a message in the dialog instead of calling salir.
        runCatching { ApiOperacion.lugares(texto) }
            .onSuccess { lugares = it }
            .onFailure { error = it.message }
    }
    AlertDialog(
        onDismissRequest = cerrar,
        title = { Text("Ubicar en el mapa") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Checked in order: error first, then loading, then no matches, and otherwise one
                // tappable row per place.
                when {
                    error != null -> Text(error!!, color = Paleta.rojo)
                    lugares == null ->
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    lugares!!.isEmpty() -> Text(
                        "No se encontró. Escribe calle, número, colonia y ciudad.",
                        color = Paleta.tenue)
                    else -> lugares!!.forEach { l ->
                        Text(l.nombre,
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(Paleta.elevada)
                                .clickable { elegir(l) }.padding(10.dp),
                            color = Paleta.texto, fontSize = 13.sp)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = cerrar) { Text("Cerrar") } },
        containerColor = Paleta.superficie,
    )
}
