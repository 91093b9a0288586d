/*
 * Provides Compose form building blocks plus two file helpers. The text, date, selector and
 * suggestion fields are all controlled: each shows the string it is given and reports edits
 * through alCambiar, so the caller owns the value and must pass the new one back for the field to
 * change. SeccionFormulario groups fields under an orange title with 10 dp spacing. abrirPdf
 * caches downloaded bytes as a PDF and hands a content URI to an external viewer, while
 * prepararFoto turns a picked image into a downscaled, upright JPEG byte array; both suspend and
 * do file work on Dispatchers.IO.
 */
package com.quadarix.tecrisi.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.quadarix.tecrisi.net.Api
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SeccionFormulario(titulo: String, contenido: @Composable ColumnScope.() -> Unit) {
    Tarjeta {
        Text(titulo, color = Paleta.naranja, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        // contenido becomes the Column's content, so callers' fields get ColumnScope modifiers and
        // 10 dp gaps between them.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), content = contenido)
    }
}

@Composable
fun CampoTexto(
    etiqueta: String,
    valor: String,
    alCambiar: (String) -> Unit,
    modifier: Modifier = Modifier,
    max: Int = 500,
    lineas: Int = 1,
    teclado: KeyboardType = KeyboardType.Text,
    error: String? = null,
    obligatorio: Boolean = false,
    password: Boolean = false,
    capitalizarPalabras: Boolean = false,
) {
    // An edit longer than max is dropped whole rather than truncated: pasting 600 characters into
    // a field with the default max of 500 leaves the old value. singleLine holds only when lineas
    // is 1, and minLines = lineas makes lineas 3 start three lines tall. A non-null error both
    // marks the field and shows the message below it.
    OutlinedTextField(
        value = valor,
        onValueChange = { if (it.length <= max) alCambiar(it) },
        modifier = modifier.fillMaxWidth(),
        label = { Text(if (obligatorio) "$etiqueta *" else etiqueta) },
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        singleLine = lineas == 1,
        minLines = lineas,
        keyboardOptions = KeyboardOptions(
            capitalization = if (capitalizarPalabras) KeyboardCapitalization.Words else KeyboardCapitalization.None,
            keyboardType = teclado,
        ),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(14.dp),
    )
}

/** Valor interno en ISO (yyyy-MM-dd); se muestra con fechaSimple. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CampoFecha(
    etiqueta: String,
    valor: String,
    alCambiar: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Dialog visibility lives in remembered local state, so it resets if the field leaves
    // composition.
    var mostrar by remember { mutableStateOf(false) }
    // The field is read-only with a no-op onValueChange, so the value changes only through the
    // clear button or the dialog's confirm.
    OutlinedTextField(
        value = if (valor.isBlank()) "" else fechaSimple(valor),
        onValueChange = {},
        readOnly = true,
        modifier = modifier.fillMaxWidth(),
        label = { Text(etiqueta) },
        trailingIcon = {
            Row {
                // The clear button appears only when a value exists and reports an empty string,
                // which blanks the shown text.
                if (valor.isNotBlank()) IconButton(onClick = { alCambiar("") }, content = lambdaNeg946700119)
                IconButton(onClick = { mostrar = true }, content = lambdaNeg1856051570)
            }
        },
        shape = RoundedCornerShape(14.dp),
    )
    if (mostrar) {
        // take(10) keeps just the leading date, so a value with a time suffix still parses. Both
        // here and on confirm the conversion uses UTC midnight, so a date round-trips to the same
        // day, and an unparseable value gives null.
        val inicial = runCatching {
            LocalDate.parse(valor.take(10)).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
        }.getOrNull()
        // With no parseable value the picker opens on the current moment.
        val estado = rememberDatePickerState(initialSelectedDateMillis = inicial ?: System.currentTimeMillis())
        DatePickerDialog(
            onDismissRequest = { mostrar = false },
            confirmButton = {
                TextButton(onClick = {
                    estado.selectedDateMillis?.let {
                        // If nothing is selected, selectedDateMillis is null and the value stays
                        // unchanged while the dialog still closes. The chosen millis are turned
                        // back into an ISO date through UTC.
                        alCambiar(
                            Instant.ofEpochMilli(it)
                                .atZone(ZoneOffset.UTC).toLocalDate().toString()
                        )
                    }
                    mostrar = false
                }, content = lambda1496190905)
            },
            dismissButton = { TextButton(onClick = { mostrar = false }, content = lambda1914079607) },
        ) { DatePicker(state = estado) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CampoSelector(
    etiqueta: String,
    opciones: List<Pair<String, String>>, // (valor, etiqueta visible)
    valor: String,
    alCambiar: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = "Sin asignar",
) {
    var expandido by remember { mutableStateOf(false) }
    // Shows the label of the matching option, else the raw valor if not blank, else the
    // placeholder, else empty; valor "x" with options [("a","A")] shows "x".
    val mostrado = opciones.firstOrNull { it.first == valor }?.second ?: valor.ifBlank { placeholder ?: "" }
    ExposedDropdownMenuBox(expanded = expandido, onExpandedChange = { expandido = it }, modifier = modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = mostrado,
            onValueChange = {},
            readOnly = true,
            label = { Text(etiqueta) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expandido) },
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            shape = RoundedCornerShape(14.dp),
        )
        ExposedDropdownMenu(expanded = expandido, onDismissRequest = { expandido = false }) {
            // A null placeholder removes the entry that sets the value to an empty string, so the
            // user can't clear the selection.
            if (placeholder != null) DropdownMenuItem(
                text = { Text(placeholder, color = Paleta.tenue) },
                onClick = { alCambiar(""); expandido = false },
            )
            // Each entry reports the pair's first component as the value and shows the second.
            opciones.forEach { par ->
                DropdownMenuItem(
                    text = { Text(par.second) },
                    onClick = { alCambiar(par.first); expandido = false },
                )
            }
        }
    }
}

/** Texto libre con sugerencias filtradas por lo escrito. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CampoSugerencias(
    etiqueta: String,
    valor: String,
    sugerencias: List<String>,
    alCambiar: (String) -> Unit,
    max: Int = 250,
) {
    var expandido by remember { mutableStateOf(false) }
    // A blank valor keeps every suggestion; otherwise a case-insensitive substring match filters
    // them. Only the first 8 in list order are offered.
    val filtradas = sugerencias
        .filter { valor.isBlank() || it.contains(valor, ignoreCase = true) }
        .take(8)
    // The menu opens only while expandido is set and there are matches; typing sets expandido
    // again, so the menu reappears as the user types after picking or dismissing.
    ExposedDropdownMenuBox(expanded = expandido && filtradas.isNotEmpty(), onExpandedChange = { expandido = it }) {
        OutlinedTextField(
            value = valor,
            onValueChange = { if (it.length <= max) { alCambiar(it); expandido = true } },
            label = { Text(etiqueta) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable),
            shape = RoundedCornerShape(14.dp),
        )
        ExposedDropdownMenu(expanded = expandido && filtradas.isNotEmpty(), onDismissRequest = { expandido = false }) {
            filtradas.forEach { sugerencia ->
                DropdownMenuItem(text = { Text(sugerencia) }, onClick = { alCambiar(sugerencia); expandido = false })
            }
        }
    }
}

/** Descarga un documento y lo ofrece para abrir con un visor de PDF. */
suspend fun abrirPdf(context: Context, ruta: String, nombre: String) {
    // A failed download throws (ErrorApi from Api.bytes) before any file is written.
    val datos = Api.bytes(ruta)
    val archivo = withContext(Dispatchers.IO) {
        val carpeta = File(context.cacheDir, "documentos").apply { mkdirs() }
        // Every character outside letters, digits, underscore, dot and hyphen becomes an
        // underscore before ".pdf" is added, so "Acta 3/2" becomes "Acta_3_2.pdf"; a repeated name
        // overwrites the earlier file.
        val archivo = File(carpeta, nombre.replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".pdf")
        archivo.writeBytes(datos)
        archivo
    }
    // The authority must match a FileProvider configuration that covers cacheDir/documentos,
    // otherwise getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", archivo)
    // The read-grant flag lets the chosen viewer open the content URI, and the chooser is titled
    // with the unsanitized nombre.
    context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            nombre,
        )
    )
}

