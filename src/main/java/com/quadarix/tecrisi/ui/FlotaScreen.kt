/*
 * Shows live fleet positions: a MapLibre map of unit markers above a lazy list of unit cards,
 * reloaded from ApiAdmin every 15 seconds. FlotaScreen owns the loaded list, the selected unit id
 * and the map handle. MapaFlota fills in the map handle once the map is ready and redraws the
 * markers whenever the list changes. A card's click handler writes the selection, moves the camera
 * and scrolls the list. The selected id picks the unit that PanelUnidad shows; the panel fetches
 * that unit's detail on its own and runs the call, alert and mark-as-reviewed actions. An expired
 * session on any request calls salir.
 */
package com.quadarix.tecrisi.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.quadarix.tecrisi.net.ApiAdmin
import com.quadarix.tecrisi.net.SesionVencidaException

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.maplibre.android.MapLibre
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/** Estilo del mapa: los mosaicos de OpenStreetMap, los mismos del mapa de la ruta. */
private const val ESTILO_MAPA = """{"version":8,"sources":{"osm":{"type":"raster","tiles":["https://tile.openstreetmap.org/{z}/{x}/{y}.png"],"tileSize":256}},"layers":[{"id":"osm","type":"raster","source":"osm"}]}"""

/**
 * Flota en vivo: el mapa con las unidades sobre la lista de sus tarjetas. Al tocar una tarjeta el mapa se
 * centra en esa unidad y bajo el mapa queda su detalle: chofer, llamar, alerta y sus eventos por revisar.
 */
@Composable
fun FlotaScreen(salir: () -> Unit) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Null means the first load has not finished yet, which shows the progress bar; an empty list
    // means the load succeeded with no units, which shows the empty state instead.
    var unidades by remember { mutableStateOf<List<ApiAdmin.Unidad>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Holds the selected unit's id, not its list position, so the selection survives a refresh
    // that reorders units. It is matched again against each new list.
    val seleccion = remember { mutableStateOf<Int?>(null) }
    // Stays null until the map is ready. Card clicks before that still select and scroll, but skip
    // the camera move through the safe call.
    val mapa = remember { mutableStateOf<MapLibreMap?>(null) }

    // On success it replaces the list and clears the error. On a failure other than an expired
    // session, the previous list stays, so the map and cards keep the last known positions under
    // the error card. If the exception has no message, the error reads "Sin conexión".
    fun cargar() = scope.launch {
        try { unidades = ApiAdmin.unidades(); err = null }
        catch (e: SesionVencidaException) { salir() }
        catch (e: Exception) { err = e.message ?: "Sin conexión" }
    }
    // Posiciones en vivo: se vuelven a pedir cada 15 s mientras la pantalla está abierta.
    LaunchedEffect(Unit) { while (true) { cargar(); delay(15_000) } }

    // While nothing is loaded this is an empty list, so the map and the list draw no units instead
    // of needing null checks.
    val visibles = unidades.orEmpty()
    Column(Modifier.fillMaxSize()) {
        // The callback only stores the map handle. Camera moves then happen in the card click
        // handler through this shared state.
        MapaFlota(visibles, Modifier.fillMaxWidth().height(220.dp)) { mapa.value = it }
        // Retrying calls the same cargar as the polling loop. A manual retry does not reset the
        // 15-second cycle.
        err?.let { Column(Modifier.padding(12.dp)) { TarjetaError(it) { cargar() } } }
        // The panel appears only while the selected id is still in the latest list. If a refresh
        // drops that unit, the panel disappears even though seleccion keeps the id.
        visibles.firstOrNull { it.id == seleccion.value }?.let { PanelUnidad(it, salir) }
        LazyColumn(
            Modifier.weight(1f), state = listState,
            contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Con unidades en la lista no hay más filas, así el índice de una tarjeta es el de su unidad.
            if (unidades == null && err == null) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            // The check is true only for a loaded, empty list. While unidades is null the
            // expression is null, so this row is skipped.
            if (unidades?.isEmpty() == true) item { EstadoVacio(Icons.Default.LocalShipping, "Sin unidades") }
            val tarjeta = FlotaScreenFlotaScreenLambdaInlinedItemsDefaultClosure29x3x0x4(visibles, visibles, scope, listState, seleccion, mapa)
            // Keying by id keeps each card's identity and composition state across the 15-second
            // reloads. tarjeta is called with the item scope and index for each unit.
            items(visibles.size, key = { visibles[it].id }) { i -> tarjeta(this, i) }
        }
    }
}

