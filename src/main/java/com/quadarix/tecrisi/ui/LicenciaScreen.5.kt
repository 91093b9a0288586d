package com.quadarix.tecrisi.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun unidadContenido(
    msg: MutableState<String?>,
    unidades: MutableState<JSONObject?>,
    asignando: MutableState<Boolean>,
    toast: MutableState<JSONObject?>,
    pad: PaddingValues
) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(pad)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Selecciona la unidad que vas a conducir. Las asignadas a otros choferes las cambia la oficina.")
                unidadState4(msg)?.let { Text(it) }
                val arr = unidadState1(unidades)?.optJSONArray("unidades")
                // The spinner shows only while nothing has loaded and no message is set, so an
                // error message replaces it instead of leaving it spinning.
                if (unidadState1(unidades) == null && unidadState4(msg) == null) CircularProgressIndicator()
                // An empty list gets its own message; a null array (still loading or no "unidades"
                // key) shows neither this text nor any button.
                if (arr != null && arr.length() == 0) Text("No hay unidades disponibles; solicita una a la oficina.")
                for (i in 0 until (arr?.length() ?: 0)) {
                    // The non-null assertion holds because the loop runs zero times when arr is
                    // null.
                    val u = arr!!.getJSONObject(i)
                    OutlinedButton(
                        // Selecting a unit only marks it; the assignment is started elsewhere.
                        onClick = { setUnidadState8(toast, u) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !unidadState10(asignando)
                    ) {
                        Text(
                            u.optString("placas") + " · " + u.optString("descripcion") +
                                if (unidadState1(unidades)!!.optInt("actual") == u.optInt("id")) " · Actual" else ""
                        )
                    }
                }
            }
        
    
}

// Starts the coroutine that assigns the chosen unit.
private fun lanzarUnidad(
    scope: CoroutineScope,
    unidad: JSONObject,
    alVolver: () -> Unit,
    msg: MutableState<String?>,
    unidades: MutableState<JSONObject?>,
    asignando: MutableState<Boolean>
) {
    // The closure receives the same state holders the screen reads, so its updates to message,
    // list and progress flag recompose the screen.
    scope.launch(block = LicenciaScreenUnidadScreenClosure4x2x1x1x1(unidad, alVolver, msg, unidades, asignando))
}

/**
 * These setters only write the value; any recomposition comes from the state being read in a
 * composable.
 */
internal fun setLicenciaState2(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun setLicenciaState5(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState8(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState11(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState14(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState20(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState23(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState26(state: MutableState<Int?>, numero: Int?) {
    state.value = numero
}

private fun setLicenciaState32(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

internal fun setLicenciaState38(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState41(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState44(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState47(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState50(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState53(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState56(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

/**
 * Holds the picked image Uri; the bytes are kept separately by the next setter.
 */
private fun setLicenciaState59(state: MutableState<Uri?>, uri: Uri?) {
    state.value = uri
}

private fun setLicenciaState62(state: MutableState<ByteArray?>, bytes: ByteArray?) {
    state.value = bytes
}

private fun setLicenciaState65(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setLicenciaState68(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

private fun setUnidadState2(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

internal fun setUnidadState5(state: MutableState<String?>, texto: String?) {
    state.value = texto
}

internal fun setUnidadState8(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}
