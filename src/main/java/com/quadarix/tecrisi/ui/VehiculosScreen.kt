/*
 * Shows the fleet's vehicles as three views, chosen in VehiculosScreen by two state values: a
 * searchable list, a detail card and a create or edit form. The list fetches all units once and
 * filters them locally by the search text. Tapping a row stores its id, which opens the detail;
 * the detail loads the record and can upload a photo from the gallery. The edit button or the
 * floating button opens the form, which loads the model catalogue and, when editing, the current
 * record. A successful save returns an id that opens its detail and bumps the reload counter. An
 * expired session anywhere calls salir.
 */
package com.quadarix.tecrisi.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadarix.tecrisi.net.Api
import com.quadarix.tecrisi.net.ApiAdmin
import com.quadarix.tecrisi.net.ApiOperacion
import com.quadarix.tecrisi.net.SesionVencidaException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Vehículos de la flota: lista con búsqueda, ficha con su foto y formulario de alta o edición. */
@Composable
fun VehiculosScreen(salir: () -> Unit) {
    var seleccion by remember { mutableIntStateOf(0) }   // 0 = lista; >0 = id del vehículo
    // null = sin formulario; -1 = vehículo nuevo; >0 = id del vehículo en edición
    var edicion by remember { mutableStateOf<Int?>(null) }
    // Reload counter passed to the list as the key of its load effect, so each increment after a
    // save restarts the fetch.
    var recarga by remember { mutableIntStateOf(0) }
    when {
        // El formulario tapa la ficha; al cerrarlo sin guardar se vuelve a ella (o a la lista).
        edicion != null -> {
            // Back only clears edicion and leaves seleccion alone, so cancelling an edit returns
            // to that vehicle's detail and cancelling a new vehicle returns to the list.
            BackHandler { edicion = null }
            // takeIf turns the -1 marker into null so the form creates a vehicle; a positive id is
            // edited. The callback gets null on cancel.
            VehiculoFormScreen(edicion!!.takeIf { it > 0 }, salir) { id ->
                edicion = null
                // Lo guardado se abre en su ficha y la lista se vuelve a pedir al regresar.
                if (id != null) { seleccion = id; recarga++ }
            }
        }
        // This is checked after edicion, so the form always covers the detail while both values
        // are set.
        seleccion > 0 -> {
            BackHandler { seleccion = 0 }
            // Edit copies the shown id into edicion, so the form opens on this same vehicle.
            VehiculoDetalleScreen(seleccion, salir, { seleccion = 0 }, { edicion = seleccion })
        }
        else -> ListaVehiculos(recarga, salir, { seleccion = it.id }, { edicion = -1 })
    }
}

// ─── Lista ───────────────────────────────────────────────────────────────────

