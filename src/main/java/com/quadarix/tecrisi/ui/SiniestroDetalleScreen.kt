/*
 * Shows one claim's detail screen in Compose: a header with sheet-PDF and edit actions, a summary
 * row, and three tabs for the claim data, its follow-up and its photos. SiniestroDetalleScreen
 * keeps the record, catalogs, follow-up and load error in state holders. The top-level cargar
 * fills them from ApiSiniestros. Data and follow-up tabs read them, and the follow-up tab returns
 * a saved follow-up through a callback. The photo tab keeps its own list and upload text, loads
 * through the second cargar, uploads through subir and opens VisorFoto, which reloads the grid
 * when it closes. On load, an expired session calls salir; other failures show an error card or a
 * Toast.
 */
package com.quadarix.tecrisi.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.quadarix.tecrisi.net.ApiSiniestros
import com.quadarix.tecrisi.net.SesionVencidaException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Codes are strings because they are matched against the text that campo reads from "tipodoc"; for
 * example "3" gives "Contenido", and an unknown code finds no pair, so the Tipo row is left blank
 * and hidden.
 */
val TIPOS_DOCUMENTO = listOf("1" to "Aseguradora", "2" to "Privado", "3" to "Contenido", "4" to "Venta mostrador")

@Composable
fun SiniestroDetalleScreen(
    id: Int,
    salir: () -> Unit,
    alVolver: () -> Unit,
    alEditar: () -> Unit,
) {
    // The context is captured here for pdf, which needs it to open the file and to show a Toast
    // from inside a coroutine.
    val context = LocalContext.current
    // One scope per screen instance; jobs launched for loading and PDFs are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // The four holders are passed whole to cargar so it can write them from its coroutine; the
    // delegated vals below are only for reading during composition.
    val datosEstado = remember { mutableStateOf<JSONObject?>(null) }
    val catalogosEstado = remember { mutableStateOf<ApiSiniestros.Catalogos?>(null) }
    val seguimientoEstado = remember { mutableStateOf<ApiSiniestros.Seguimiento?>(null) }
    val errorEstado = remember { mutableStateOf<String?>(null) }
    val datos by datosEstado
    val catalogos by catalogosEstado
    // Declared var so the follow-up tab's save callback can replace it, which also resets that
    // tab's editable copies keyed on it.
    var seguimiento by seguimientoEstado
    val error by errorEstado
    // Only the selected tab survives rotation or process recreation; the loaded data is plain
    // remember and is fetched again by the LaunchedEffect.
    var pestana by rememberSaveable { mutableIntStateOf(0) }

    // Local wrapper so the retry card and the effect can reload without repeating the seven
    // arguments.
    fun cargar() = cargar(scope, id, salir, datosEstado, seguimientoEstado, catalogosEstado, errorEstado)

    // Both the header sheet button and the photo tab's PDF button go through this wrapper with
    // their own path and file name.
    fun pdf(ruta: String, nombre: String) = pdf(scope, context, ruta, nombre)

    // Keyed on id, so the data loads on first composition and again whenever a different claim id
    // is shown.
    LaunchedEffect(id) { cargar() }

    Column(Modifier.fillMaxSize()) {
        // Header row: back button, title column taking the remaining width, then the PDF and edit
        // buttons at the end.
        Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = alVolver) { Icon(Icons.Outlined.ArrowBack, "Volver", tint = Paleta.texto) }
            Column(Modifier.weight(1f)) {
                Text("SINIESTRO", color = Paleta.naranja, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp)
                // Shows an ellipsis until the record arrives; optString on a loaded record gives
                // "" when the key is absent.
                Text(datos?.optString("siniestro") ?: "…", color = Paleta.texto, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
            // The file name falls back to the numeric id only while datos is still null, e.g.
            // "Hoja-57"; once loaded it uses the claim's siniestro text.
            IconButton(onClick = { pdf("/api/siniestros/$id/hoja", "Hoja-${datos?.optString("siniestro") ?: id}") }) { Icon(Icons.Outlined.PictureAsPdf, "Hoja de trabajo", tint = Paleta.texto) }
            // Editing is blocked until the record is loaded, so the editor is never opened for a
            // claim that failed to load.
            IconButton(onClick = alEditar, enabled = datos != null) { Icon(Icons.Outlined.Edit, "Editar", tint = Paleta.texto) }
        }
        // The error card's retry calls cargar again, which clears error only after all three
        // requests succeed.
        error?.let { Box(Modifier.padding(16.dp)) { TarjetaError(it, { cargar() }) } }
        // The bar shows only while nothing has arrived and nothing has failed; a later error with
        // data already loaded shows the card above the data instead.
        if (datos == null && error == null) LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp))
        // Everything below, including the tabs, needs the record, so none of it is composed until
        // datos is non-null.
        datos?.let { d ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The isNull check keeps a JSON null from printing as the text "null", which
                    // org.json's optString returns for it; null, missing or blank all read "Sin
                    // asegurado".
                    Text((if (d.isNull("asegurado")) "" else d.optString("asegurado")).ifBlank { "Sin asegurado" }, color = Paleta.texto, fontWeight = FontWeight.SemiBold, maxLines = 2)
                    // The insurer name is the catalog entry whose id equals the record's
                    // idseguradora text; with catalogs not yet loaded or no match, the line is
                    // empty.
                    Text(catalogos?.aseguradoras?.firstOrNull { it.id == d.optString("idseguradora") }?.nombre.orEmpty(), color = Paleta.tenue, fontSize = 13.sp)
                }
                // The status badge appears once the follow-up is loaded; a blank estatus reads
                // "Sin seguimiento", otherwise the name goes through nombreBonito and the color
                // through colorEstatus on the code.
                seguimiento?.let { Etiqueta(if (it.estatus.isBlank()) "Sin seguimiento" else nombreBonito(it.estatus), colorEstatus(it.codigo)) }
            }
            val opciones = listOf("Datos", "Seguimiento", "Fotos")
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                // Each button's index is both its tab number and its shape position; the empty
                // icon lambda replaces the default selected check mark.
                opciones.forEachIndexed { indice, texto -> SegmentedButton(selected = pestana == indice, onClick = { pestana = indice }, shape = SegmentedButtonDefaults.itemShape(indice, opciones.size), colors = SegmentedButtonDefaults.colors(activeContainerColor = Paleta.naranja.copy(alpha = .2f), activeContentColor = Paleta.naranja, inactiveContentColor = Paleta.tenue, inactiveContainerColor = Paleta.superficie), icon = {}) { Text(texto) } }
            }
            // Any value other than 1 or 2, including the initial 0, shows the data tab.
            when (pestana) {
                // After a successful save the tab hands back the new follow-up, which updates the
                // header badge and this tab's input.
                1 -> SeguimientoPestana(id, seguimiento, catalogos) { seguimiento = it }
                // The folio is the claim's siniestro text; the PDF callback builds a name such as
                // "Fotografico-" followed by that text.
                2 -> FotosPestana(id, d.optString("siniestro"), salir) { pdf("/api/fotos/$id/pdf", "Fotografico-${d.optString("siniestro")}") }
                else -> DatosPestana(d, catalogos)
            }
        }
    }
}

