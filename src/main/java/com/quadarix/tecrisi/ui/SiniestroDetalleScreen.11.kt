package com.quadarix.tecrisi.ui

import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quadarix.tecrisi.net.ApiSiniestros
import org.json.JSONObject

// Small state setters used by the screen's callbacks, and the button that closes the photo viewer.
@Composable
private fun visorFotoButton(state: MutableState<Boolean>) {
    TextButton(
        onClick = { visorFotoSetFlag(state, false) },
        content = { Text("Cerrar") },
    )
}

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
 * Writing intValue keeps the value a primitive, with no boxing on each update.
 */
private fun setIntState(state: MutableIntState, valor: Int) {
    state.intValue = valor
}

private fun setSeguimientoStringState(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

/**
 * Compose state only notices a new assignment, not changes inside the held object, so a changed
 * photo list must be passed in as a whole new list.
 */
private fun setFotosListState(state: MutableState<List<ApiSiniestros.Foto>>, fotos: List<ApiSiniestros.Foto>) {
    state.value = fotos
}

private fun setFotosStringState(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

/**
 * The value may be null, so it stays a boxed MutableState<Int?>; MutableIntState cannot hold null.
 */
private fun setFotosIntState(state: MutableState<Int?>, valor: Int?) {
    state.value = valor
}

private fun setFotosUriState(state: MutableState<Uri?>, uri: Uri?) {
    state.value = uri
}

private fun setVisorFotoString(state: MutableState<String?>, texto: String?) {
    state.value = texto
}