@Composable
private fun ListaVehiculos(
    recarga: Int, salir: () -> Unit, alAbrir: (ApiAdmin.Unidad) -> Unit, alNuevo: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // null means no answer has arrived yet, which keeps the spinner apart from the empty-result
    // message.
    var lista by remember { mutableStateOf<List<ApiAdmin.Unidad>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busqueda by remember { mutableStateOf("") }

    // Una sesión vencida cierra la pantalla; otro fallo deja la lista anterior y muestra el error.
    fun cargar() = scope.launch {
        // error is cleared only on success; a failed retry keeps the previous lista on screen
        // under the error card.
        try { lista = ApiAdmin.unidades(); error = null }
        catch (_: SesionVencidaException) { salir() }
        catch (e: Exception) { error = e.message ?: "Sin conexión" }
    }

    // Runs when the list enters composition and again whenever recarga changes; the returned Job
    // is not awaited.
    LaunchedEffect(recarga) { cargar() }

    // Se busca en placas, descripción (marca, modelo y año) y chofer.
    val visibles = lista.orEmpty().filter { u ->
        busqueda.isBlank() ||
            "${u.placas} ${u.descripcion} ${u.chofer.orEmpty()}".contains(busqueda.trim(), ignoreCase = true)
    }

    // The floating button sits over the list; the 96 dp bottom padding lets the last row scroll
    // clear of it.
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp, 12.dp, 20.dp, 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                OutlinedTextField(
                    value = busqueda, onValueChange = { busqueda = it },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    placeholder = SingletonsVehiculos.`lambda$-669443525`,
                    leadingIcon = SingletonsVehiculos.`lambda$-221327940`,
                    shape = RoundedCornerShape(14.dp),
                )
            }
            // The error card's retry launches the same fetch again.
            error?.let { e -> item { TarjetaError(e) { cargar() } } }
            // The spinner appears only before the first answer and while there is no error.
            if (lista == null && error == null) item(content = SingletonsVehiculos.`lambda$-1390083559`)
            // Shown once data has loaded but nothing matches, e.g. searching "xyz" with no such
            // plate, description or driver, or when the server list is empty.
            if (lista != null && visibles.isEmpty()) item(content = SingletonsVehiculos.`lambda$2006752642`)
            val fila = VehiculosScreenListaVehiculosLambdaInlinedItemsDefaultClosure11x0x0x4(visibles, alAbrir)
            // Rows are keyed by vehicle id, so they keep their identity while the filter adds and
            // removes items.
            items(visibles.size, key = { visibles[it].id }) { i -> fila(this, i) }
        }
        // alNuevo sets edicion to -1, which opens the form in create mode.
        ExtendedFloatingActionButton(
            onClick = alNuevo,
            icon = SingletonsVehiculos.`lambda$-1432625580`,
            text = SingletonsVehiculos.`lambda$751650357`,
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            containerColor = Paleta.naranja, contentColor = Color.White,
        )
    }
}

/** Abre la ficha del vehículo tocado. */
internal class VehiculosScreenListaVehiculosClosure2x1x1x4x1x1(
    private val alAbrir: (ApiAdmin.Unidad) -> Unit,
    private val u: ApiAdmin.Unidad,
) : () -> Unit {
    /**
     * Passes the unit captured at construction to the open callback.
     */
    override fun invoke() = alAbrir(u)
}

/** Contenido de la tarjeta de un vehículo: foto, placas, descripción y chofer. */
internal class ContenidoTarjetaVehiculo(private val u: ApiAdmin.Unidad) {
    /**
     * Takes the card's ColumnScope but lays out a single row: a 56 dp photo followed by three text
     * lines.
     */
    @Composable
    operator fun invoke(tarjeta: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FotoRemota(u.fotoUrl, Modifier.size(56.dp).clip(RoundedCornerShape(14.dp)),
                placeholder = Icons.Default.LocalShipping)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(u.placas, color = Paleta.texto, fontWeight = FontWeight.Bold)
                Text(u.descripcion, color = Paleta.tenue, fontSize = 13.sp)
                // A null driver shows "Sin chofer".
                Text(u.chofer ?: "Sin chofer", color = Paleta.tenue, fontSize = 12.sp)
            }
        }
    }
}

// ─── Ficha ───────────────────────────────────────────────────────────────────

/** Pide la ficha del vehículo; una sesión vencida cierra la pantalla y otro fallo queda en [error]. */
internal fun cargarVehiculoDetalle(
    scope: CoroutineScope, id: Int, salir: () -> Unit,
    d: MutableState<JSONObject?>, error: MutableState<String?>,
): Job = scope.launch {
    // d is replaced and error cleared only when the request succeeds; on failure the earlier d
    // stays and only error changes.
    try { d.value = ApiOperacion.ficha(id); error.value = null }
    catch (_: SesionVencidaException) { salir() }
    catch (e: Exception) { error.value = e.message ?: "Sin conexión" }
}

/** Texto de la clave, o null si falta, es null o está en blanco. */
private fun JSONObject.dato(k: String): String? = if (isNull(k)) null else optString(k).ifBlank { null }

/**
 * One label–value row: the label takes the remaining width and a null value is shown as a dash.
 */
@Composable
private fun Dato(etiqueta: String, valor: String?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(etiqueta, Modifier.weight(1f), color = Paleta.tenue, fontSize = 13.sp)
        Text(valor ?: "—", color = Paleta.texto, fontSize = 14.sp)
    }
}