/**
 * The JvmName is needed because these extensions share a name and erase to the same JVM signature
 * on MutableState.
 */
@JvmName("getDatos")
private fun MutableState<JSONObject>.getValue(): JSONObject = value

@JvmName("getCatalogos")
private fun MutableState<ApiSiniestros.Catalogos>.getValue(): ApiSiniestros.Catalogos = value

@JvmName("getSeguimiento")
private fun MutableState<ApiSiniestros.Seguimiento>.getValue(): ApiSiniestros.Seguimiento = value

@JvmName("getError")
private fun MutableState<String?>.getValue(): String? = value

/**
 * A different receiver type from the MutableState extensions, so no JvmName is needed here.
 */
private fun MutableIntState.getValue(): Int = intValue

/** Carga la ficha, seguimiento y catálogos. */
private fun cargar(
    scope: CoroutineScope,
    id: Int,
    salir: () -> Unit,
    datos: MutableState<JSONObject?>,
    seguimiento: MutableState<ApiSiniestros.Seguimiento?>,
    catalogos: MutableState<ApiSiniestros.Catalogos?>,
    error: MutableState<String?>
) = scope.launch {
    // The three requests run one after another; a failure in a later one leaves the earlier values
    // in place and sets only the error text.
    try {
        // The record is assigned first so the header and data tab can appear even if the follow-up
        // or catalog request then fails.
        datos.value = ApiSiniestros.obtener(id); seguimiento.value = ApiSiniestros.seguimiento(id)
        // Error is cleared last, only after all three calls returned.
        catalogos.value = ApiSiniestros.catalogos(); error.value = null
    } catch (e: SesionVencidaException) { salir() }
    catch (e: Exception) { error.value = e.message ?: "Sin conexión" }
}

/** Abre el PDF y muestra el error en un Toast si falla. */
private fun pdf(scope: CoroutineScope, context: android.content.Context, ruta: String, nombre: String) =
    scope.launch { runCatching { abrirPdf(context, ruta, nombre) }
        .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() } }

/**
 * Writes through the boxed value property of the int state.
 */
private fun MutableIntState.asignarContador(indice: Int) { this.value = indice }

/**
 * A saveable int state starting at 0, so its value survives configuration changes.
 */
@Composable
private fun rememberContador() = androidx.compose.runtime.saveable.rememberSaveable { androidx.compose.runtime.mutableIntStateOf(0) }