/** Mapa de MapLibre con un marcador por unidad con posición; sigue el ciclo de vida de la pantalla. */
@Composable
private fun MapaFlota(unidades: List<ApiAdmin.Unidad>, modifier: Modifier, onMapa: (MapLibreMap) -> Unit) {
    val context = LocalContext.current
    // The view is created once and kept for the life of this composition. MapLibre.getInstance
    // runs first, because MapLibre must be set up before a MapView is built. onCreate gets no
    // saved state, so camera position is not restored after recreation.
    val vista = remember {
        MapLibre.getInstance(context)
        MapView(context).apply {
            onCreate(null)
            // The style is requested from the inline JSON, and the map is passed up right away in
            // the same callback, without waiting for the style to finish loading.
            getMapAsync { m -> m.setStyle(Style.Builder().fromJson(ESTILO_MAPA)); onMapa(m) }
        }
    }
    val ciclo = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle and the view, so the observer is registered again if either one
    // changes. Its dispose result is built from the lifecycle, the observer and the view.
    DisposableEffect(ciclo, vista) {
        // Forwards only start, resume, pause and stop to the MapView. Create, destroy and any
        // other events fall through to the empty branch.
        val observador = LifecycleEventObserver { _, evento ->
            when (evento) {
                Lifecycle.Event.ON_START -> vista.onStart()
                Lifecycle.Event.ON_RESUME -> vista.onResume()
                Lifecycle.Event.ON_PAUSE -> vista.onPause()
                Lifecycle.Event.ON_STOP -> vista.onStop()
                else -> {}
            }
        }
        ciclo.addObserver(observador)
        FlotaScreenMapaFlotaLambdaInlinedOnDisposeClosure1x0x1(ciclo, observador, vista)
    }
    // update runs again whenever the list passed in changes. Each run clears every annotation and
    // adds one marker per unit that has both lat and lng, titled with its placas. For example,
    // three units with one lacking a position give two markers.
    AndroidView(factory = { vista }, modifier = modifier, update = { v ->
        v.getMapAsync { m ->
            m.clear()
            unidades.forEach { u ->
                if (u.lat != null && u.lng != null) m.addMarker(MarkerOptions().position(LatLng(u.lat, u.lng)).title(u.placas))
            }
        }
    })
}

/** Tarjeta de una unidad: placas, chofer, estado, velocidad, gasolina y hace cuánto reportó. */
@Composable
fun TarjetaUnidad(u: ApiAdmin.Unidad, seleccionada: Boolean, onClick: () -> Unit) {
    // The status colour is used for both the badge icon and the status label, so both always
    // match.
    val tono = colorEstado(u.estado)
    // The orange border marks the card whose unit is currently selected.
    Tarjeta(onClick = onClick, borde = if (seleccionada) Paleta.naranja else Paleta.borde, padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconoInsignia(Icons.Default.LocalShipping, tono)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(u.placas, color = Paleta.texto, fontWeight = FontWeight.Bold)
                // A unit with no driver shows "Sin chofer" after its description.
                Text("${u.descripcion} · ${u.chofer ?: "Sin chofer"}", color = Paleta.tenue, fontSize = 12.sp, maxLines = 1)
            }
            // Turns the raw status into a label: "en_ruta" becomes "En ruta". Only the first
            // underscore-separated word is capitalised.
            Etiqueta(u.estado.replace('_', ' ').replaceFirstChar { it.uppercase() }, tono)
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Speed is rounded to whole km/h, so 57.6 shows as "58 km/h". A null speed shows a
            // dash.
            Text("${u.velocidad?.roundToInt() ?: "—"} km/h", color = Paleta.texto, fontSize = 13.sp)
            BarraNivel(u.combustible, Modifier.weight(1f))
            Text("${u.combustible?.roundToInt() ?: "—"} %", color = Paleta.texto, fontSize = 13.sp)
            // How long ago the unit last reported, formatted by haceCuanto from the actualizado
            // field.
            Text(haceCuanto(u.actualizado), color = Paleta.tenue, fontSize = 12.sp)
        }
    }
}

