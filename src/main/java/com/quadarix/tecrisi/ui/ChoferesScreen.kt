/*
 * Lets the user browse drivers, open one driver's record, start the new or edit form, change
 * photos, and deactivate or reactivate a driver. ChoferesScreen keeps two integers that pick the
 * screen: the filtered list, the detail view, or the form. The list loads rows once through
 * ApiOperacion.choferes() and filters them locally by search text and chip. The detail view loads
 * one JSON record through ApiOperacion.chofer(id), draws it as cards, and starts photo uploads and
 * status changes in its own coroutine scope. When any load throws SesionVencidaException, the
 * salir callback runs.
 */
package com.quadarix.tecrisi.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.tecrisi.net.ApiOperacion
import com.quadarix.tecrisi.net.ApiSiniestros
import com.quadarix.tecrisi.net.SesionVencidaException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lists the 15 keys of a driver record in a fixed order: name and phone, then personal, health and
 * license data. Most of them are the keys that the detail screen reads with texto.
 */
internal val CAMPOS_CHOFER = listOf(
    "nombre", "telefono",
    "direccion", "curp", "fecha_nacimiento", "tipo_sangre",
    "alergias", "condiciones_medicas",
    "licencia_numero", "licencia_ambito", "licencia_estado", "licencia_tipo",
    "licencia_vigencia", "licencia_restricciones", "apto_medico_vigencia"
)


/** Abre el marcador con el teléfono del chofer; conserva solo dígitos y '+'. */
private fun llamarA(c: Context, tel: String) {
    // Any exception from startActivity is swallowed, so on a device with no app for the dial
    // intent the tap simply does nothing. For example, "+52 (55) 1234-5678" becomes
    // "tel:+525512345678".
    runCatching {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
        // the call.
        c.startActivity(
            Intent(
                Intent.ACTION_DIAL,
                Uri.parse("tel:" + tel.filter { it.isDigit() || it == '+' })
            )
        )
    }
}
/**
 * Routes between the list, detail and form screens using only the state below. A back press always
 * steps out one level instead of leaving the whole screen.
 */
@Composable
fun ChoferesScreen(salir: () -> Unit) {
    var seleccion by remember { mutableIntStateOf(0) }   // 0 = lista; >0 = id del chofer
    // null = sin formulario; -1 = chofer nuevo; >0 = id del chofer en edición
    var edicion by remember { mutableStateOf<Int?>(null) }
    // Passed to the list as recarga, the key of its load effect. It is bumped on every return
    // toward the list and after a save.
    var contador by remember { mutableIntStateOf(0) }
    when {
        // The form is checked before the selection, so editing a driver replaces the detail view
        // while seleccion keeps its id. When the form closes, the detail view for that same id
        // appears again. Because that branch re-enters composition, it builds fresh state and
        // loads the record again.
        edicion != null -> {
            // Back from the form only clears edicion, leaving seleccion as it was. A new-driver
            // form opened from the list therefore returns to the list.
            BackHandler { edicion = null }
            ChoferFormScreen(
                if (edicion!! > 0) edicion else null,
                salir
            ) { id ->
                edicion = null
                // A non-null id means the form saved a driver, so that driver's detail view opens
                // next. Example: after creating a driver with id 42, seleccion becomes 42. A null
                // id leaves seleccion unchanged, so the screen goes back to where the form was
                // opened from.
                if (id != null) { seleccion = id; contador++ }
            }
        }
        // Any positive seleccion is treated as a driver id; 0 means the list.
        seleccion > 0 -> {
            // Back from the detail view behaves like its own back arrow: it clears the selection
            // and bumps contador.
            BackHandler { seleccion = 0; contador++ }
            // The edit callback copies the current id into edicion. Because that id is positive,
            // the form receives it and edits that driver instead of creating one.
            ChoferDetalleScreen(seleccion, salir, { seleccion = 0; contador++ },
                { edicion = seleccion })
        }
        else -> ListaChoferes(contador, salir,
            { seleccion = it },
            { edicion = -1 })
    }
}

// ─── Lista de choferes ───────────────────────────────────────────────────────