// Columna de datos del siniestro.
@Composable
private fun DatosPestana(datos: JSONObject, catalogos: ApiSiniestros.Catalogos?) {
    // Needed by the contact actions, which start other apps' activities.
    val context = LocalContext.current
    // A plain scrolling Column, not a lazy list, since there are only a handful of cards.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // Every row passes through Bloque, which drops blank values, so absent fields and unknown
        // catalog ids simply disappear rather than showing empty labels.
        Bloque("Siniestro", listOf(
            "Tipo" to (TIPOS_DOCUMENTO.firstOrNull { it.first == datos.campo("tipodoc") }?.second ?: ""),
            "Póliza" to datos.campo("poliza"),
            "Analista" to nombreOpcion(datos, catalogos?.analistas, "analista"),
            "Reporte" to fechaO(datos.campo("fechareporte")),
            "Siniestro" to fechaO(datos.campo("fechasiniestro")),
            "Vigencia póliza" to fechaO(datos.campo("vigenciapoliza")),
            "Término póliza" to fechaO(datos.campo("terminopoliza")),
            "Instituto" to datos.campo("instituto"),
            "Clave CCT" to datos.campo("clave_cct")))
        // The whole card is skipped when all four fields are blank.
        Bloque("Asegurado", listOf(
            "Asegurado" to datos.campo("asegurado"),
            "Reporta" to datos.campo("reporta"),
            "Atiende al asegurado" to datos.campo("atiendeasegurado"),
            "Cristales" to datos.campo("cristales")))
        // Phone and e-mail are read once and used both for the row text and to decide whether the
        // row can be tapped.
        val tel = datos.campo("telefonot"); val mail = datos.campo("correo")
        // Address parts are joined with blanks removed; for example street "A", colony "",
        // municipality "B" and no state match give "A, B".
        val dir = listOf(datos.campo("calle"), datos.campo("colonia"), datos.campo("alcandiamupio"),
            nombreOpcion(datos, catalogos?.estados, "idestado"))
            .filter { it.isNotBlank() }.joinToString(", ")
        // This card is built directly rather than through Bloque, so it always shows, with
        // placeholder texts for missing values.
        Tarjeta {
            Text("Contacto y ubicación", color = Paleta.naranja, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // A blank value turns the row into inactive grey text, so llamar is never called with
            // an empty number.
            Accion(Icons.Default.Call, tel.ifBlank { "Sin teléfono" }, tel.isNotBlank()) { llamar(context, tel) }
            Accion(Icons.Default.Email, mail.ifBlank { "Sin correo" }, mail.isNotBlank()) { enviarCorreo(context, mail) }
            Accion(Icons.Default.Place, dir.ifBlank { "Sin dirección" }, dir.isNotBlank()) { abrirDireccion(context, dir) }
        }
        // Workshop fields are shown as raw text, without catalog lookups.
        Bloque("Taller", listOf(
            "Atiende" to datos.campo("atiende"),
            "Maestro medidor" to datos.campo("maestro_medidor"),
            "Maestro colocador" to datos.campo("maestro_colocador"),
            "Estatus del siniestro" to datos.campo("estatus_siniestro"),
            "Complemento de pago" to datos.campo("complementopago")))
        // The payment flag is text: "1" reads Sí, "2" reads No, and anything else leaves the row
        // blank and hidden.
        val sino = datos.campo("pago_deducible")
        // A missing tiene_deducible reads as No, because optBoolean gives false for an absent key.
        Bloque("Deducible", listOf(
            "¿Tiene deducible?" to if (datos.optBoolean("tiene_deducible")) "Sí" else "No",
            "Monto" to if (datos.isNull("deducible")) "" else dineroCompleto(datos.optDouble("deducible")),
            "¿Ya pagó?" to (if (sino == "1") "Sí" else if (sino == "2") "No" else ""),
            "Fecha de pago" to fechaO(datos.campo("fecha_deducible")),
            "Notas" to datos.campo("observaciones_deducible")))
        // An empty label makes Bloque show the notes as full-width text without a label column.
        if (datos.campo("observaciones").isNotBlank()) Bloque("Observaciones", listOf("" to datos.campo("observaciones")))
    }
}

// Valor del campo como texto; un campo ausente o nulo da "".
private fun JSONObject.campo(key: String): String = if (isNull(key)) "" else optString(key)

// Nombre de la opción del catálogo cuyo id coincide con el campo; "" si no hay catálogo o coincidencia.
private fun nombreOpcion(datos: JSONObject, lista: List<ApiSiniestros.Opcion>?, key: String): String =
    lista?.firstOrNull { it.id == datos.campo(key) }?.nombre ?: ""

/**
 * Opens the dialer with the number filled in; it does not place the call.
 */
private fun llamar(context: Context, telefono: String) {
    // Only digits and '+' are kept, at most 15 characters; for example "(55) 1234-5678" becomes
    // "5512345678".
    val num = telefono.filter { it.isDigit() || it == '+' }.take(15)
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$num")))
}

/**
 * runCatching swallows the failure when no app handles mailto, so the tap then does nothing.
 */
