/*
 * Shows an admin screen for reviewing driver licences, split into three server states (pendiente,
 * validada, rechazada) chosen with a segmented row. Changing the segment clears the list and calls
 * the top-level cargar, which fetches ApiAdmin.licencias for that state and writes the result, the
 * loading flag and any error back into the screen's MutableState holders. Each licence is drawn by
 * TarjetaLicencia, which keeps its own checklist and note, sends the decision through
 * ApiAdmin.decidirLicencia and calls alDecidir only when that succeeds. A photo can be opened in
 * FotoCompleta, a full-screen dialog with its own zoom and pan state.
 */
package com.quadarix.tecrisi.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material.icons.filled.HideImage
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.input.pointer.pointerInput
import com.quadarix.tecrisi.net.ApiAdmin
import com.quadarix.tecrisi.net.SesionVencidaException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Checklist que el admin confirma antes de validar. */
private val VERIFICAR = listOf(
    "El nombre y la foto corresponden al chofer",
    "El número coincide con lo capturado",
    "La vigencia coincide y no está vencida",
    "El tipo de licencia sirve para su unidad",
    "Las fotos se leen bien y no se ven alteradas",
)

/**
 * Screen entry point. salir is called when the server reports an expired session, and alContar
 * receives the pending count from every successful load, whichever segment is selected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LicenciasAdminScreen(salir: () -> Unit, alContar: (Int) -> Unit) {
    val scope = rememberCoroutineScope()
    // Only the selected segment is kept with rememberSaveable. After activity recreation the list,
    // flag and error start empty again, the loading bar shows, and the LaunchedEffect keyed on
    // estado reloads that segment.
    val estadoDelegate = rememberSaveableEstado()
    var estado by estadoDelegate
    // The MutableState objects themselves are kept, not just their delegated values, so that
    // cargar and the row builder can read and write the same holders that this composable
    // observes.
    val datosDelegate = remember { mutableStateOf<ApiAdmin.Licencias?>(null) }
    var datos by datosDelegate
    val cargandoDelegate = remember { mutableStateOf(false) }
    val cargando by cargandoDelegate
    val errorDelegate = remember { mutableStateOf<String?>(null) }
    val error by errorDelegate
    val fotoDelegate = remember { mutableStateOf<Pair<String, String>?>(null) }
    var fotoCompleta by fotoDelegate

    // Binds the top-level cargar to this screen's state. A call with no arguments picks this local
    // function, and the call with seven arguments inside picks the top-level one. The returned Job
    // is ignored by every caller here. The LaunchedEffect below also runs on first composition,
    // which performs the initial load.
    fun cargar(): Job = cargar(scope, salir, cargandoDelegate, estadoDelegate, alContar, datosDelegate, errorDelegate)

    // Al cambiar de segmento se vacía la lista y se vuelve a cargar.
    LaunchedEffect(estado) { datos = null; cargar() }

    // The pull indicator spins only when a refresh runs over a list already on screen. During the
    // first load, or after a segment change, datos is null, so BubbleCargando shows instead.
    PullToRefreshBox(
        isRefreshing = cargando && datos != null,
        onRefresh = { cargar() },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                Text(
                    "Verificación de licencias",
                    color = Paleta.texto,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "Contrasta cada licencia contra la foto antes de validarla",
                    color = Paleta.tenue, fontSize = 12.sp,
                )
            }
            item {
                // The first value of each pair is the state string sent to the server and compared
                // with estado. The second is only the visible label.
                val opciones = listOf(
                    "pendiente" to "Por validar",
                    "validada" to "Validadas",
                    "rechazada" to "Rechazadas",
                )
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    opciones.forEachIndexed { i, (clave, etiqueta) ->
                        val conteo = datos?.let {
                            when (clave) {
                                "pendiente" -> it.pendientes
                                "validada" -> it.validadas
                                else -> it.rechazadas
                            }
                        }
                        // itemShape(i, 3) rounds only the outer corners of the first and last
                        // buttons, so the three buttons read as one control.
                        SegmentedButton(
                            selected = estado == clave,
                            onClick = { estado = clave },
                            shape = SegmentedButtonDefaults.itemShape(i, opciones.size),
                            colors = SegmentedButtonDefaults.colors(
                                activeContainerColor = Paleta.naranja.copy(alpha = 0.2f),
                                activeContentColor = Paleta.naranja,
                                inactiveContainerColor = Paleta.superficie,
                                inactiveContentColor = Paleta.tenue,
                            ),
                            icon = {},
                            label = {
                                Text(
                                    if (conteo != null) "$etiqueta $conteo" else etiqueta,
                                    fontSize = 13.sp,
                                    maxLines = 1,
                                )
                            },
                        )
                    }
                }
            }
            // A failed load never clears datos. A failed pull refresh therefore shows this card
            // with a retry above the previous list. A failure after a segment change shows the
            // card on its own.
            error?.let {
                item { TarjetaError(it) { cargar() } }
            }
            // The loading bar shows only while nothing has arrived and nothing has failed. A
            // failed first load sets error, which hides it.
            if (datos == null && error == null) {
                item { BubbleCargando() }
            }
            datos?.let { d ->
                if (d.lista.isEmpty()) {
                    item {
                        EstadoVacio(
                            Icons.Default.TaskAlt,
                            when (estado) {
                                "pendiente" -> "Nada por validar"
                                "validada" -> "Todavía no hay licencias validadas"
                                else -> "No hay licencias rechazadas"
                            },
                            if (estado == "pendiente") {
                                "Cuando un chofer suba su licencia aparecerá aquí."
                            } else null,
                        )
                    }
                }
                // fila is built from the current list, the coroutine scope and every state holder
                // of the screen. Each lazy item then calls it with its own LazyItemScope and
                // index.
                val fila = LicenciasAdminScreenLicenciasAdminScreenLambdaInlinedItemsDefaultClosure16x0x0x2x4(
                    d.lista, scope, estadoDelegate, alContar, salir, fotoDelegate, cargandoDelegate, datosDelegate, errorDelegate,
                )
                // The key function reads idChofer from each element. Within one response, every
                // licence must therefore have a distinct idChofer, because LazyColumn does not
                // accept duplicate keys.
                items(
                    d.lista.size,
                    LicenciasAdminScreenLicenciasAdminScreenLambdaInlinedItemsDefaultClosure16x0x0x2x2(
                        { (it as ApiAdmin.Licencia).idChofer }, d.lista,
                    ),
                    LicenciasAdminScreenLicenciasAdminScreenLambdaInlinedItemsDefaultClosure16x0x0x2x3(
                        LicenciasAdminScreenLicenciasAdminScreenLambdaInlinedItemsDefaultClosure16x0x0x2x1, d.lista,
                    ),
                ) { i -> fila(this, i) }
            }
        }
    }

    // fotoDelegate is also handed to fila. Whatever sets it to a (url, title) pair opens the
    // dialog, and closing the dialog resets it to null.
    fotoCompleta?.let { (url, nombre) ->
        FotoCompleta(url, nombre) { fotoCompleta = null }
    }
}

/**
 * The default segment is the pending queue, and the choice is restored after recreation.
 */