/**
 * Only "en_ruta" (green) and "taller" (amber) are told apart. Any other status, including an
 * unknown one, is cyan.
 */
private fun colorEstado(estado: String): Color = when (estado) {
    "en_ruta" -> Paleta.verde
    "taller" -> Paleta.ambar
    else -> Paleta.cian
}

/** Detalle de la unidad elegida: su chofer (llamar, alerta), su ruta en curso y sus eventos. */
@Composable
private fun PanelUnidad(u: ApiAdmin.Unidad, salir: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both states are remembered per unit id, so selecting another unit starts with no detail and
    // no error. This brings the progress bar back instead of showing the previous unit's data.
    var detalle by remember(u.id) { mutableStateOf<ApiAdmin.DetalleUnidad?>(null) }
    var err by remember(u.id) { mutableStateOf<String?>(null) }
    // Keyed on the id, so a new selection cancels the previous unit's fetch before starting its
    // own.
    LaunchedEffect(u.id) {
        try { detalle = ApiAdmin.detalleUnidad(u.id); err = null }
        catch (e: SesionVencidaException) { salir() }
        catch (e: Exception) { err = e.message ?: "Sin conexión" }
    }
    // Una acción de los botones: la sesión vencida sale; otro error se avisa.
    fun hacer(aviso: String?, accion: suspend () -> Unit) = scope.launch {
        // The notice shows only after the action finishes without an exception. A null notice
        // means success is silent, as with marking an event reviewed.
        try { accion(); aviso?.let { avisar(ctx, it) } }
        catch (e: SesionVencidaException) { salir() }
        catch (e: Exception) { avisar(ctx, e.message ?: "Sin conexión") }
    }

    val chofer = detalle?.chofer
    // Prefers the driver name from the detail, and falls back to the name in the fleet list while
    // the detail is loading or has no driver.
    val nombre = chofer?.nombre ?: u.chofer
    // The panel is capped at 320 dp and scrolls inside itself, so a long event list leaves room
    // for the unit list below.
    Column(Modifier.fillMaxWidth().heightIn(max = 320.dp).verticalScroll(rememberScrollState()).padding(12.dp)) {
        Tarjeta(borde = Paleta.naranja) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(nombre, chofer?.fotoUrl)
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(nombre ?: "Sin chofer", color = Paleta.texto, fontWeight = FontWeight.Bold)
                    // listOfNotNull drops a missing phone, so the line shows only the plates in
                    // that case.
                    Text(listOfNotNull(u.placas, chofer?.telefono).joinToString(" · "), color = Paleta.tenue, fontSize = 12.sp)
                    // The route line appears only when the detail has a route. The distance is
                    // added rounded to whole km when it is known, for example "Ruta: Norte · 42
                    // km".
                    detalle?.ruta?.let { r ->
                        Text("Ruta: $r${detalle?.distanciaRuta?.let { " · ${it.roundToInt()} km" } ?: ""}",
                            color = Paleta.tenue, fontSize = 12.sp)
                    }
                }
            }
            // The health line is shown only if the driver has a blood type or allergies on record.
            chofer?.let { c ->
                val salud = listOfNotNull(c.tipoSangre?.let { "Sangre $it" }, c.alergias?.let { "Alergias: $it" })
                if (salud.isNotEmpty()) Text(salud.joinToString(" · "), color = Paleta.tenue, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 8.dp))
            }
            Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                val tel = chofer?.telefono
                // The call button is enabled only when the detail has a phone number, so a click
                // always has one to pass to llamar.
                Button(onClick = { llamar(ctx, tel!!) }, enabled = tel != null, content = lambda234458559)
                // La alerta va al usuario del chofer; sin él no hay a quién mandarla.
                val para = chofer?.usuarioId ?: u.choferUsuarioId
                // If the name is still unknown, the notice ends with an empty name instead of
                // "null".
                OutlinedButton(onClick = { hacer("Alerta enviada a ${nombre.orEmpty()}") { ApiAdmin.alertaAlChofer(para!!) } },
                    enabled = para != null, content = lambda596851581)
            }
            err?.let { Text(it, color = Paleta.rojo, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
            // The progress bar shows only while the detail is loading, meaning there is neither a
            // result nor an error yet.
            if (detalle == null && err == null) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
            detalle?.let { d ->
                if (d.eventos.isEmpty()) Text("Sin eventos", color = Paleta.tenue, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                d.eventos.forEach { e ->
                    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Serious events get a red badge and the rest amber.
                        IconoInsignia(Icons.Default.Warning, if (e.grave) Paleta.rojo else Paleta.ambar, 36.dp)
                        Column(Modifier.weight(1f).padding(start = 10.dp)) {
                            Text(e.nombre, color = Paleta.texto, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text("${fechaHora(e.ocurrido)}${e.velocidad?.let { " · ${it.roundToInt()} km/h" } ?: ""}",
                                color = Paleta.tenue, fontSize = 12.sp)
                        }
                        // Reviewed events show a check mark. Otherwise the button marks the event
                        // and then reloads the whole detail, so the row turns into the check mark
                        // only after the server confirms.
                        if (e.revisado) Icon(Icons.Default.DoneAll, "Revisado", tint = Paleta.verde)
                        else TextButton(onClick = {
                            hacer(null) { ApiAdmin.marcarRevisado(e.id); detalle = ApiAdmin.detalleUnidad(u.id) }
                        }) { Text("Revisado") }
                    }
                }
            }
        }
    }
}