private fun enviarCorreo(context: Context, correo: String) {
    runCatching { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$correo"))) }
}

/**
 * The 0,0 coordinates are a placeholder; the map app searches the q text instead.
 */
private fun abrirDireccion(context: Context, ubicacion: String) {
    // Sin app de mapas el intento falla y se ignora.
    runCatching {
        // Uri.encode escapes spaces and commas in the joined address so it stays a single query
        // value.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(ubicacion))))
    }
}

/**
 * Blank dates stay blank so Bloque hides the row, and fechaSimple only ever receives non-blank
 * text.
 */
private fun fechaO(v: String): String = if (v.isBlank()) "" else fechaSimple(v)

/**
 * Renders a titled card of label and value rows, or nothing at all when every value is blank.
 */
@Composable
private fun Bloque(titulo: String, campos: List<Pair<String, String>>) {
    // Filtering happens before the emptiness check, so a block of only blank values renders
    // nothing, not even its title.
    val filas = campos.filter { it.second.isNotBlank() }
    // Returning early avoids an empty card with only a title.
    if (filas.isEmpty()) return
    Tarjeta {
        Text(titulo, color = Paleta.naranja, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        filas.forEach { (k, valor) ->
            if (k.isBlank()) {
                Text(valor, color = Paleta.texto, fontSize = 14.sp)
            } else {
                Row(modifier = Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                    // The fixed 140dp label column lines up the values across rows and cards.
                    Text(k, color = Paleta.tenue, fontSize = 13.sp, modifier = Modifier.width(140.dp))
                    Text(valor, color = Paleta.texto, fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * A tappable row with an icon; when activo is false it is dimmed and clicks are disabled.
 */
@Composable
private fun Accion(icono: ImageVector, texto: String, activo: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = activo) { onClick() }
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text beside it already says what the row
        // holds.
        Icon(icono, null, tint = if (activo) Paleta.cian else Paleta.tenue)
        Text(texto, color = if (activo) Paleta.texto else Paleta.tenue,
            fontSize = 14.sp, modifier = Modifier.padding(start = 12.dp))
    }
}

// Follow-up tab of a claim: a status selector, the latest change, the staff involved
// and the stage list, with a save button.
@Composable
private fun SeguimientoPestana(
    id: Int,
    s: ApiSiniestros.Seguimiento?,
    c: ApiSiniestros.Catalogos?,
    alGuardar: (ApiSiniestros.Seguimiento) -> Unit,
) {
    // The context is passed to the save job so it can show a Toast.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until the follow-up is loaded only a progress bar shows, and none of the state below is
    // created.
    if (s == null) {
        LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp)); return
    }
    // Editable copies are reset whenever a new follow-up arrives
    val codigo = remember(s) { mutableStateOf(s.codigo) }
    // A state list copy of the stages, so edits made inside the cards recompose the list without
    // changing s itself.
    val etapas = remember(s) { mutableStateListOf(*s.etapas.toTypedArray()) }
    // Not keyed on s, so a new follow-up does not by itself reset the saving flag.
    val saving = remember { mutableStateOf(false) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Tarjeta {
                // A missing catalog gives an empty option list; the current code stays selected
                // and writes go to the local copy only.
                CampoSelector("Estatus actual", (c?.estatus ?: emptyList()).map { it.id to nombreBonito(it.nombre) }, codigo.value, { codigo.value = it })
                // The modifier name is appended after a middle dot only when present, e.g. "Último
                // cambio: <cambio> · <modifico>".
                if (s.cambio.isNotBlank()) Text("Último cambio: ${s.cambio}${if (s.modifico.isNotBlank()) " · ${s.modifico}" else ""}",
                    color = Paleta.tenue, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                // Only non-blank staff names are listed, one line each.
                listOf("Analista" to s.analista, "Medidor" to s.medidor, "Colocador" to s.colocador).filter { it.second.isNotBlank() }.forEach {
                    Text("${it.first}: ${it.second}", color = Paleta.tenue, fontSize = 12.sp)
                }
            }
        }
        // Stage numbers serve as item keys, so they must be unique within the list or LazyColumn
        // rejects them.
        itemsIndexed(etapas, key = { _, e -> e.numero }) { i, etapa ->
            Tarjeta {
                Text("Etapa ${etapa.numero}", color = Paleta.tenue, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                // The stage body comes from a helper given the stage, the shared etapas list and
                // its index i, applied to the card's scope through this.
                SiniestroDetalleScreenSeguimientoPestanaClosure2x1x3x1x2(etapa, etapas, i)(this)
            }
        }
        item {
            // A single save button sends the code and stages together.
            Button(
                onClick = {
                    saving.value = true
                    scope.launch(block = SiniestroDetalleScreenSeguimientoPestanaClosure2x1x4x1x1x1(id, etapas, codigo, alGuardar, ctx, saving))
                },
                enabled = !saving.value && codigo.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text("Guardar seguimiento", fontWeight = FontWeight.SemiBold) }
        }
    }
}

// Pestaña de fotos: cámara y galería, subida, grilla de fotos y visor.
@Composable
private fun FotosPestana(id: Int, folio: String, salir: () -> Unit, alPdf: () -> Unit) {
    // Used for the camera file and FileProvider Uri, for reading picked images and for Toasts.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means not loaded yet, which the list shows as loading; an empty list means the claim
    // has no photos.
    val fotosEstado = remember { mutableStateOf<List<ApiSiniestros.Foto>?>(null) }
    val fotos by fotosEstado
    // Texto del avance de la subida; null cuando no se sube nada.
    val subiendo = remember { mutableStateOf<String?>(null) }
    // Foto abierta en el visor.
    var fotoSeleccionadaId by remember { mutableStateOf<Int?>(null) }

    // Uri donde la cámara guarda la foto.
    val fotoUri = remember { mutableStateOf<Uri?>(null) }
    // Reloads the grid; it is also called when the viewer closes so reorders and deletes show up.
    fun cargarFotos() = cargar(scope, id, salir, context, fotosEstado)

    // The upload reloads the list itself when it finishes, so callers only pass the Uris.
    fun subirFotos(uris: List<Uri>) = subir(scope, id, context, subiendo, salir, fotosEstado, uris)

    // Cámara: devuelve si guardó la foto en la Uri asignada.
    val tomarFoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        fotoUri.value?.let { uri ->
            if (ok) subirFotos(listOf(uri))
        }
    }
    // Galería: hasta 20 imágenes a la vez.
    val elegirFotos = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(20)) { uris ->
        subirFotos(uris)
    }

    // Keyed on id, so the list loads again when the claim changes.
    LaunchedEffect(id) { cargarFotos() }

    // Buttons, the count header and the grid rows are all items of one lazy list, so the page
    // scrolls as one.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 0.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The camera needs a target Uri set in fotoUri before it is launched. Without
        // one, the camera result is ignored and nothing is uploaded.
        item { fotosPestanaItem(context, tomarFoto, elegirFotos, fotoUri, subiendo) }
        when {
            // fotos is a delegated property, so Kotlin cannot smart-cast it after the null check,
            // hence the !! below.
            fotos == null -> item(content = SingletonsSiniestroDetalle.itemCargando)
            // An empty list shows the no-photos item instead of the count header and PDF button.
            fotos!!.isEmpty() -> item(content = SingletonsSiniestroDetalle.itemSinFotos)
            else -> {
                // Taken once so the header and the rows read the same snapshot.
                val lista = fotos!!
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${lista.size} foto${if (lista.size > 1) "s" else ""}",
                            color = Paleta.tenue,
                            modifier = Modifier.weight(1f),
                        )
                        // Builds the photo report through the PDF callback passed in from the
                        // screen.
                        TextButton(onClick = alPdf) { Icon(Icons.Default.PictureAsPdf, null); Spacer(Modifier.width(4.dp)); Text("Generar PDF") }
                    }
                }
                // Grilla de 2 columnas, armada por filas.
                lista.chunked(2).forEach { fila ->
                    item(key = fila.first().id) {
                        // Top alignment keeps the two cells level when their descriptions take
                        // different heights.
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // Tapping a cell stores that photo's id, which opens the viewer below.
                            fila.forEach { f ->
                                Column(
                                    Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(16.dp))
                                        .background(Paleta.superficie)
                                        .clickable { fotoSeleccionadaId = f.id }
                                ) {
                                    // The 1:1 ratio with Crop gives square thumbnails whatever the
                                    // image's shape.
                                    FotoRemota(
                                        f.url, Modifier.fillMaxWidth().aspectRatio(1f),
                                        placeholder = Icons.Default.Image, contentScale = ContentScale.Crop,
                                        contentDescription = f.descripcion
                                    )
                                    // Blank descriptions show a grey placeholder; the text is cut
                                    // to two lines.
                                    Text(
                                        f.descripcion.ifBlank { "Sin descripción" },
                                        color = if (f.descripcion.isBlank()) Paleta.tenue else Paleta.texto,
                                        fontSize = 12.sp,
                                        maxLines = 2,
                                        modifier = Modifier.padding(10.dp)
                                    )
                                }
                            }
                            // The spacer takes the empty second half so a lone photo keeps the
                            // same width as a paired one.
                            if (fila.size == 1) Spacer(Modifier.weight(1f)) // que no se estire sola
                        }
                    }
                }
            }
        }
    }

    // Visor de la foto elegida; al cerrar se recarga la grilla.
    fotos?.firstOrNull { it.id == fotoSeleccionadaId }?.let { inicial ->
        VisorFoto(inicial, fotos!!, id) { fotoSeleccionadaId = null; cargarFotos() }
    }
}