@Composable
private fun rememberSaveableEstado(): MutableState<String> =
    rememberSaveable { mutableStateOf("pendiente") }

/** Carga la cola del segmento [estado]; avisa cuántas quedan por validar. */
internal fun cargar(
    scope: CoroutineScope,
    salir: () -> Unit,
    cargando: MutableState<Boolean>,
    estado: MutableState<String>,
    alContar: (Int) -> Unit,
    datos: MutableState<ApiAdmin.Licencias?>,
    error: MutableState<String?>,
): Job = scope.launch {
    // Raised before the request and lowered after every handled outcome, so pull-to-refresh stops
    // spinning on success and on a handled failure alike.
    cargando.value = true
    try {
        // Reads estado when the coroutine runs, not when the call was made, so the segment current
        // at that moment is fetched.
        val l = ApiAdmin.licencias(estado.value)
        // The pending count is reported before the list is stored, and it is reported even when
        // another segment is on screen.
        alContar(l.pendientes)
        datos.value = l
        // Only a successful response clears an earlier error.
        error.value = null
    } catch (e: SesionVencidaException) {
        // This catch must stay above the generic Exception catch. If it came after, an expired
        // session would be shown as an error message and the user would never leave the screen.
        salir()
    } catch (e: Exception) {
        // A failure without a message falls back to the connection text.
        error.value = e.message ?: "Sin conexión"
    }
    cargando.value = false
}

/**
 * Tarjeta de una licencia: fotos de ambas caras, datos capturados, diferencias
 * con lo leído en la foto y la decisión del admin.
 */