@Composable
private fun VehiculoDetalleScreen(id: Int, salir: () -> Unit, alVolver: () -> Unit, alEditar: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are kept as MutableState objects rather than delegated vars because the loader and the
    // gallery closure receive them and write to them.
    val d = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val subiendo = remember { mutableStateOf(false) }

    // Keyed on id, so a different vehicle triggers a new fetch.
    LaunchedEffect(id) { cargarVehiculoDetalle(scope, id, salir, d, error) }

    // Al cancelar la galería no llega foto y no se sube nada.
    val galeria = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(
            block = VehiculosScreenVehiculoDetalleScreenGaleriaClosure1x1x1(
                subiendo, id, context, uri, scope, salir, d, error))
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = alVolver, content = SingletonsVehiculos.`lambda$-487552547`)
            // The plate becomes the title once loaded; until then a generic label is shown.
            Text(d.value?.dato("placas") ?: "Vehículo", Modifier.weight(1f),
                color = Paleta.texto, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Se edita solo con la ficha ya cargada.
            IconButton(onClick = alEditar, enabled = d.value != null,
                content = SingletonsVehiculos.`lambda$478092052`)
        }
        // The retry reuses the same loader with the same states.
        error.value?.let { m ->
            Box(Modifier.padding(16.dp)) { TarjetaError(m) { cargarVehiculoDetalle(scope, id, salir, d, error) } }
        }
        val v = d.value
        // With no record there is nothing more to draw: the spinner shows only if no error is
        // pending, and return@Column skips the cards.
        if (v == null) {
            if (error.value == null) LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp))
            return@Column
        }
        // A missing "ficha" object becomes an empty one, so every technical row falls back to the
        // dash instead of failing.
        val ficha = v.optJSONObject("ficha") ?: JSONObject()
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Tarjeta {
                FotoRemota(v.dato("foto_url"),
                    Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(14.dp)),
                    placeholder = Icons.Default.LocalShipping)
                // While subiendo is true a bar shows and the button is disabled, so a second pick
                // cannot start over a running upload.
                if (subiendo.value) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
                OutlinedButton(
                    onClick = { galeria.launch("image/*") }, enabled = !subiendo.value,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                ) { Text(if (v.dato("foto_url") == null) "Subir foto" else "Cambiar foto") }
            }
            Tarjeta {
                Text("Datos", color = Paleta.naranja, fontWeight = FontWeight.SemiBold)
                // Joins only the parts that are present: marca "A" and modelo "B" give "A B", and
                // with both missing the empty join becomes null and shows a dash.
                Dato("Marca y modelo", listOfNotNull(v.dato("marca"), v.dato("modelo")).joinToString(" ").ifBlank { null })
                Dato("Año", v.dato("anio"))
                Dato("Color", v.dato("color"))
                Dato("Serie", v.dato("serie"))
                Dato("Chofer", v.dato("chofer"))
                // Units are appended only to present values, e.g. "12000" becomes "12000 km".
                Dato("Odómetro", v.dato("odometro_km")?.let { "$it km" })
            }
            Tarjeta {
                Text("Ficha técnica", color = Paleta.naranja, fontWeight = FontWeight.SemiBold)
                Dato("Tipo", ficha.dato("tipo"))
                Dato("Combustible", ficha.dato("combustible"))
                Dato("Tanque", ficha.dato("tanque_l")?.let { "$it L" })
                Dato("Rendimiento", ficha.dato("rendimiento_km_l")?.let { "$it km/L" })
            }
            // La salida con la verificación vencida la autorizan el gerente o un administrador.
            VerificacionDeUnidad(id, puedeAutorizar = Api.perfil in setOf("Gerente", "Administrador"), salir)
        }
    }
}

// ─── Formulario ──────────────────────────────────────────────────────────────