// Lectores del estado de la pestaña de fotos.
private fun fotos0(state: MutableState<List<ApiSiniestros.Foto>>): List<ApiSiniestros.Foto> = state.value
/**
 * Reads the upload progress text straight from its state.
 */
private fun subiendo0(state: MutableState<String?>): String? = state.value
/**
 * Reads the stored nullable index from its state.
 */
private fun indiceExpandido(state: MutableState<Int?>): Int? = state.value
/**
 * Reads the camera target Uri from its state.
 */
private fun uriHecha(state: MutableState<Uri?>): Uri? = state.value

/**
 * Fetches the claim's photo list into the shared state; an expired session leaves via salir, other
 * failures only show a Toast and keep the old list.
 */
private fun cargar(scope: CoroutineScope, id: Int, salir: () -> Unit, context: Context,
                   fotos: MutableState<List<ApiSiniestros.Foto>?>): Job = scope.launch {
    // The list is replaced only on success, so a failed reload leaves the grid as it was.
    try { fotos.value = ApiSiniestros.fotos(id) }
    catch (_: SesionVencidaException) { salir() }
    catch (t: Exception) { Toast.makeText(context, t.message ?: "Sin conexión", Toast.LENGTH_LONG).show() }
}

/** Prepara y sube una o varias fotos, avisa de las rechazadas y recarga la lista. */
private fun subir(scope: CoroutineScope, id: Int, context: Context, subiendo: MutableState<String?>,
                  salir: () -> Unit, fotos: MutableState<List<ApiSiniestros.Foto>?>, uris: List<Uri>) {
    // An empty selection, such as a closed gallery picker, returns before any progress text is
    // set.
    if (uris.isEmpty()) return
    // One coroutine prepares all photos and then sends them in a single request.
    scope.launch {
        try {
            // Photos are prepared one at a time in order, updating the text on each, e.g.
            // "Preparando 2 de 3…".
            val bytes = uris.mapIndexed { i, uri ->
                subiendo.value = "Preparando ${i + 1} de ${uris.size}…"
                prepararFoto(context, uri)
            }
            // After preparing, the text switches to the upload message, e.g. "Subiendo 3 fotos…",
            // for the single request.
            subiendo.value = "Subiendo ${uris.size} foto${if (uris.size > 1) "s" else ""}…"
            // The returned list holds one message per rejected photo; the others are treated as
            // accepted.
            val rechazados = ApiSiniestros.subirFotos(id, bytes)
            // Rejections are shown one per line in a single Toast.
            if (rechazados.isNotEmpty()) {
                Toast.makeText(context, rechazados.joinToString("\n"), Toast.LENGTH_LONG).show()
            }
            // The reload runs as its own job in the same scope, so the grid refreshes after this
            // one finishes.
            cargar(scope, id, salir, context, fotos)
        } catch (t: Exception) {
            // A failure while preparing stops the whole batch, so nothing is sent.
            Toast.makeText(context, t.message ?: "No se pudieron subir", Toast.LENGTH_LONG).show()
        }
        // Runs after both the success and error paths, re-enabling the camera and gallery buttons.
        subiendo.value = null
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Pestaña Fotos
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.fotosPestanaItem(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    launcherGaleria: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    fotoUri: MutableState<Uri?>,
    fotoSubiendo: MutableState<String?>
) {
    // Two equal-width buttons, then progress text and a bar while an upload runs.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each tap makes a new unique file under the cache's documentos folder, so a retake never
        // overwrites a photo still being uploaded.
        Button(
            onClick = {
                val dir = java.io.File(context.cacheDir, "documentos")
                dir.mkdirs()
                val file = java.io.File.createTempFile("siniestro-", ".jpg", dir)
                fotoUri.value = FileProvider.getUriForFile(
                    context, "${context.packageName}.files", file
                )
                launcher.launch(fotoUri.value!!)
            },
            modifier = Modifier.weight(1f).height(50.dp),
            enabled = fotoSubiendo.value == null,
            shape = RoundedCornerShape(14.dp)
        ) { Text("Hacer foto", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp) }

        // ImageOnly limits the system picker to images. The launcher's result is empty when the
        // user picks nothing.
        OutlinedButton(
            onClick = {
                launcherGaleria.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            },
            modifier = Modifier.weight(1f).height(50.dp),
            enabled = fotoSubiendo.value == null,
            shape = RoundedCornerShape(14.dp)
        ) { Text("Galería", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp) }
    }
    // Upload progress appears under the buttons while the text is non-null.
    fotoSubiendo.value?.let { info ->
        Column(Modifier.padding(top = 10.dp)) {
            Text(info, fontSize = 13.sp, color = Paleta.tenue)
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Visor de foto individual con editar descripción y eliminar
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun VisorFoto(
    foto: ApiSiniestros.Foto,
    todas: List<ApiSiniestros.Foto>,
    idSiniestro: Int,
    alCerrar: () -> Unit
) {
    // Context and scope are shared with the viewer content and the delete confirmation.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the photo id so switching photos starts from that photo's stored description.
    val descripcionEditada = remember(foto.id) { mutableStateOf(foto.descripcion) }
    // Set by the viewer's delete button; it opens the confirmation dialog below.
    val mostrarConfirmarBorrado = remember { mutableStateOf(false) }

    // The caller takes foto from this same list, so the index is found and gives the "Foto n de m"
    // position and move limits.
    val indice = todas.indexOfFirst { it.id == foto.id }

    // Turning off the platform default width lets the dialog fill the screen.
    Dialog(
        onDismissRequest = alCerrar,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.96f))
        ) {
            visorFotoContenido(foto, todas, indice, idSiniestro, alCerrar, scope, context, mostrarConfirmarBorrado, descripcionEditada)
        }
    }

    // The confirmation sits outside the full-screen Dialog and appears above it when set.
    if (mostrarConfirmarBorrado.value) {
        // Confirming clears the flag first, then launches the delete job with the photo, the close
        // callback and the context.
        AlertDialog(
            onDismissRequest = { mostrarConfirmarBorrado.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        mostrarConfirmarBorrado.value = false
                        scope.launch(block = SiniestroDetalleScreenVisorFotoClosure3x1x1x1(foto, alCerrar, context))
                    }
                ) { Text("Borrar", color = Color(0xFFFF5252), fontWeight = FontWeight.ExtraBold) }
            },
            dismissButton = {
                TextButton(onClick = { mostrarConfirmarBorrado.value = false }) { Text("Cancelar") }
            },
            title = { Text("¿Borrar esta foto?", color = Paleta.texto, fontWeight = FontWeight.ExtraBold) },
            text = { Text("No se podrá recuperar.", color = Paleta.tenue) },
            containerColor = Paleta.superficie
        )
    }
}