@Composable
internal fun TarjetaLicencia(
    lic: ApiAdmin.Licencia,
    verFoto: (Pair<String, String>) -> Unit,
    alDecidir: () -> Unit,
) {
    // The context is needed only for the Toast messages shown on a decision.
    val contexto = LocalContext.current
    // This scope belongs to the card's composition. If the card leaves the list while a decision
    // is being sent, that coroutine is cancelled.
    val alcance = rememberCoroutineScope()
    // Checklist y nota se reinician cuando cambia la huella de la licencia.
    val huella = lic.huella
    // One flag per VERIFICAR entry, all starting false. Keying on huella clears the ticks when the
    // server sends different licence data for the same card.
    val confirmado = remember(huella) { mutableStateListOf(*Array(VERIFICAR.size) { false }) }
    var nota by remember(huella) { mutableStateOf("") }
    // Not keyed on huella, so a send in progress keeps the buttons disabled even if the data
    // changes.
    var enviando by remember { mutableStateOf(false) }
    // Any state other than validada or rechazada is painted amber, like a pending one.
    val color = when (lic.estado) {
        "validada" -> Paleta.verde
        "rechazada" -> Paleta.rojo
        else -> Paleta.ambar
    }

    // Decide, avisa el resultado y refresca. El motivo es obligatorio al rechazar.
    fun decidir(validar: Boolean) {
        // Rejecting requires at least three characters once whitespace is trimmed. For example, "
        // ok " trims to "ok", which has length 2, so only the Toast appears. Validating has no
        // such requirement.
        if (!validar && nota.trim().length < 3) {
            Toast.makeText(
                contexto, "Escribe el motivo para que el chofer sepa qué corregir",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // Set before launching, so both buttons are disabled for the whole round trip and a second
        // tap cannot send twice.
        enviando = true
        alcance.launch {
            runCatching {
                // Sends the trimmed note together with the card's huella. The value returned on
                // success is shown directly as the Toast text.
                ApiAdmin.decidirLicencia(lic.idChofer, validar, nota.trim(), lic.huella)
            }.onSuccess { msg ->
                Toast.makeText(contexto, msg, Toast.LENGTH_SHORT).show()
                // alDecidir runs only on success. On failure the card keeps its ticks and note so
                // the admin can retry.
                alDecidir()
            }.onFailure { e ->
                Toast.makeText(contexto, e.message ?: "No se pudo guardar", Toast.LENGTH_LONG).show()
            }
            // Reached after success and after failure. runCatching captures every exception,
            // including an expired session, which here only produces a Toast.
            enviando = false
        }
    }

    // The border reuses the state colour at 35% alpha.
    Tarjeta(borde = color.copy(alpha = 0.35f)) {
        // Encabezado: quién es y a qué está ligada la licencia.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(lic.nombre, lic.fotoUrl, 48.dp, color)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(lic.nombre, color = Paleta.texto, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // maxLines = 1 keeps a long unit name from pushing the status tag off the row.
                Text(lic.unidad ?: "Sin unidad asignada", color = Paleta.tenue, fontSize = 12.sp, maxLines = 1)
            }
            Etiqueta(
                when (lic.estado) {
                    "validada" -> "Validada"
                    "rechazada" -> "Rechazada"
                    else -> "Pendiente"
                },
                color,
            )
        }

        // Las dos caras de la licencia, lado a lado, tocables para ampliar.
        Spacer(Modifier.height(14.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both sides follow the same path. A null url shows the "Sin foto" placeholder and
            // disables the click.
            listOf("Frente" to lic.frente, "Reverso" to lic.reverso).forEach { (cara, url) ->
                Column(Modifier.weight(1f)) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(1.58f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Paleta.elevada)
                            .clickable(enabled = url != null) {
                                // The dialog title joins the name and the side, for example "Ana ·
                                // Frente".
                                if (url != null) verFoto(url to "${lic.nombre} · $cara")
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Sin archivo se muestra un aviso en lugar de la foto.
                        if (url != null) {
                            FotoRemota(url, Modifier.fillMaxSize(), Icons.Default.Badge, ContentScale.Crop, cara)
                            Icon(
                                Icons.Default.ZoomIn, null,
                                Modifier
                                    .align(Alignment.BottomEnd)
                                    .padding(6.dp)
                                    .size(20.dp),
                                Color.White,
                            )
                        } else {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(Icons.Default.HideImage, null, Modifier, Paleta.rojo)
                                Text("Sin foto", color = Paleta.rojo, fontSize = 11.sp)
                            }
                        }
                    }
                    Text(cara, color = Paleta.tenue, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }

        // Lo capturado a mano.
        Spacer(Modifier.height(12.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Paleta.elevada)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Fila("Número", lic.numero, destacado = true)
            // Blank parts are dropped before joining. "Federal" with an empty issuing state gives
            // just "Federal". If both are blank the result is "", which Fila shows as "—".
            Fila("Ámbito", listOf(lic.ambito, lic.estadoExpide).filter { it.isNotBlank() }.joinToString(" · "))
            Fila("Tipo", listOf(lic.tipo, lic.tipoDescripcion).filter { it.isNotBlank() }.joinToString(" — "))
            // A permanent licence shows "Permanente" and ignores vigencia.
            Fila("Vigencia", if (lic.permanente) "Permanente" else fechaSimple(lic.vigencia))
            // The medical exam row appears only when ambito is exactly "Federal".
            if (lic.ambito == "Federal") Fila("Examen médico", fechaSimple(lic.aptoMedico))
            // Optional fields that are null add no row at all, while blank required fields show
            // "—".
            lic.restricciones?.let { Fila("Restricciones", it) }
            lic.curp?.let { Fila("CURP", it) }
            lic.sangre?.let { Fila("Sangre", it) }
        }

        // Diferencias entre lo leído en la foto y lo capturado.
        if (lic.diferencias.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Paleta.ambar.copy(alpha = 0.12f))
                    .padding(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.CompareArrows, null, Modifier, Paleta.ambar)
                    Text(
                        "La foto no coincide con lo capturado",
                        color = Paleta.ambar, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
                // A value matching aaaa-mm-dd passes through fechaSimple, and other values show
                // unchanged. Only a blank captured value becomes "vacío". A blank read value stays
                // empty.
                lic.diferencias.forEach { d ->
                    Text(
                        "${d.campo}: foto dice ${valorLegible(d.leido)}, capturado ${valorLegible(d.capturado).ifBlank { "vacío" }}",
                        color = Paleta.texto, fontSize = 13.sp,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        } else if (lic.lectura) {
            Spacer(Modifier.height(10.dp))
            // Shown only when there are no differences and the server reports that the photo was
            // read. Without a reading, nothing appears here.
            Etiqueta("La lectura de la foto coincide con lo capturado", Paleta.verde)
        }

        // Avisos del servidor.
        if (lic.avisos.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            // Only nivel "danger" is red. Every other level is amber.
            lic.avisos.forEach { a ->
                Etiqueta(
                    a.texto,
                    if (a.nivel == "danger") Paleta.rojo else Paleta.ambar,
                    Modifier.padding(bottom = 6.dp),
                )
            }
        }

        // Decisión. Validar exige marcar todo el checklist.
        if (lic.estado == "pendiente") {
            // Decision controls appear only for pending licences. Every other state takes the else
            // branch, where any state other than validada is labelled "Rechazada".
            Spacer(Modifier.height(14.dp))
            Text("Lista de verificación", color = Paleta.texto, fontWeight = FontWeight.SemiBold)
            // The row click and the checkbox write the same slot, so tapping either one toggles
            // that item.
            VERIFICAR.forEachIndexed { i, texto ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { confirmado[i] = !confirmado[i] },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        confirmado[i], { confirmado[i] = it },
                        colors = CheckboxDefaults.colors(checkedColor = Paleta.verde),
                    )
                    Text(texto, color = Paleta.texto, fontSize = 14.sp)
                }
            }
            // A change that would make the note longer than 500 characters is dropped as a whole,
            // including a paste, and the field keeps its previous text.
            OutlinedTextField(
                value = nota,
                onValueChange = { if (it.length <= 500) nota = it },
                label = {
                    // Al rechazar, la nota es obligatoria.
                    Text(
                        "Nota para el chofer (opcional si validas · obligatoria si rechazas)",
                        fontSize = 12.sp,
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                minLines = 2,
                shape = RoundedCornerShape(14.dp),
            )
            Row(
                Modifier.padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Rejecting ignores the checklist and is limited only by enviando and the
                // note-length check in decidir.
                OutlinedButton(
                    onClick = { decidir(false) },
                    enabled = !enviando,
                    modifier = Modifier
                        .weight(1f)
                        .height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                ) { Text("Rechazar") }
                // Enabled only when all five checks are ticked and nothing is being sent.
                Button(
                    onClick = { decidir(true) },
                    enabled = !enviando && confirmado.all { it },
                    modifier = Modifier
                        .weight(1f)
                        .height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Paleta.verde, contentColor = Color(0xFF052E1C),
                    ),
                ) { Text("Validar") }
            }
        } else {
            // Ya decidida: quién y cuándo, y la nota si hubo una.
            Spacer(Modifier.height(12.dp))
            // A missing reviewer shows "—". The date goes through fechaHora.
            Text(
                "${
                    if (lic.estado == "validada") "Validada" else "Rechazada"
                } por ${lic.revisor ?: "—"} · ${fechaHora(lic.revisado)}",
                color = Paleta.tenue, fontSize = 12.sp,
            )
            lic.nota?.let {
                Text(it, color = Paleta.texto, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
            }
            // Only a validated licence can be undone. The same nota state and the same
            // decidir(false) path apply, so removing a validation also needs a reason of at least
            // three characters.
            if (lic.estado == "validada") {
                OutlinedTextField(
                    value = nota,
                    onValueChange = { if (it.length <= 500) nota = it },
                    label = { Text("Motivo para quitar la validación", fontSize = 12.sp) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                )
                TextButton(
                    onClick = { decidir(false) },
                    enabled = !enviando,
                ) { Text("Quitar validación", color = Paleta.rojo) }
            }
        }
    }
}

/**
 * Barra de carga de la cola de licencias y del tablero mientras llega la primera respuesta. No progress
 * value is passed, so the bar runs as indeterminate across the full width.
 */
@Composable
internal fun LazyItemScope.BubbleCargando() {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}

/** Las fechas en formato aaaa-mm-dd se muestran con [fechaSimple]. */
private fun valorLegible(v: String): String =
    if (Regex("""\d{4}-\d{2}-\d{2}""").matches(v)) fechaSimple(v) else v

/**
 * Each detail row has a fixed 118 dp label column so values line up, and a blank value shows "—".
 * destacado makes the value larger and bold.
 */
@Composable
private fun Fila(titulo: String, valor: String, destacado: Boolean = false) {
    Row(verticalAlignment = Alignment.Top) {
        Text(titulo, color = Paleta.tenue, fontSize = 13.sp, modifier = Modifier.width(118.dp))
        Text(
            valor.ifBlank { "—" },
            color = Paleta.texto,
            fontSize = if (destacado) 15.sp else 13.sp,
            fontWeight = if (destacado) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * Foto de la licencia a pantalla completa, con zoom.
 */
@Composable
private fun FotoCompleta(ruta: String, titulo: String, cerrar: () -> Unit) {
    // Zoom starts at 1 and pan at zero. Both live as long as this composable, so closing the
    // dialog and reopening a photo starts them from those values again.
    val escala = remember { mutableFloatStateOf(1f) }
    val desplazamiento = remember { mutableStateOf(Offset.Zero) }
    Dialog(
        onDismissRequest = cerrar,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black),
        ) {
            // The gesture handler is built once from the two state holders. Because pointerInput
            // is keyed on Unit, recomposition never restarts it.
            val gestos = remember { LicenciasAdminScreenFotoCompletaClosure1x1x1x1(escala, desplazamiento) }
            // The scale and offset are read here during composition, so each gesture update
            // recomposes the image with its new transform. Fit keeps the whole licence visible at
            // scale 1.
            FotoRemota(
                ruta,
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit, gestos)
                    .graphicsLayer(
                        scaleX = escala.floatValue, scaleY = escala.floatValue,
                        translationX = desplazamiento.value.x, translationY = desplazamiento.value.y,
                    ),
                Icons.Default.Badge,
                ContentScale.Fit,
                titulo,
            )
            // Barra superior: qué foto es y cómo se cierra.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.55f))
                    .statusBarsPadding()
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title takes the remaining width so the close button stays at the right edge.
                Text(titulo, color = Color.White, modifier = Modifier.weight(1f).padding(start = 8.dp))
                // The close button and a dismiss request, such as back or a tap outside, both call
                // cerrar.
                IconButton(onClick = cerrar) {
                    Icon(Icons.Default.Close, "Cerrar", tint = Color.White)
                }
            }
        }
    }
}