/** Alta (id null) o edición del vehículo; [alCerrar] recibe el id guardado, o null si se cancela. */
@Composable
private fun VehiculoFormScreen(id: Int?, salir: () -> Unit, alCerrar: (Int?) -> Unit) {
    val scope = rememberCoroutineScope()
    var placas by remember { mutableStateOf("") }
    // Holds the model id as text, the same form as the selector's option keys.
    var modelo by remember { mutableStateOf("") }
    var anio by remember { mutableStateOf("") }
    var color by remember { mutableStateOf("") }
    var serie by remember { mutableStateOf("") }
    var modelos by remember { mutableStateOf(listOf<JSONObject>()) }
    var listo by remember { mutableStateOf(false) }
    var guardando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Models load first, then the record when editing; listo becomes true only if every request
    // succeeds, so a failure keeps the form hidden and Guardar disabled.
    LaunchedEffect(id) {
        try {
            modelos = ApiOperacion.modelos()
            if (id != null) {
                val v = ApiOperacion.ficha(id)
                // modelo_id is read as text to match the keys built from optInt("id").toString().
                placas = v.dato("placas").orEmpty(); modelo = v.dato("modelo_id").orEmpty()
                anio = v.dato("anio").orEmpty(); color = v.dato("color").orEmpty()
                serie = v.dato("serie").orEmpty()
            }
            listo = true
        } catch (_: SesionVencidaException) { salir() }
        catch (e: Exception) { error = e.message }
    }

    // Validation runs in order: blank plates, then a missing model. Each sets a message and sends
    // nothing.
    fun guardar() {
        when {
            placas.isBlank() -> error = "Escribe las placas"
            modelo.isBlank() -> error = "Elige el modelo"
            else -> {
                // Plates and serial are trimmed and uppercased, e.g. " abc-12 " becomes "ABC-12".
                // modelo holds one of the catalogue ids from the selector, and an empty year is
                // sent as "".
                val datos = JSONObject().put("placas", placas.trim().uppercase())
                    .put("modelo_id", modelo.toInt()).put("anio", anio.trim())
                    .put("color", color.trim()).put("serie", serie.trim().uppercase())
                // guardando disables Guardar until the request finishes, which keeps a second tap
                // from sending twice.
                guardando = true; error = null
                scope.launch {
                    // Uses the id from the response, or the edited id, or 0. For a new vehicle
                    // with no id in the answer, 0 is passed, the parent sets seleccion to 0 and
                    // bumps recarga, and the list shows instead of a detail.
                    try { alCerrar(ApiOperacion.guardarVehiculo(id, datos).optInt("id", id ?: 0)) }
                    catch (_: SesionVencidaException) { salir() }
                    catch (e: Exception) { error = e.message ?: "No se pudo guardar" }
                    // Reached after success, failure or expiry alike, so the button is re-enabled
                    // in every case.
                    guardando = false
                }
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, end = 12.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel passes null, so the parent neither changes seleccion nor reloads.
            IconButton(onClick = { alCerrar(null) }, content = SingletonsVehiculos.`lambda$1280563829`)
            Text(if (id == null) "Nuevo vehículo" else "Editar vehículo", Modifier.weight(1f),
                color = Paleta.texto, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Saving needs the initial load done and no save in flight.
            Button(onClick = ::guardar, enabled = listo && !guardando, shape = RoundedCornerShape(12.dp),
                content = SingletonsVehiculos.`lambda$-1905339037`)
        }
        error?.let { Text(it, color = Paleta.rojo, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) }
        // Same pattern as the detail: spinner unless an error is shown, and the fields only appear
        // after loading.
        if (!listo) {
            if (error == null) LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp))
            return@Column
        }
        // imePadding keeps the focused field above the on-screen keyboard.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SeccionFormulario("Vehículo") {
                CampoTexto("Placas", placas, { placas = it }, max = 15, obligatorio = true)
                // Each option pairs the model id as text with a "marca modelo" label; the selected
                // key is written to modelo.
                CampoSelector("Modelo",
                    modelos.map { it.optInt("id").toString() to "${it.optString("marca")} ${it.optString("modelo")}" },
                    modelo, { modelo = it }, placeholder = null)
                // Non-digits are dropped as typed, e.g. "20a4" becomes "204", with at most 4
                // characters.
                CampoTexto("Año", anio, { anio = it.filter(Char::isDigit) }, max = 4, teclado = KeyboardType.Number)
                CampoTexto("Color", color, { color = it }, max = 30)
                CampoTexto("Serie (VIN)", serie, { serie = it }, max = 17)
            }
        }
    }
}