// Colores de los campos de texto sobre fondo oscuro.
@Composable
private fun camposColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedLabelColor = Color.White,
    unfocusedLabelColor = Color.White.copy(alpha = 0.7f),
)

// ─────────────────────────────────────────────────────────────────────────────
// TipoRowEditar — fila de tipo en el mapa que permite activar/desactivar
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun TipoRowEditar(
    label: String,
    emoji: String,
    color: Color,
    importe: String,
    activo: Boolean,
    onToggle: (Boolean) -> Unit,
    onCambiarImporte: (String) -> Unit
) {
    // Inactive rows fade their label to 0.28 alpha.
    val alpha = if (activo) 1f else 0.28f
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox reports the new checked value to onToggle.
        Checkbox(activo, onToggle, Modifier.size(28.dp))
        Spacer(Modifier.width(6.dp))
        Text(emoji, fontSize = 12.sp)
        Spacer(Modifier.width(4.dp))
        Text(label, color = color.copy(alpha = alpha), fontWeight = FontWeight.Bold, fontSize = 12.sp)
        Spacer(Modifier.weight(1f))
        // The amount field is fixed at 110dp wide and is disabled while the row is inactive.
        OutlinedTextField(
            value = importe,
            onValueChange = onCambiarImporte,
            enabled = activo,
            modifier = Modifier.width(110.dp).height(40.dp),
            shape = RoundedCornerShape(10.dp),
            colors = camposColors(),
            singleLine = true,
            suffix = { Text("€", color = Paleta.tenue, fontSize = 11.sp) }
        )
    }
}