@Composable
private fun ListaChoferes(
    recarga: Int,
    salir: () -> Unit,
    alAbrir: (Int) -> Unit,
    alNuevo: () -> Unit,
) {
    // The load runs in this scope, not in the effect's own coroutine. A running request is
    // therefore cancelled only when the list leaves composition, not when recarga changes.
    val scope = rememberCoroutineScope()
    // null means nothing has loaded yet. An empty list means the server returned no drivers, and
    // the two cases are drawn differently below.
    val lista = remember { mutableStateOf<List<ApiOperacion.ChoferFila>?>(null) }
    // Holds the last load failure. Only a successful load clears it.
    val error = remember { mutableStateOf<String?>(null) }
    // Search text and filter use remember, not rememberSaveable. They reset to "" and "activos"
    // each time the list re-enters composition after the detail or form view.
    val busqueda = remember { mutableStateOf("") }
    val filtro = remember { mutableStateOf("activos") }

    // Runs on first composition and again whenever recarga changes.
    LaunchedEffect(recarga) { cargar(scope, salir, lista, error) }

    // Search and filter are applied together on every recomposition. The query is matched,
    // ignoring case, against name, unit and phone joined by spaces. So "t-12" finds unit "T-12",
    // and a query can even span the boundary between name and unit. A blank query keeps every row.
    val visibles = (lista.value ?: emptyList()).filter { c ->
        (busqueda.value.isBlank() ||
            "${c.nombre} ${c.unidad} ${c.telefono}".contains(busqueda.value, ignoreCase = true)) &&
            when (filtro.value) {
                "avisos" -> c.activo && c.avisos.any { it.nivel == "danger" }
                "baja" -> !c.activo
                else -> c.activo
            }
    }

    // The floating button sits over the list in the same Box, aligned bottom-right.
    Box(Modifier.fillMaxSize()) {
        // The 96 dp bottom padding leaves room to scroll the last row clear of the floating
        // button.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The full list is passed along with the visible rows so the filter chips can count
            // over all drivers.
            contenidoListaChoferes(visibles, busqueda, lista, filtro, error, scope, salir, alAbrir)
        }
        // The button only calls alNuevo. ChoferesScreen then sets edicion to -1, which opens an
        // empty form.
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

private fun Color.claro(): Color {
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(toArgb(), hsv)
    hsv[2] = 0.93f
    return Color(android.graphics.Color.HSVToColor(hsv))
}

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
    onAbrir: (Int) -> Unit
) {
    // The search field writes straight into the shared state, so each keystroke recomposes the
    // list and refilters it.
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

    // The counts use every loaded row and ignore the search text. Example: 10 drivers, 2 inactive,
    // and 3 active ones with a "danger" notice give "Activos · 8", "No pueden manejar · 3" and
    // "Baja · 2".
    item {
        // Before the first load finishes, filas is null, so every count shows 0.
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

    // The value is copied into a local so the smart cast to non-null holds inside the item lambda.
    val mensajeError = error.value
    if (mensajeError != null) {
        item {
            // The retry calls the list overload of cargar, chosen by its parameter types. The
            // error card stays up until a retry succeeds, because cargar does not clear the error
            // before it starts.
            TarjetaError(mensajeError, { cargar(scope, onSalir, filas, error) })
        }
    }

    // The spinner appears only while nothing has loaded and nothing has failed. A reload that
    // replaces an existing list shows no spinner.
    if (filas.value == null && error.value == null) {
        item { CircularProgressIndicator() }
    }

    // Shown both when the server returned no drivers and when the search or filter hides every
    // row.
    if (filas.value != null && visibles.isEmpty()) {
        item { Text("No hay choferes") }
    }

    // Keying items by driver id keeps each row's state tied to its driver when filtering reorders
    // or removes rows.
    items(visibles, key = { it.id }) { fila ->
        TarjetaChofer(fila, onClick = ChoferesScreenListaChoferesClosure2x1x1x5x1x1(onAbrir, fila))
    }
}

// Una sesión vencida cierra la pantalla; cualquier otro fallo se muestra como error.
private fun cargar(
    scope: CoroutineScope,
    salir: () -> Unit,
    lista: MutableState<List<ApiOperacion.ChoferFila>?>,
    error: MutableState<String?>
): Job = scope.launch {
    // On success the list is replaced before the error is cleared, so the old list stays visible
    // until new data arrives.
    try {
        lista.value = ApiOperacion.choferes()
        error.value = null
    } catch (e: SesionVencidaException) {
        // salir runs inside the coroutine, so it leaves the screen once the request has failed.
        salir()
    } catch (e: Exception) {
        // An exception with no message falls back to "Sin conexión".
        error.value = e.message ?: "Sin conexión"
    }
}

// Fila de la lista: foto, nombre, unidad y teléfono, estado y avisos del chofer.
@Composable
private fun TarjetaChofer(fila: ApiOperacion.ChoferFila, onClick: () -> Unit) {
    // The whole card is the tap target; onClick receives the row's driver id through the object
    // built in the list.
    Tarjeta(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The photo URL is handed on as it is; Avatar also receives the name.
            Avatar(fila.nombre, fila.fotoUrl)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(fila.nombre, color = Paleta.texto, fontWeight = FontWeight.SemiBold)
                // Blank parts are dropped before joining. With unit "T-12" and an empty phone, the
                // line reads just "T-12", with no dangling separator.
                Text(listOf(fila.unidad, fila.telefono).filter { it.isNotBlank() }.joinToString(" · "),
                    color = Paleta.tenue, fontSize = 13.sp)
            }
            // Active drivers get no status label; only inactive ones are marked "Baja".
            if (!fila.activo) Etiqueta("Baja", Paleta.tenue)
        }
        // Every notice shows, in server order. "danger" is red and any other level is amber, which
        // matches the level the "No pueden manejar" filter counts.
        fila.avisos.forEach {
            Etiqueta(it.texto, if (it.nivel == "danger") Paleta.rojo else Paleta.ambar,
                Modifier.padding(top = 6.dp))
        }
    }
}