/** Lee una foto del sistema, la reduce y corrige su orientación. */
suspend fun prepararFoto(context: Context, uri: Uri): ByteArray = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val limites = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This first pass decodes only the dimensions. If the stream can't be opened, the size stays
    // non-positive and the loop below leaves reduccion at 1.
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, limites) }
    var reduccion = 1
    // Doubles the sample size while halving again would still leave the longest side at 2000 px or
    // more: 6000 px gives 2 (about 3000 px), 4000 px gives 2 (2000 px), 3999 px stays at 1.
    while (maxOf(limites.outWidth, limites.outHeight) / (reduccion * 2) >= 2000) reduccion *= 2
    val opciones = BitmapFactory.Options().apply { inSampleSize = reduccion }
    // A fresh stream is needed because the first was consumed; a null stream or undecodable image
    // throws IllegalStateException with the message below.
    var bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opciones) }
        ?: error("No se pudo leer la foto")
    // A third stream is read for EXIF. Only the three pure rotations are handled, so mirrored
    // orientations and a missing stream both count as 0.
    val rotacion = resolver.openInputStream(uri)?.use { stream ->
        when (ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
    } ?: 0f
    if (rotacion != 0f) {
        // Rotating by 90 or 270 swaps width and height; filter true smooths the resampled pixels.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
            Matrix().apply { postRotate(rotacion) }, true)
    }
    // Compresses at JPEG quality 85. The rotation is now baked into the pixels, and the output
    // carries no EXIF orientation to apply it twice.
    ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
}