/**
 * Sets a boolean state holder to the given value.
 */
private fun visorFotoSetFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Mueve la foto de la posición i a destino y persiste el nuevo orden.
// Si se guarda, se cierra el visor; si falla, aviso.
private fun visorFotoMover(
    scope: CoroutineScope,
    todas: List<ApiSiniestros.Foto>,
    i: Int,
    idSiniestro: Int,
    alCerrar: () -> Unit,
    context: Context,
    destino: Int
): Job = scope.launch {
    // Works on a copy of the ids, so todas itself is not changed.
    val ids = todas.map { it.id }.toMutableList()
    // Moves one id; for example ids [10, 20, 30] with i = 2 and destino = 1 give [10, 30, 20]. The
    // viewer calls this only with i-1 when i > 0 and i+1 when i < lastIndex, so destino stays in
    // range.
    ids.add(destino, ids.removeAt(i))
    // The full new order is sent; on success the viewer closes, which reloads the grid in the new
    // order.
    runCatching { ApiSiniestros.ordenarFotos(idSiniestro, ids) }
        .onSuccess { alCerrar() }
        .onFailure { Toast.makeText(context, it.message ?: "No se pudo ordenar la foto", Toast.LENGTH_LONG).show() }
}

// Visor a pantalla completa: barra de navegación entre fotos, la imagen y la edición de su descripción.
@Composable
private fun visorFotoContenido(
    foto: ApiSiniestros.Foto,
    list: List<ApiSiniestros.Foto>,
    i: Int,
    limit: Int,
    onClose: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    visible: MutableState<Boolean>,
    descripcion: MutableState<String>,
) {
    // systemBarsPadding keeps the top bar and the description field clear of the status and
    // navigation bars.
    Column(Modifier.fillMaxSize().background(Color.Black).systemBarsPadding()) {
        // Top bar: close, position text, move earlier, move later and delete.
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, content = SingletonsSiniestroDetalle.iconoCerrar)
            Text("Foto ${i + 1} de ${list.size}", color = Color.White, modifier = Modifier.weight(1f))
            // limit carries the claim id passed from VisorFoto to visorFotoMover; this button
            // moves the photo one place earlier and is disabled on the first photo.
            IconButton(onClick = { visorFotoMover(scope, list, i, limit, onClose, context, i - 1) }, enabled = i > 0, content = SingletonsSiniestroDetalle.iconoMoverAntes)
            // Moves one place later; disabled on the last photo.
            IconButton(onClick = { visorFotoMover(scope, list, i, limit, onClose, context, i + 1) }, enabled = i < list.lastIndex, content = SingletonsSiniestroDetalle.iconoMoverDespues)
            // Delete only raises the flag; VisorFoto then asks for confirmation before anything is
            // removed.
            IconButton(onClick = { visible.value = true }, content = SingletonsSiniestroDetalle.iconoBorrar)
        }
        // Fit shows the whole image within the space left between the bars.
        FotoRemota(foto.url, Modifier.fillMaxWidth().weight(1f), Icons.Default.Image, ContentScale.Fit, foto.descripcion)
        Column(Modifier.background(Paleta.superficie).padding(16.dp)) {
            val texto = descripcion.value
            // The field writes to the editable state held in VisorFoto, limited to 300 characters
            // over 2 lines.
            CampoTexto("Descripción", texto, { descripcion.value = it }, max = 300, lineas = 2)
            // Enabled only while the edited text differs from the description the photo was opened
            // with.
            Button(onClick = {
                scope.launch {
                    try {
                        // The trimmed text is sent.
                        ApiSiniestros.describirFoto(foto.id, descripcion.value.trim())
                        // The field takes the trimmed description, so it shows what was
                        // stored.
                        descripcion.value = descripcion.value.trim()
                    } catch (e: Exception) {
                        // A failed save shows a Toast and then closes the viewer.
                        Toast.makeText(context, e.message ?: "No se pudo guardar la descripción", Toast.LENGTH_LONG).show()
                        onClose()
                    }
                }
            }, enabled = texto != foto.descripcion, shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp), content = SingletonsSiniestroDetalle.contenidoGuardarDescripcion)
        }
    }
}