// ─── Ficha del chofer ────────────────────────────────────────────────────────

// Driver detail screen: the top bar, the error card, the loading bar, the photo card, the
// alerts, the license, health, emergency contact and app account cards, and the deactivate
// or reactivate dialog.
@Composable
private fun ChoferDetalleScreen(id: Int, salir: () -> Unit, alVolver: () -> Unit, alEditar: () -> Unit) {
    // Held for the dialer intent and the photo upload, which run outside composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the full driver record as raw JSON. It stays null until the first successful load.
    val chofer = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Controls the confirmation dialog for deactivating or reactivating.
    val mostrarDialogo = remember { mutableStateOf(false) }
    // Shared with the photo card, which shows a progress bar while it is true.
    val subiendoFoto = remember { mutableStateOf(false) }
    // This holds which field the next picked image belongs to, and starts as "foto". Each license
    // box passes its own field name ("licencia_frente" or "licencia_reverso") to elegirFoto
    // along with this state.
    val campoFoto = remember { mutableStateOf("foto") }

    // Reloads whenever the id changes. Leaving for the form and coming back also reloads, because
    // this composable is rebuilt.
    LaunchedEffect(id) { cargar(scope, id, salir, chofer, error) }

    // The launcher is registered once per composition and shared by the profile photo and both
    // license boxes. The callback receives null when the picker is closed without a choice.
    val seleccionarFoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        subirFoto(scope, subiendoFoto, id, context, campoFoto, salir, chofer, error, uri)
    }
    // The header row always shows. What appears below depends on whether data or an error is
    // present.
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = alVolver) {
                Icon(
                    Icons.Default.ArrowBack,
                    contentDescription = "Volver",
                    tint = Paleta.texto
                )
            }
            Text(
                "Chofer",
                modifier = Modifier.weight(1f),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = Paleta.texto
            )
            // Editing stays disabled until the record has loaded.
            IconButton(onClick = alEditar, enabled = chofer.value != null) {
                Icon(Icons.Default.Edit, contentDescription = "Editar", tint = Paleta.naranja)
            }
        }
        // The retry calls the overload of cargar that takes an id. The last loaded data, if any,
        // stays on screen under the error card.
        error.value?.let { mensaje ->
            Box(Modifier.padding(16.dp)) {
                TarjetaError(mensaje) { cargar(scope, id, salir, chofer, error) }
            }
        }

        // Read once into a local so every card in this pass uses the same record, even if a reload
        // replaces it meanwhile.
        val data = chofer.value
        when {
            // The bar appears only while there is neither data nor an error. After a failed first
            // load, only the error card shows.
            data == null && error.value == null -> LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            )

            // The loaded record fills a scrolling column. Each card below reads its fields
            // straight from the JSON.
            data != null -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(
                        rememberScrollState()
                    )
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The first card holds photo, name, unit, status and the call button.
                Tarjeta {
                    ChoferTarjetaContenido(
                        context,
                        seleccionarFoto,
                        campoFoto,
                        data,
                        subiendoFoto
                    )
                }

                // A missing "alertas" array and an empty one both skip the card.
                data.optJSONArray("alertas")?.let { avisos ->
                    if (avisos.length() > 0) {
                        // The red border makes any alert card stand out from the other cards.
                        Tarjeta(borde = Paleta.rojo.copy(alpha = 0.4f)) {
                            Text("Avisos", color = Paleta.naranja, fontWeight = FontWeight.SemiBold)
                            // Unlike the list, the alert level here is read with optString. A
                            // missing "nivel" yields "" and falls to amber.
                            for (indice in 0 until avisos.length()) {
                                val alerta = avisos.getJSONObject(indice)
                                val danger = alerta.optString("nivel") == "danger"
                                Etiqueta(
                                    texto = alerta.optString("texto"),
                                    tono = if (danger) Paleta.rojo else Paleta.ambar,
                                    modifier = Modifier.padding(top = 6.dp)
                                )
                            }
                        }
                    }
                }

                // Rows with an empty value disappear, because FilaDato draws nothing for a blank
                // value.
                Tarjeta {
                    Text("Licencia", color = Paleta.naranja, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    FilaDato("Número", data.texto("licencia_numero"))
                    // Example: "Estatal" and "Jalisco" give "Estatal · Jalisco". If only one part
                    // is present, it shows alone.
                    val ambito = listOf(
                        data.texto("licencia_ambito"),
                        data.texto("licencia_estado_nombre")
                    ).filter { it.isNotBlank() }.joinToString(" · ")
                    FilaDato("Ámbito", ambito)
                    // Parts are joined with an em dash, for example "E — Carga". Blank parts are
                    // dropped the same way.
                    val tipo = listOf(
                        data.texto("licencia_tipo"),
                        data.texto("licencia_tipo_descripcion")
                    ).filter { it.isNotBlank() }.joinToString(" — ")
                    FilaDato("Tipo", tipo)
                    // A permanent license shows "Permanente" and never reads the expiry date.
                    val vigencia = if (data.optBoolean("licencia_permanente")) {
                        "Permanente"
                    } else {
                        // A blank date is passed as null instead of "".
                        fechaSimple(data.texto("licencia_vigencia").ifBlank { null })
                    }
                    FilaDato("Vigencia", vigencia)
                    // El examen médico solo se muestra en licencia federal.
                    if (data.texto("licencia_ambito") == "Federal") {
                        FilaDato(
                            "Examen médico",
                            fechaSimple(data.texto("apto_medico_vigencia").ifBlank { null })
                        )
                    }
                    // Any value other than "validada" or "rechazada" reads "Pendiente", including
                    // a missing one.
                    val estado = data.texto("licencia_validacion")
                    FilaDato(
                        "Validación",
                        when (estado) {
                            "validada" -> "Validada"; "rechazada" -> "Rechazada"; else -> "Pendiente"
                        }
                    )
                    // Both license boxes share the row equally through weight(1f).
                    Row(
                        Modifier.padding(top = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each box carries its field name. That name goes to elegirFoto, so a
                        // picked image is uploaded as that side of the license.
                        listOf("licencia_frente" to "Frente", "licencia_reverso" to "Reverso").forEach { (campo, titulo) ->
                            val url = if (data.isNull("${campo}_url")) null else data.optString("${campo}_url")
                            // The 1.58 aspect ratio makes each box wider than tall, and the whole
                            // box, placeholder included, is tappable.
                            Box(
                                Modifier
                                    .weight(1f)
                                    .aspectRatio(1.58f)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(Paleta.elevada)
                                    .clickable { elegirFoto(seleccionarFoto, campoFoto, campo) },
                                contentAlignment = Alignment.Center
                            ) {
                                // The key passed to FotoRemota joins the URL with the record's
                                // "modificado" value. A new upload then gives a different key,
                                // even when the URL is unchanged.
                                if (url != null) FotoRemota(
                                    url,
                                    Modifier.fillMaxSize(),
                                    Icons.Default.Badge,
                                    contentScale = ContentScale.Crop,
                                    contentDescription = titulo,
                                    clave = url + data.optString("modificado")
                                ) else Text(
                                    "+ $titulo",
                                    color = Paleta.tenue,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }

                // Every value goes through texto, so JSON nulls become blank and FilaDato hides
                // those rows.
                Tarjeta {
                    Text("Salud y datos", color = Paleta.naranja, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    FilaDato("Tipo de sangre", data.texto("tipo_sangre"))
                    FilaDato("Alergias", data.texto("alergias"))
                    FilaDato("Condiciones", data.texto("condiciones_medicas"))
                    FilaDato("CURP", data.texto("curp"))
                    FilaDato("Nacimiento", fechaSimple(data.texto("fecha_nacimiento").ifBlank { null }))
                    FilaDato("Dirección", data.texto("direccion"))
                }

                // This card always shows, even with no contacts, unlike the alert card.
                Tarjeta {
                    Text(
                        "Contactos de emergencia",
                        color = Paleta.naranja,
                        fontWeight = FontWeight.SemiBold
                    )
                    // A missing "contactos" array is treated like an empty one.
                    val contactos = data.optJSONArray("contactos") ?: JSONArray()
                    if (contactos.length() == 0) Text(
                        "Sin contactos registrados",
                        color = Paleta.tenue,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                    for (indice in 0 until contactos.length()) {
                        val contacto = contactos.getJSONObject(indice)
                        // The whole row is the tap target; it dials the contact's phone through
                        // llamarA.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Paleta.elevada)
                                .clickable { llamarA(context, contacto.optString("telefono")) }
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The name uses optString directly, so a JSON null name would show as
                            // the text "null".
                            Column(Modifier.weight(1f)) {
                                Text(
                                    contacto.optString("nombre"),
                                    color = Paleta.texto,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // Se omiten los valores vacíos o "null".
                                val relacion = listOf(
                                    contacto.optString("parentesco"),
                                    contacto.optString("telefono")
                                )
                                    .filter { it.isNotBlank() && it != "null" }
                                    .joinToString(" · ")
                                Text(relacion, color = Paleta.tenue, fontSize = 12.sp)
                            }
                            Icon(Icons.Default.Call, contentDescription = "Llamar", tint = Paleta.verde)
                        }
                    }
                }

                // Shows whether the driver has an app account, and whether that account can sign
                // in.
                Tarjeta {
                    Text("Cuenta de la app", color = Paleta.naranja, fontWeight = FontWeight.SemiBold)
                    val cuenta = data.optJSONObject("cuenta")
                    // A missing or null "cuenta" object means no account. The text then points to
                    // the Cuenta part of the edit form.
                    val resumen = if (cuenta == null) "Sin cuenta: se le crea en Editar → Cuenta"
                    else "Usuario: ${cuenta.optString("login")} · ${if (cuenta.optBoolean("activo")) "puede entrar" else "sin acceso"}"
                    Text(resumen, color = Paleta.texto, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
                }

                // The button only opens the dialog. The status change happens on confirm.
                OutlinedButton(
                    onClick = { mostrarDialogo.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    // Label and colour both follow the current "activo" flag: red for deactivate,
                    // green for reactivate.
                    Text(
                        text = if (data.optBoolean("activo")) "Dar de baja" else "Reactivar",
                        color = if (data.optBoolean("activo")) Paleta.rojo else Paleta.verde
                    )
                }
            }
        }

        // The dialog also requires loaded data, because its title and confirm action use the
        // record.
        if (mostrarDialogo.value && data != null) {
            // The title and body text read "activo" when drawn, so they describe the opposite of
            // the current state. Example: for an active driver named Ana, the title is "¿Dar de
            // baja a Ana?".
            AlertDialog(
                onDismissRequest = { mostrarDialogo.value = false },
                title = { Text((if (data.optBoolean("activo")) "¿Dar de baja a " else "¿Reactivar a ") + data.texto("nombre") + "?") },
                text = {
                    Text(
                        if (data.optBoolean("activo")) "Ya no podrá entrar a la app y se libera su unidad. El historial se conserva." else "Podrá volver a entrar a la app."
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        cambiarEstado(
                            scope,
                            mostrarDialogo,
                            id,
                            data,
                            salir,
                            chofer,
                            error,
                            context
                        )
                    }) {
                        // The confirm text stays red even when the action is a reactivation.
                        Text("Confirmar", color = Paleta.rojo)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { mostrarDialogo.value = false }) {
                        // Cancelling only hides the dialog; no request is made.
                        Text(
                            "Cancelar",
                            color = Paleta.tenue
                        )
                    }
                },
                containerColor = Paleta.superficie
            )
        }
    }

}

// Card content of the driver detail screen: photo, name, unit, status and call button.
@Composable
private fun ColumnScope.ChoferTarjetaContenido(
    context: Context,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    campoFoto: MutableState<String>,
    chofer: JSONObject,
    trabajando: MutableState<Boolean>,
) {
    // Tapping the avatar area selects the "foto" field before the picker opens.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The camera icon sits inside the same clickable Box, so a tap on it also changes the
        // photo.
        Box(modifier = Modifier.clickable { elegirFoto(launcher, campoFoto, "foto") }) {
            // takeIf passes null when "foto_url" is JSON null, instead of the "null" string
            // optString would return.
            Avatar(chofer.texto("nombre"), chofer.optString("foto_url").takeIf { !chofer.isNull("foto_url") }, 72.dp)
            Icon(Icons.Default.PhotoCamera, contentDescription = "Cambiar foto",
                modifier = Modifier.align(Alignment.BottomEnd).size(22.dp).clip(CircleShape)
                    .background(Paleta.naranja).padding(3.dp), tint = Color.White)
        }
        Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
            Text(chofer.texto("nombre"), fontWeight = FontWeight.Bold, fontSize = 19.sp, color = Paleta.texto)
            // With no "unidad" object, the fallback text replaces the plates and description.
            val unidad = chofer.optJSONObject("unidad")
            Text(unidad?.let { "${it.optString("placas")} · ${it.optString("descripcion")}" } ?: "Sin unidad asignada",
                color = Paleta.tenue, fontSize = 13.sp)
            // Both the label and its colour depend on "activo".
            Etiqueta(if (chofer.optBoolean("activo")) "Activo" else "Dado de baja",
                if (chofer.optBoolean("activo")) Paleta.verde else Paleta.tenue,
                modifier = Modifier.padding(top = 6.dp))
        }
    }
    // The bar shows while an upload is in progress. The card stays usable meanwhile.
    if (trabajando.value) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 10.dp))
    }

    // The button shows the phone as stored; llamarA removes every character except digits and '+'
    // before dialing.
    val telefono = chofer.texto("telefono")
    // With no phone, the call button is left out entirely.
    if (telefono.isNotBlank()) {
        Button(onClick = { llamarA(context, telefono) },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            shape = RoundedCornerShape(12.dp)) {
            Icon(Icons.Default.Call, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Llamar · $telefono")
        }
    }
}

/**
 * Overload used by the detail screen. It loads one driver by id into d.
 */
internal fun cargar(
        scope: kotlinx.coroutines.CoroutineScope,
        id: Int,
        salir: () -> Unit,
        d: MutableState<JSONObject?>,
        error: MutableState<String?>
): Job = scope.launch {
    try {
        // A successful load replaces the whole record, which redraws every card from the new JSON.
        d.value = ApiOperacion.chofer(id)
        error.value = null
    } catch (_: SesionVencidaException) {
        // As in the list loader, an expired session leaves the screen through salir.
        salir()
    } catch (e: Exception) {
        // Other failures store the exception message as the error shown in the card.
        error.value = e.message
    }
}

// Result callback of the gallery picker: uploads the chosen photo when one was picked.
private fun subirFoto(
        scope: CoroutineScope,
        subiendo: MutableState<Boolean>,
        id: Int,
        context: Context,
        campoFoto: MutableState<String>,
        salir: () -> Unit,
        d: MutableState<JSONObject?>,
        error: MutableState<String?>,
        uri: Uri?
) {
    // A null uri means the picker was closed without a choice, so nothing is uploaded and the
    // progress flag is not touched.
    if (uri != null) {
        // The work runs as a coroutine in the screen's scope. The object built here receives the
        // launched coroutine's scope when invoked.
        scope.launch {
            // campoFoto is passed as the state object, not its value, so the field set by
            // elegirFoto before the picker opened is read here.
            ChoferesScreenChoferDetalleScreenGaleriaClosure1x1x1(subiendo, id, context, uri, campoFoto, scope, salir, d, error)(this)
        }
    }
}

private fun elegirFoto(
        launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
        campoFoto: MutableState<String>,
        campo: String
) {
    // The field is stored first so that the upload started by the picker's callback goes into
    // it.
    campoFoto.value = campo
    // ImageOnly limits the picker to images. The result later reaches the callback registered in
    // ChoferDetalleScreen.
    launcher.launch(
            PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageOnly
            )
    )
}