/** Aviso breve; va al hilo principal porque la llamada de red pudo volver en otro. */
private suspend fun avisar(c: Context, texto: String) = withContext(Dispatchers.Main) {
    // Uses the context from the composition where the panel was shown.
    Toast.makeText(c, texto, Toast.LENGTH_SHORT).show()
}

/** Abre el marcador del teléfono con el número del chofer; sin app que lo abra no hace nada. */
private fun llamar(c: Context, tel: String) {
    // runCatching swallows the failure when no app can handle the dial intent, so the tap does
    // nothing instead of crashing.
    runCatching { c.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$tel"))) }
}

/** Al tocar una tarjeta: la unidad queda elegida, el mapa va a ella y la lista la muestra. */
internal class FlotaScreenFlotaScreenClosure4x4x1x2x1x1(
    private val unidad: ApiAdmin.Unidad,
    private val visibles: List<ApiAdmin.Unidad>,
    private val coroutineScope: CoroutineScope,
    private val seleccion: MutableState<Int?>,
    private val mapa: MutableState<MapLibreMap?>,
    private val listState: LazyListState,
) : () -> Unit {
    /**
     * Handles a card tap. It runs on the main thread, so it writes the shared states directly and
     * launches only the scroll, which suspends.
     */
    override fun invoke() {
        seleccion.value = unidad.id
        // Una unidad que nunca reportó posición no mueve el mapa.
        if (unidad.lat != null && unidad.lng != null) {
            // Zooms to level 15 centred on the unit. If the map is not ready yet, the safe call
            // skips the move.
            mapa.value?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(unidad.lat, unidad.lng), 15.0))
        }
        // indexOf looks the unit up in the list the card was built from. If it is not found, it
        // returns -1 and the scroll is skipped.
        val i = visibles.indexOf(unidad)
        if (i >= 0) coroutineScope.launch { listState.animateScrollToItem(i) }
    }
}