/**
 * Hides the flag, sends the photo's current description again, and then closes the viewer.
 */
@Composable
private fun visorFotoBotonSalir(
    visible: MutableState<Boolean>,
    foto: ApiSiniestros.Foto,
    scope: CoroutineScope,
    context: Context,
    onClose: () -> Unit,
) {
    // The button has an empty content lambda, so it shows no text.
    TextButton({
        visible.value = false
        scope.launch {
            try {
                // Sends foto.descripcion, the value the photo was opened with, not an edited copy.
                ApiSiniestros.describirFoto(foto.id, foto.descripcion)
            } catch (e: Exception) {
                Toast.makeText(context, e.message ?: "No se pudo guardar la descripción", Toast.LENGTH_LONG).show()
            } finally {
                // Siempre salir del visor, también con error de red.
                onClose()
            }
        }
    }) { }
}

// Small state setters used by the screen's callbacks, and the button that closes the photo viewer.
@Composable
private fun visorFotoButton(state: MutableState<Boolean>) {
    // Clears the given flag through visorFotoSetFlag.
    TextButton(
        onClick = { visorFotoSetFlag(state, false) },
        content = { Text("Cerrar") },
    )
}

/**
 * Each setter below writes the given value straight into its state holder.
 */
private fun setDatosState(state: MutableState<JSONObject?>, datos: JSONObject?) {
    state.value = datos
}

private fun setCatalogosState(state: MutableState<ApiSiniestros.Catalogos?>, catalogos: ApiSiniestros.Catalogos?) {
    state.value = catalogos
}

private fun setSeguimientoState(state: MutableState<ApiSiniestros.Seguimiento?>, seguimiento: ApiSiniestros.Seguimiento?) {
    state.value = seguimiento
}

private fun setStringState(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

/**
 * Writes through intValue, the unboxed property of the int state.
 */
private fun setIntState(state: MutableIntState, valor: Int) {
    state.intValue = valor
}

private fun setSeguimientoStringState(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setFotosListState(state: MutableState<List<ApiSiniestros.Foto>>, fotos: List<ApiSiniestros.Foto>) {
    state.value = fotos
}

private fun setFotosStringState(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setFotosIntState(state: MutableState<Int?>, valor: Int?) {
    state.value = valor
}

private fun setFotosUriState(state: MutableState<Uri?>, uri: Uri?) {
    state.value = uri
}

private fun setVisorFotoString(state: MutableState<String?>, texto: String?) {
    state.value = texto
}