/** Cierra el diálogo y da de baja o reactiva al chofer; al terminar se recarga la ficha. */
private fun cambiarEstado(
        scope: CoroutineScope,
        dialogo: MutableState<Boolean>,
        id: Int,
        data: JSONObject,
        salir: () -> Unit,
        chofer: MutableState<JSONObject?>,
        error: MutableState<String?>,
        context: Context
) {
    // The dialog closes at once, before the request starts, so it cannot be confirmed twice while
    // the request runs.
    dialogo.value = false
    scope.launch {
        // data is the record as it was when Confirmar was tapped, not a freshly loaded copy.
        ChoferesScreenChoferDetalleScreenClosure2x5x1x1x1(id, data, scope, salir, chofer, error, context)(this)
    }
}

// Reads a text field, treating a JSON null as an empty string.
internal fun JSONObject.texto(k: String): String =
        if (isNull(k)) "" else optString(k)

// Composables that draw the driver data section and its label/value rows.

@Composable
fun SeccionDatos(titulo: String, filas: List<Pair<String, String>>) {
    // Draws a titled card of label/value rows and hides the empty ones.
    Tarjeta {
        Text(
            text = titulo,
            color = Paleta.naranja,
            fontWeight = FontWeight.SemiBold)
        // The title is followed by a small gap before the first row.
        Spacer(Modifier.height(6.dp))
        // Rows with a blank value or the "—" placeholder are not shown.
        val visibles = filas.filter { it.second.isNullOrBlank() == false && it.second != "—" }
        // Example: rows ("CURP", "") and ("Tipo", "—") are both dropped, so the card shows only
        // "Sin capturar".
        if (visibles.isEmpty()) {
            Text("Sin capturar", color = Paleta.tenue, fontSize = 13.sp)
        }
        // The rows passed here already satisfy the check inside FilaDato, so each one is drawn.
        visibles.forEach { FilaDato(it.first, it.second) }
    }
}

/**
 * Draws one label/value row, or nothing when there is no value to show.
 */
@Composable
fun FilaDato(titulo: String, valor: String) {
    // A blank value or the "—" placeholder makes the row vanish. Callers may therefore pass
    // missing fields without checking them first.
    if (valor.isBlank() || valor == "—") return
    // Top alignment keeps the label level with the first line of a value that wraps.
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        // The fixed 130 dp label width lines up the values of every row in a card.
        Text(titulo, color = Paleta.tenue, fontSize = 13.sp, modifier = Modifier.width(130.dp))
        // The value takes the rest of the row and wraps when it is long.
        Text(valor, color = Paleta.texto, fontSize = 14.sp)
    }
}
